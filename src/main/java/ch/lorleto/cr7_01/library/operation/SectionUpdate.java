package ch.lorleto.cr7_01.library.operation;

import android.util.Base64;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioFactory;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.model.OtherFolioPart;
import ch.lorleto.cr7_01.model.vo.ArticleInstallationDescriptor;
import ch.lorleto.cr7_01.persistence.ModelObjectCache;
import ch.lorleto.cr7_01.signal.collection.SignalingMap;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Section download stored with ORMLite that replaces installed parts whose server version changed.
 * The orphaned old parts and the new replacement parts are kept in a serialized column so they can
 * be restored later.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {
	/**
	 * Stored column name for both serialized part lists. Existing rows are read by this name.
	 */
	public static final String SERIALIZED_PERSISTENCE_UPDATED_PARTS = "serializedUpdatedParts";
	/**
	 * Appended to the absolute path itself, not added as a child, so "/a/part" becomes the sibling
	 * "/a/partTEMP_BACKUP".
	 */
	public static final String NONARTICLE_PART_BACKUP_SUFFIX = "TEMP_BACKUP";
	
	/**********************************************************************
	 * Static fields and methods
	 * 
	 */
	private static Dao<SectionUpdate, String> _dao = null;
	/**
	 * Created on the first call and reused for every later call.
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		
		return _dao;
	}

	/**********************************************************************
	 * Instance fields and methods
	 * 
	 */
	@Inject FolioFactory _folioFactory;
	
	/**
	 * Written by persist and read back lazily by loadSerializedData. Null or empty means there is
	 * nothing to restore.
	 */
	@DatabaseField(columnName = SERIALIZED_PERSISTENCE_UPDATED_PARTS)
	private String _serializedUpdatedParts;
	
	private ArrayList<FolioPart<?>> _orphanedParts;
	private ArrayList<FolioPart<?>> _newParts;
	/**
	 * Set on the first access to either list, so deserialization is tried at most once per
	 * instance, even if it fails.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
	
	SectionUpdate() {
		super();
		
		_orphanedParts = new ArrayList<FolioPart<?>>();
		_newParts = new ArrayList<FolioPart<?>>();
	}
	
	@Override
	public void postConstruct() {
		// Only rows that have an id can be cached. This registers this instance under its id in
		// the DAO's object cache, which is cast to ModelObjectCache.
		if (getId() != null) {
			try {
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}

		super.postConstruct();
	}
	
	@Override
	public void persist() throws SQLException {
		// With both lists empty, the earlier serialized value is left as it is. Both getters load
		// any stored data first.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {			
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
			
			// Order is fixed: orphaned parts at index 0, new parts at 1. loadSerializedData reads
			// them back in the same order.
			List<Collection<?>> objectCollections = new ArrayList<Collection<?>>(2);
			objectCollections.add(0, _getOrphanedParts());
			objectCollections.add(1, _getNewParts());
			
			try {
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(objectCollections);
			} catch (IOException ex) {
				DpsLog.e(DpsLogCategory.DOWNLOAD,
						ex,
						"There was a problem serializing the FolioPart collections for sectionupdate [%s]",
						this);
			}
		}
		
		super.persist();
	}
	
	/**
	 * Gets the orphaned and new folio part lists inside a class for internal operations to the downloader.
	 * @return A SectionBackupInfo object containing the orphaned and new folio part arrays.
	 */
	public SectionBackupInfo getSectionBackupInfo() {
		// Passes the live lists, not copies, so changes made through the result affect this
		// update.
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}


	/******************************************************************************
	 * Overridden methods
	 */
	
	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
		return SectionUpdate.getDao();
	}
	
	/**
	 * Identifies the set of articles to be updated and creates a list of articles scheduled for download
	 */
	@Override
	protected void createQueuesAndProgress() {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", this.getState().toString());
	
		// check the state because if the SectionDownload is being restored from persistence the queues 
		// have already been created
		if (this.getState() != OperationState.ACTIVE) {
			super.createQueuesAndProgress();
		}
		else {
			// Parts that need no update count as fully downloaded, validated and extracted. With
			// parts of 10, 20 and 30 bytes where only the 30 needs updating, size is 60 and each
			// counter is 30.
			long _sectionSize, _bytesDownloaded, _bytesValidated, _bytesExtracted;
			_sectionSize = _bytesDownloaded = _bytesValidated = _bytesExtracted = 0;
			
			SignalingMap<String, FolioPart<?>> sectionParts = this.getSection().getPartsMap();
			// All queue and orphan changes happen under the download queue lock, so other holders
			// of the lock never see a half-built queue.
			synchronized (_downloadQueue) {
				ArrayList<FolioPart<?>> partsToOrphan = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> partsToDownload = new ArrayList<FolioPart<?>>();
				
				// mark for addition to either download queue or orphan list
				for (FolioPart<?> part : sectionParts.values()) {	
					// orphan parts that no longer have a server version
					if (part.getCurrentServerVersion() == -1) {
						// A part with no server version adds nothing to _sectionSize.
						partsToOrphan.add(part);
					}
					// we need to update the part if its installed version is less than the current or the 
					// model indicates it should be refreshed
					else {	
						// Every part still on the server counts toward the total, including parts
						// that are already current.
						_sectionSize += part.getDownloadSize();
						
						// Such parts are counted as complete and never queued.
						if (part.isInstalled() && part.canUpdate() == false) {
							_bytesDownloaded += part.getDownloadSize();
							_bytesValidated += part.getDownloadSize();
							_bytesExtracted += part.getDownloadSize();
						}
						else {
							// Create a replacement only if there is any locally installed part
					        // (note: getInstalledVersion() -1 means no local version)
							if (part.getInstalledVersion() > -1) {
								// remove progress for original part so that
								// if operation does not complete, progress for
								// new part associated with same key
								// does not include size of old part
								Progress._partProgressMap.remove(part);
						
								FolioPart<?> newPart = null;
								
								// instantiate a FolioPart ArticleInstallationDescriptor
								final ArticleInstallationDescriptor replacementArticleDescriptor = 
									part.createArticleInstallationDescriptor(false);
						
								// The replacement is built from the old part's descriptor and
								// bound to the same folio. The old part is orphaned and the new
								// part is downloaded.
								if (part instanceof Article) {
									newPart = _folioFactory.createArticle(replacementArticleDescriptor, 
											_getSection().getFolio());
								}
								else if (part instanceof OtherFolioPart) {
									// back up the folder before orphaning it
		                    		backupOtherFolioPartDir(part);	
									// The directory is renamed before the replacement is created
									// and before the old part is orphaned.
									newPart = _folioFactory.createOtherFolioPart(replacementArticleDescriptor,
											_getSection().getFolio());
								}		
							
								DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
										part.getLocalStorageId(),
										newPart.getLocalStorageId());
						
								partsToOrphan.add(part);
								partsToDownload.add(newPart);
							}
							else {
								// A part that was never installed is downloaded itself, with no
								// replacement and no orphan.
								partsToDownload.add(part);		
							}
						}
					}
				}
				// Adds the orphaned parts to the SectionUpdates for deleting and marks the article side of the orphan relationship
				for (FolioPart<?> part : partsToOrphan) {
					// A failed persist is only logged; the part still goes on the orphan list.
					part.orphan();
					
					try {
						part.persist();						
					} 
					catch (SQLException ex) {
						DpsLog.e(DpsLogCategory.DATABASE, ex);
					}
					// Remove progress if any
					Progress._partProgressMap.remove(part);
				}
				// Appends, so entries restored from an earlier run are kept.
				_getOrphanedParts().addAll(partsToOrphan);
				
				// Add the articles to both the download queue and the SectionDownload for later deletion and update the article side of the section relationship.
				for (FolioPart<?> part : partsToDownload) {
					// Associations are set before persist, so the stored part carries its section
					// and folio.
					part.associateSection(this._getSection());
					part.associateFolio(this._getSection().getFolio());
					
					// Skips parts already queued or downloading, so a repeated pass does not
					// download a part twice.
					if (!this._getDownloadQueue().contains(part) && !this._getActiveDownloads().contains(part)) {
						this._getDownloadQueue().add(part);
					}

					try {
						part.persist();
					} 
					catch (SQLException ex) {
						DpsLog.e(DpsLogCategory.DATABASE, ex);
					}
					// Remove progress if any
					Progress._partProgressMap.remove(part);
				}
				_getNewParts().addAll(partsToDownload);
				
				// The folio's article list is re-sorted by index after parts were replaced.
				Collections.sort(this._getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex());
			}

			// finally update the progress object
			Progress progress = new Progress(_getSection(), _sectionSize);
			progress._bytesDownloaded = _bytesDownloaded;
			progress._bytesValidated = _bytesValidated;
			progress._bytesExtracted = _bytesExtracted;
			
			this.updateProgress(progress);
		}		
	}
	
	@Override
	protected void preDownloadSection() {
		try {
			// The part lists are saved before the section is marked installed at the server
			// version. If persist throws, the installed version is left unchanged.
			persist();

			// set the installed version to the current server version with the above changes so that the world
			// knows we have installed the section
			this._getSection().setInstalledVersion(_key, this._getSection().getCurrentServerVersion());
		}
		catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s",
					ex.toString());
		}
	}
	
	/**********************************************************************
	 * Private/internal fields and methods
	 * 
	 */
	private ArrayList<FolioPart<?>> _getOrphanedParts() {
		// Every access loads stored data first, so restored lists are filled before use.
		this.loadSerializedData();
		return _orphanedParts;
	}
	/**
	 * @return A list of articles that are new in this update.
	 */
	private ArrayList<FolioPart<?>> _getNewParts() {
		this.loadSerializedData();
		return _newParts;
	}
	
	private void loadSerializedData() {
		// The Atomic Boolean ensures that we only ever attempt to load the serialized data one time.
		if (_haveLoadedSerializedData.getAndSet(true) == false) {
			try {
				synchronized(_orphanedParts) {
					synchronized(_newParts) {
						// Deserializes only when stored data exists and both lists are still
						// empty, so entries already in memory are never duplicated.
						if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0) {
							if (_orphanedParts.size() == 0 && _newParts.size() == 0) {
								byte[] decodedSerializedObjectData = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
								ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(decodedSerializedObjectData));
								
								// Each stored entry is resolved back to a FolioPart by its id.
								Queryable<FolioPart<?>> partQueryable = new Queryable<FolioPart<?>>() {
									@Override
									public FolioPart<?> queryForId(String objectId) throws SQLException {
										return FolioPart.queryForId(objectId);
									}
								};
								
								// Read order must match persist: orphaned parts first, then new
								// parts.
								_persistenceUtils.readPersistedObjectCollection(stream, _orphanedParts, partQueryable);
								_persistenceUtils.readPersistedObjectCollection(stream, _newParts, partQueryable);
								
								stream.close();
							}
						}
					}
				}
			} catch (SQLException ex) {
				// The flag stays set, so there is no retry. The lists keep whatever was read
				// before the error.
				DpsLog.w(DpsLogCategory.DATABASE,
						ex,
						"Unable to read persisted data for sectionupdate [%s]",
						this);
			} catch (IOException ex) {
				DpsLog.w(DpsLogCategory.DOWNLOAD,
						ex,
						"Unable to read persisted data for sectionupdate [%s]",
						this);
			}
		}
	}
	
	
	// back up the folder before orphaning the non-article part
	private void backupOtherFolioPartDir(FolioPart<?> part) {

		// Only OtherFolioPart directories are renamed. Plain files and null roots are left alone.
		if (part instanceof OtherFolioPart) {
			File file = part.getRoot();
			if (file != null) {				
				try {
					
		            if (file.isDirectory()) {
		            	
		                File newFile = new File(file.getAbsolutePath() + NONARTICLE_PART_BACKUP_SUFFIX);
		  
		                DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", 
		                		part.getRoot().getAbsolutePath(), newFile.getAbsolutePath());
		                
		                // renameTo reports failure by returning false. The root is changed only on
		                // success; otherwise the part keeps its original folder.
		                if (file.renameTo(newFile)) {
		                	((OtherFolioPart) part).setRoot(_key, newFile);
		                } else {
		                	DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newFile.getAbsolutePath());
		                }
		            }
				} catch (SecurityException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", file.getAbsolutePath());
				} catch (NullPointerException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", file.getAbsolutePath());
				}	
			}
        }

	}
	/********************************************************************************
	 * Inner/Nested Classes
	 *
	 */
	public static class SectionBackupInfo {
		/**
		 * Holds the same list instances it is given, not copies.
		 */
		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts) {
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}
		
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;
		
		public ArrayList<FolioPart<?>> getOrphanedParts() {
			return _orphanedParts;
		}
		
		public ArrayList<FolioPart<?>> getNewParts() {
			return _newParts;
		}
	}
}
