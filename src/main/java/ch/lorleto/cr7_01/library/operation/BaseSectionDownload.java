/*
 * Downloads the not-yet-installed parts of a section, running up to four part downloads at a time
 * and adding their byte counts into one section-level progress. doWork builds the queue with
 * createQueuesAndProgress. It then loops: processQueue moves parts from the priority queue into
 * the bounded active collection and starts or resumes their operations, and the loop waits on
 * _workLock until the part-done handler frees a slot and notifies. Failed parts are requeued and
 * counted, and the section fails once any part has failed twice. The pending and active lists are
 * serialized into a database column and read back lazily on first access. Where locks nest, they
 * are taken in the order _workLock, this, _activeDownloads, _downloadQueue.
 */
package ch.lorleto.cr7_01.library.operation;

import android.util.Base64;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.operation.exceptions.DistributionException;
import ch.lorleto.cr7_01.library.operation.exceptions.OperationException;
import ch.lorleto.cr7_01.library.operation.exceptions.PartDownloadException;
import ch.lorleto.cr7_01.library.operation.exceptions.SectionDownloadException;
import ch.lorleto.cr7_01.model.Content;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.persistence.Persistable;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.signal.collection.SignalingMap;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base for persisted section downloads; T is the concrete persisted type, and `this` is cast to T
 * for the DAO calls in persist and unpersist.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable
{
	/**
	 * Failure record for one part, keeping the last failed operation for error reporting. The
	 * count starts at 1 because a record is only created on the first failure.
	 */
	private class OperationFailure
	{
		public Operation<PartDownload.Progress> lastFailedOperation;
		public int numberOfFailures = 1;
	}
	
	public static class Progress extends PartDownload.Progress
	{
		/**
		 * Static, so it is shared by every section download; it holds the last snapshot of each
		 * part's progress, keyed by content, so that updateWith adds only the change since the
		 * previous report.
		 */
		protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();
		
		protected Section _section;
		
		public Progress(Section section, long totalBytes)
		{
			super(totalBytes, null);
			
			this._section = section;
		}
		
		public Section getSection()
		{
			return this._section;
		}
			
		/**
		 * Returns a new Progress and leaves this one untouched. Example: the cached snapshot for a
		 * part shows 300 bytes downloaded, the part now reports 500, and this progress has 1000,
		 * so the result has 1200. A part with no cached snapshot adds its full counts.
		 */
		protected synchronized Progress updateWith(PartDownload.Progress partProgress)
		{
			PartDownload.Progress cachedProgress = Progress._partProgressMap.get(partProgress.getContent());
			
			long numBytesDownloaded = partProgress.getBytesDownloaded();
			long numBytesValidated = partProgress.getBytesValidated();
			long numBytesExtracted = partProgress.getBytesExtracted();
			
			if (cachedProgress != null)
			{
				numBytesDownloaded -= cachedProgress.getBytesDownloaded();
				numBytesValidated -= cachedProgress.getBytesValidated();
				numBytesExtracted -= cachedProgress.getBytesExtracted();
			}
			
			// A negative delta means the part reported fewer bytes than its last snapshot; it is
			// logged and still added, so the section total drops.
			if (numBytesDownloaded < 0)
			{
				DpsLog.i(DpsLogCategory.DOWNLOAD, "Progress for part [%s] is decreasing from %d to %d", partProgress.getContent(), cachedProgress.getBytesDownloaded(), numBytesDownloaded);
			}
			
			// A clone is stored so that later changes to the part's own progress object do not
			// shift the baseline.
			Progress._partProgressMap.put(partProgress.getContent(), partProgress.clone());
			
			Progress result = new Progress(this._section, this._totalBytes);
			result._bytesDownloaded = numBytesDownloaded + this._bytesDownloaded;
			result._bytesValidated = numBytesValidated + this._bytesValidated;
			result._bytesExtracted = numBytesExtracted + this._bytesExtracted;
			
			return result;
		}
		
		@Override
		public Progress clone()
		{
			// Copies the three counters into a fresh Progress that refers to the same Section.
			Progress result = new Progress(this._section, this._totalBytes);
			result._bytesDownloaded = this._bytesDownloaded;
			result._bytesValidated = this._bytesValidated;
			result._bytesExtracted = this._bytesExtracted;
			
			return result;
		}
	}
	
	/**
	 * Foreign column holding the section id; _getSection reloads the full Section by that id when
	 * setSection has not been called.
	 */
	@DatabaseField(columnName = SECTION, foreign = true)
	private Section _section;

	public static final String SECTION = "sectionId";
	
	public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";
	/**
	 * The section is considered failed as soon as any single part has failed this many times.
	 */
	private static final int MAX_FAILURES_PER_PART = 2;
	/**
	 * Capacity of the active collection; processQueue only adds while the size is below this.
	 */
	private static final int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
	@SuppressWarnings("rawtypes")
	@Inject
	SignalFactory _signalFactory;
	@SuppressWarnings("rawtypes")
	@Inject
	LibraryOperationFactory _workerFactory;
	@Inject
	BackgroundExecutor _executor;
	@SuppressWarnings("rawtypes")
	@Inject
	PersistenceUtils _persistenceUtils;
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Base64 text holding the serialized download queue and active collection, written by persist
	 * and read by loadSerializedPersistenceData.
	 */
	@DatabaseField(columnName = SERIALIZED_PERSISTENCE_DATA)
	protected String _serializedPersistenceData;
	
	/**
	 * Ignores part reports after cancellation; under _progressLock it adds each part report into
	 * the section progress and publishes the result.
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<PartDownload.Progress> operation)
		{
			if (getState() != OperationState.CANCELLED)
			{
				synchronized (_progressLock)
				{
					PartDownload.Progress partProgress = operation.getProgress();
					
					updateProgress(BaseSectionDownload.this.getProgress().updateWith(partProgress));
				}
			}
		}
	};
	
	/**
	 * Hook run at the end of every part-done dispatch, after persisting; it does nothing by
	 * default.
	 */
	protected void notifyOthersPartDone()
	{
	}
	
	/**
	 * Runs when a part operation is removed: it records success or failure, requeues failed parts,
	 * frees the active slot and wakes the loop in doWork.
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<PartDownload.Progress> operation)
		{
			synchronized (_workLock)
			{
				synchronized (BaseSectionDownload.this)
				{
					// When cancelled, no failure is recorded and the handlers stay attached; the
					// slot is still freed and the loop woken so doWork can notice the
					// interruption.
					if (getState() == OperationState.CANCELLED)
					{
						synchronized (_activeDownloads)
						{
							if (_getActiveDownloads().remove(((PartDownload)operation).getPart()))
							{
								doMoreWork();
							}
						}
						
						return;
					}
					
					// Detaching the handlers here lets watchOperation attach them again if the
					// part is requeued.
					operation.getProgressSignal().remove(_partProgressHandler);
					operation.getRemovedSignal().remove(_partDoneHandler);
					
					FolioPart<?> part = (FolioPart<?>) operation.getOwner();
					boolean operationFailed = operation.getState() == OperationState.FAILED;
					
					// A first failure creates a record with count 1; a second raises it to 2,
					// which reaches MAX_FAILURES_PER_PART.
					if (operationFailed)
					{
						OperationFailure partFailure = _failedParts.get(part);
						
						if (partFailure == null)
						{
							partFailure = new OperationFailure();
							partFailure.lastFailedOperation = operation;
							_failedParts.put(part, partFailure);
						} else
						{
							partFailure.lastFailedOperation = operation;
							partFailure.numberOfFailures++;
						}
					} else
					{
						// A success clears any earlier failures of this part.
						_failedParts.remove(part);
					}
					
					synchronized (_activeDownloads)
					{
						synchronized (_downloadQueue)
						{
							if (operationFailed)
							{
								// A failed part goes back into the queue for another try;
								// processQueue stops pulling from the queue once
								// sectionConsideredFailed is true.
								_getDownloadQueue().add(part);
							} else
							{
								DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
							}
						}
						
						// If the part was not in the active collection, doMoreWork is skipped and
						// this dispatch does not wake the waiting loop.
						if (_getActiveDownloads().remove(((PartDownload)operation).getPart()))
						{
							doMoreWork();
						} else
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, "PartDownload completed but was unable to be removed from activeDownload collection.");
						}
					}
				}
			}
			
			// Persisting happens outside the locks and is skipped for cancelled or suspended part
			// operations.
			if (operation.getState() != OperationState.CANCELLED && operation.getState() != OperationState.SUSPENDED)
			{
				try
				{
					persist();
				} catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the sectiondownload [%s]", this);
				}
			}
			
			notifyOthersPartDone();
		}
	};
	
	private final Object _persistenceLock = new Object();
	/**
	 * Becomes true in setSection; until then _getSection queries the database again on each call.
	 */
	protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
	/**
	 * Once unpersist sets this, persist does nothing, so a deleted row is not written again.
	 */
	protected AtomicBoolean _unpersisted = new AtomicBoolean(false);
	private final Map<FolioPart<?>, OperationFailure> _failedParts = new HashMap<FolioPart<?>, OperationFailure>();
	/**
	 * Ensures the serialized queues are read at most once.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	/**
	 * Constructed without a comparator, so parts come out in FolioPart's natural order.
	 */
	protected PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();
	protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);
	/**
	 * Monitor that doWork waits on and doMoreWork notifies.
	 */
	private final Object _workLock = new Object();
	
	BaseSectionDownload()
	{
		super(true);
		
		// With failure not terminal, triggerCompletion keeps the row after a non-forced failure so
		// the download can be resumed later.
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_isFailureTerminal = false;
	}
	
	@Override
	public Progress getProgress()
	{
		synchronized (_progressLock)
		{
			// The first call builds the queues and progress from the section's parts and then
			// attaches the section to that progress.
			if (super.getProgress() == null)
			{
				this.createQueuesAndProgress();
				super.getProgress()._section = this._getSection();
			}
			
			return super.getProgress();
		}
	}

	@Override
	public boolean pause()
	{
		boolean result = false;
		
		// The part operations are paused but the parts stay in the active collection, so they are
		// stored as active.
		if (super.pause())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", this.getId(), this._getActiveDownloads().size());
			
			for (FolioPart<?> activeDownload : this._getActiveDownloads())
			{
				Operation<?> activeStateChangingOperation = activeDownload.getCurrentStateChangingOperation();
				
				if (activeStateChangingOperation != null)
				{
					activeStateChangingOperation.pause();
				}
			}
			
			this.persistIfStarted();
			
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean resume()
	{
		boolean result = false;
		
		if (super.resume())
		{
			synchronized (this)
			{
				// Clearing the failure counts gives parts that failed before a fresh set of
				// attempts after resuming.
				this._failedParts.clear();
			}
			this.persistIfStarted();
			this.doMoreWork();
			
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean cancel()
	{
		boolean result = false;
		
		// Each active part's operation is cancelled; the part-done handler then frees the slots
		// without recording failures.
		if (super.cancel())
		{
			synchronized(this._activeDownloads)
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", this.getId(), this._getActiveDownloads().size());
	
				for (FolioPart<?> activeDownload : this._getActiveDownloads())
				{
					Operation<?> activeStateChangingOperation = activeDownload.getCurrentStateChangingOperation();
					
					if (activeStateChangingOperation != null)
					{
						activeStateChangingOperation.cancel();
					}
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean suspend()
	{
		boolean result = false;
		
		// Each active part's operation is suspended; the part-done handler does not persist after
		// a suspended part.
		if (super.suspend())
		{
			synchronized(this._activeDownloads)
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", this.getId(), this._getActiveDownloads().size());
	
				for (FolioPart<?> activeDownload : this._getActiveDownloads())
				{
					Operation<?> activeStateChangingOperation = activeDownload.getCurrentStateChangingOperation();
					
					if (activeStateChangingOperation != null)
					{
						activeStateChangingOperation.suspend();
					}
				}
				
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public void doWork() throws Throwable
	{
		if (this._getSection() == null)
		{
			throw new IllegalStateException("setSection was never called for SectionDownload");
		}
		
		// The fields are checked directly here. createQueuesAndProgress skips parts that are
		// already queued or active, so calling it again adds no duplicates.
		if (this._downloadQueue.size() == 0 && this._activeDownloads.size() == 0)
		{
			this.createQueuesAndProgress();
		}
		
		this.preDownloadSection();
		
		while (true)
		{
			synchronized (this._activeDownloads)
			{
				synchronized (this._downloadQueue)
				{
					// Both collections empty means every part has finished.
					if (this._getDownloadQueue().size() == 0 && this._getActiveDownloads().size() == 0)
					{
						// We're done!
						break;
					}
				}
			}
			
			// processQueue and the wait share one hold of _workLock, and the done handler needs
			// that same lock before notifying. So a completion cannot notify in the gap between
			// them and be missed.
			synchronized (this._workLock)
			{
				this.processQueue();
				
				// The loop waits only while parts are active; wait releases _workLock so the done
				// handler can take it.
				if (this._getActiveDownloads().size() > 0)
				{
					this._workLock.wait();
				}
			}
			
			// Interruption is checked before failure, and either one throws to end doWork.
			this.checkForInterruption();
			this.checkForFailure();
		}
		
		// Reached only after both collections are empty.
		this._getSection().setInstalled(_key, true);
	}
	
	/**
	 * Marks the section as loaded so _getSection stops querying, and makes the section the owner
	 * of this operation.
	 */
	public void setSection(Section section)
	{
		_section = section;
		_haveLoadedSection.set(true);
		setOwner(section);
	}
	
	public Section getSection()
	{
		return _getSection();
	}
	
	@Override
	public void persist() throws SQLException
	{
		// Does nothing after unpersist, and writes only while parts are queued or active.
		if (!_unpersisted.get())
		{
			synchronized (this._activeDownloads)
			{
				synchronized (this._downloadQueue)
				{
					if ((this._getDownloadQueue().size() > 0) || (this._getActiveDownloads().size() > 0))
					{
						DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", this.getId(), this.getSection());
		
						// Serialize the current _downloadQueue and _activeDownloads to a string for the database
						ArrayList<Collection<FolioPart<?>>> collectionArray = new ArrayList<Collection<FolioPart<?>>>(2);
						// The queue is written at index 0 and the active collection at index 1;
						// loadSerializedPersistenceData reads them back in that same order.
						collectionArray.add(0, (Collection<FolioPart<?>>) this._getDownloadQueue());
						collectionArray.add(1, this._getActiveDownloads());
						try
						{
							this._serializedPersistenceData = this._persistenceUtils.writeObjectCollectionsForPersistence(collectionArray);
						} catch (IOException e)
						{
							// On a serialization error the row is still written, carrying the
							// previously stored text.
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectiondownload [%s]", this);
						}
		
						synchronized (this._persistenceLock)
						{
							BaseSectionDownload.this.getInternalDao().createOrUpdate((T) this);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void unpersist() throws SQLException
	{
		// getAndSet makes the delete run at most once.
		if (!_unpersisted.getAndSet(true))
		{
			synchronized (this._persistenceLock)
			{
				BaseSectionDownload.this.getInternalDao().delete((T) this);
			}
		}
	}
	
	public abstract Dao<T, String> getInternalDao() throws SQLException;
	
	protected Section _getSection()
	{
		// setSection sets the flag, so a failed or empty query is retried and _section keeps the
		// object read from the foreign column meanwhile.
		if (!_haveLoadedSection.get())
		{
			try
			{
				// Uses the id kept in the foreign-column object; a null result leaves the flag
				// false, so the next call tries again.
				Section section = Section.getDao().queryForId(this._section.getLocalStorageId());
				if (section != null)
				{
					this.setSection(section);
				}
			} catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", this._section.getLocalStorageId());
			}
		}
		
		return this._section;
	}
	
	protected abstract void preDownloadSection();
	
	/**
	 * Adds up sizes and progress over all parts and queues each uninstalled part. Example with
	 * parts of 100, 200 and 300 bytes: the first is installed, the second has a 50-byte temp file
	 * and no download, and the third has installed version -1. That gives a total of 600, 150
	 * downloaded, 100 validated and 100 extracted, and the last two parts are queued.
	 */
	protected void createQueuesAndProgress()
	{
		long bytesDownloaded = 0;
		long bytesValidated = 0;
		long bytesExtracted = 0;
		SignalingMap<String, FolioPart<?>> parts = this.getSection().getPartsMap();
		long totalBytesPlanned = 0;
		
		synchronized (this._downloadQueue)
		{
			for(FolioPart<?> part : parts.values())
			{
				totalBytesPlanned += part.getDownloadSize();
				// If the part is already installed the content is clearly valid
				// and it doesn't need to be re-downloaded
				if(part.isInstalled())
				{
					bytesDownloaded += part.getDownloadSize();
					bytesValidated += part.getDownloadSize();
					bytesExtracted += part.getDownloadSize();
				} else
				{
					// A version above -1 means earlier progress exists and is counted; otherwise
					// any cached snapshot is dropped, so the part starts from zero.
					if (part.getInstalledVersion() > -1)
					{
						if (part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload)
						{
							// This part currently has a download associated with it, so track
							// the progress it has already made
							PartDownload download = (PartDownload) part.getCurrentStateChangingOperation();
							PartDownload.Progress progress = download.getProgress();
							
							bytesDownloaded += progress.getBytesDownloaded();
							bytesValidated += progress.getBytesValidated();
							bytesExtracted += progress.getBytesExtracted();
							
							// Keep track of the progress
							Progress._partProgressMap.put(progress.getContent(), progress);
							
							// Listen for further progress and completion of the download
							download.getProgressSignal().add(this._partProgressHandler);
							// The running download is adopted: its later reports and its removal
							// are handled like the downloads this class starts itself.
							download.getRemovedSignal().add(this._partDoneHandler);
						} else
						{
							// We couldn't access a download directly, so estimate the progress
							// based on the size of the tempfile that has been written thus far
							try
							{
								// Associates the part with this section before its temp file is
								// looked up.
								if(part.getSection()!=_getSection())
								{
									part.associateSection(_getSection());
								}
								
								long tempFileSize = part.getTempFile(_key).length();
								bytesDownloaded += tempFileSize;
								
								PartDownload.Progress progress = new PartDownload.Progress(part);
								progress._bytesDownloaded = tempFileSize;
								
								// The snapshot makes updateWith count only bytes beyond the
								// temp-file size.
								Progress._partProgressMap.put(part, progress);
							} catch (Exception ex)
							{
								// Any exception is only logged; the part is still queued, with no
								// bytes counted.
								DpsLog.e(DpsLogCategory.DOWNLOAD, ex);
							}
						}
					} else
					{
						Progress._partProgressMap.remove(part);
					}
						
					// Prevents duplicate entries when the queues were already loaded or built.
					if (!this._getDownloadQueue().contains(part) && !this._getActiveDownloads().contains(part))
					{
						this._getDownloadQueue().add(part);
					}
				}
			}
		}
		
		Progress progress = new Progress(this._getSection(), totalBytesPlanned);
		progress._bytesDownloaded = bytesDownloaded;
		progress._bytesValidated = bytesValidated;
		progress._bytesExtracted = bytesExtracted;
		
		this.updateProgress(progress);
	}
	
	@Override
	protected void cleanUp()
	{
		// Resets the section's installed version for _key to -1.
		_getSection().setInstalledVersion(_key, -1);
	}
	
	@Override
	protected void triggerCompletion(boolean force) throws OperationException
	{
		// A non-forced failure keeps the persisted row while failure is not terminal; all other
		// outcomes remove it.
		super.triggerCompletion(force);
		// Unpersist when forced (cancel, suspend), when the download did not fail, or when its failure is not worth trying to resurrect
		if(force || (!force && getState() != OperationState.FAILED) || isFailureTerminal())
		{
			try
			{
				unpersist();
			} catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue()
	{
		// Triggers the one-time load of the serialized queues before the queue is returned.
		this.loadSerializedPersistenceData();
		
		synchronized (this._downloadQueue)
		{
			return this._downloadQueue;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected Collection<FolioPart<?>> _getActiveDownloads()
	{
		// Same lazy load as _getDownloadQueue, so whichever accessor is called first reads the
		// stored data.
		this.loadSerializedPersistenceData();
		
		synchronized (this._activeDownloads)
		{
			return this._activeDownloads;
		}
	}

	private void loadSerializedPersistenceData()
	{
		// The flag is set before reading, so only one attempt is made. Decoding happens only when
		// stored text exists and both collections are empty, so live contents are never
		// overwritten.
		if (!this._haveLoadedQueues.getAndSet(true))
		{
			synchronized (this._activeDownloads)
			{
				synchronized (this._downloadQueue)
				{
					if(this._serializedPersistenceData != null && this._serializedPersistenceData.length() > 0 && this._downloadQueue.size() == 0 && this._activeDownloads.size() == 0)
					{
						try
						{
						   // Get a byte array from the persisted string
						   byte[] data = Base64.decode(this._serializedPersistenceData, Base64.DEFAULT);
						   // Construct a ObjectInputStream from the byte array
						   ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		
						   // Get a Queryable object - needed for queryForId
						   Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
						   {
							@Override
							public FolioPart<?> queryForId(String id) throws SQLException
							{
								// utilizing the existing queryForId method for Folioparts
								return FolioPart.queryForId(id);
							}
						   };
						   
						   // The read order must match persist's write order: the queue first,
						   // then the active collection.
						   this._persistenceUtils.readPersistedObjectCollection(in, this._downloadQueue, queryable);
						   this._persistenceUtils.readPersistedObjectCollection(in, this._activeDownloads, queryable);
		
						   // Close the stream
						   in.close();
						} catch(StreamCorruptedException e){
							// A corrupt stream and a database error are logged as warnings and
							// other I/O errors as errors; in all three cases the collections keep
							// whatever was read before the error.
							DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
						}
						catch(IOException e){
							DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
						} catch (SQLException e)
						{
							// Database access problems are logged as a warning
							DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets FAILED before throwing the condensed error, so the section fails with a code
	 * summarising every failed part.
	 */
	private synchronized void checkForFailure() throws Throwable
	{
		if (this.getState() == OperationState.FAILED)
		{
			throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
		}
		
		synchronized (this._activeDownloads)
		{
			synchronized (this._downloadQueue)
			{
				if (this._failedParts.size() != 0 && this.sectionConsideredFailed())
				{
					this.setState(OperationState.FAILED);
					throw this.getError(this._failedParts.values());
				}
			}
		}
	}
	
	/**
	 * True as soon as any one part has reached MAX_FAILURES_PER_PART failures.
	 */
	private boolean sectionConsideredFailed()
	{
		boolean result = false;
		int maxFailures = 0;
		
		for (OperationFailure failure : this._failedParts.values())
		{
			maxFailures = Math.max(maxFailures, failure.numberOfFailures);
		}
		
		if (maxFailures >= MAX_FAILURES_PER_PART)
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Maps each part's last cause to a section error code and merges the codes. Example: one
	 * network failure and one bad response give NETWORK_EXCEPTION, then SERVER_PROBLEM, so the
	 * result is MULTIPLE_PROBLEMS. A single cause is passed on directly; several are passed as a
	 * list.
	 */
	private SectionDownloadException getError(Collection<OperationFailure> failedParts)
	{
		List<Throwable> causes = new ArrayList<Throwable>();
		int errorCode = 0;
		
		for (OperationFailure part : failedParts)
		{
			Throwable cause = part.lastFailedOperation.getThrowable();
			
			if (cause instanceof DistributionException)
			{
				switch (((DistributionException)cause).getErrorCode())
				{
					case DistributionException.BAD_RESPONSE:
					case DistributionException.UNEXPECTED_CONTENT_TYPE:
						errorCode = condenseErrorCode(errorCode, SectionDownloadException.SERVER_PROBLEM); break;
					default: errorCode = condenseErrorCode(errorCode, SectionDownloadException.SINGLE_PART_PROBLEM);
				}
			} else if (cause instanceof PartDownloadException)
			{
				switch (((PartDownloadException)cause).getErrorCode())
				{
					case PartDownloadException.NETWORK_EXCEPTION: errorCode = condenseErrorCode(errorCode, SectionDownloadException.NETWORK_EXCEPTION); break;
					case PartDownloadException.SD_FILESYSTEM_ERROR: errorCode = condenseErrorCode(errorCode, SectionDownloadException.SD_FILESYSTEM_ERROR); break;
					default: errorCode = condenseErrorCode(errorCode, SectionDownloadException.SINGLE_PART_PROBLEM);
				}
			} else
			{
				errorCode = condenseErrorCode(errorCode, SectionDownloadException.SINGLE_PART_PROBLEM);
			}
			
			causes.add(cause);
		}
		
		if (causes.size() > 1)
		{
			return new SectionDownloadException(errorCode, "Download of " + this._getSection() + " failed", causes);
		} else
		{
			return new SectionDownloadException(errorCode, "Download of " + this._getSection() + " failed", causes.get(0));
		}
	}

	/**
	 * Merges codes one at a time. Examples: (0, NETWORK_EXCEPTION) gives NETWORK_EXCEPTION;
	 * (NETWORK_EXCEPTION, NETWORK_EXCEPTION) stays the same; (NETWORK_EXCEPTION,
	 * SD_FILESYSTEM_ERROR) gives MULTIPLE_PROBLEMS; SINGLE_PART_PROBLEM followed by anything gives
	 * MULTIPLE_PROBLEMS.
	 */
	private int condenseErrorCode(int errorCode1, int errorCode2)
	{
		if (errorCode1 == 0)
		{
			return errorCode2;
		} else if (errorCode1 == SectionDownloadException.SINGLE_PART_PROBLEM)
		{
			return SectionDownloadException.MULTIPLE_PROBLEMS;
		} else if (errorCode1 != errorCode2)
		{
			return SectionDownloadException.MULTIPLE_PROBLEMS;
		} else
		{
			return errorCode1;
		}
	}
	
	private void processQueue() throws PartDownloadException
	{
		synchronized (this._workLock)
		{
			synchronized (this)
			{
				// Remove any already installed parts from the active list
				synchronized (this._activeDownloads)
				{
					// The iterator of ArrayBlockingQueue is weakly consistent, so removing
					// installed parts while looping does not throw.
					for (FolioPart<?> part: this._getActiveDownloads())
					{					
						if (!part.isInstalled())
						{
							Operation<?> downloadOp = part.getCurrentStateChangingOperation();
							// An existing operation gets its handlers attached again and is
							// resumed; a part with no operation gets a new download.
							if (downloadOp != null && !downloadOp.isActive())
							{
								// Someone has paused a partDownload without pausing us, so handle it
								this.watchOperation(downloadOp);
								downloadOp.resume();
							} else if (downloadOp == null)
							{
								// this _part doesn't currently have an associated download, so create one
								this.startDownload(part);
							} else
							{
								this.watchOperation(downloadOp);
								downloadOp.resume();
							}
						} else
						{
							this._getActiveDownloads().remove(part);
						}
					}
					
					// Fills the free slots, up to four active parts, while this operation is
					// active and the section has not failed.
					while (this.isActive() && this._getActiveDownloads().size() < NUM_SIMULTANEOUS_PART_DOWNLOADS && this.sectionConsideredFailed() == false)
					{
						FolioPart<?> part;
						synchronized (this._downloadQueue)
						{
							part = this._getDownloadQueue().poll();
						}
						
						// An empty queue ends the call early, and persisting is skipped for that
						// call.
						if (part != null)
						{
							Operation<?> previousOperation = part.getCurrentStateChangingOperation();
							
							if (previousOperation == null)
							{
								// There isn't any previous operation, so let's start up a new _part download
								this._getActiveDownloads().add(part);
								this.startDownload(part);
							} else if (previousOperation instanceof PartDownload)
							{
								// Parts with an existing download are adopted in the initialized,
								// paused or active state; any other state, or an operation that is
								// not a PartDownload, throws and ends doWork.
								if (previousOperation.getState() == OperationState.INITIALIZED)
								{
									// The operation exists but hasn't been kicked off yet
									this._getActiveDownloads().add(part);
									
									try
									{
										this.watchOperation(previousOperation);
										previousOperation.start(this._executor);
									} catch (DoubleStartException e)
									{
										DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
									}
								} else if (previousOperation.getState() == OperationState.PAUSED)
								{
									// We have a download that is intentionally paused and not contained in the current
									// _activeDownloads collection
									this._getActiveDownloads().add(part);
									
									this.watchOperation(previousOperation);
									previousOperation.resume();
								} else if (previousOperation.getState() == OperationState.ACTIVE)
								{
									this._getActiveDownloads().add(part);
									
									this.watchOperation(previousOperation);
									previousOperation.resume();
								} else
								{
									throw new PartDownloadException(PartDownloadException.INVALID_OPERATION_STATE, "A download for " + part + " already exists and seems to be in an Illegal state: " + previousOperation.getState());
								}
							} else
							{
								throw new PartDownloadException(PartDownloadException.INVALID_OPERATION_STATE, "There is already a stateChangingOperation assocaited with " + part);
							}
						} else
						{
							// The poll operation must've returned a null value, so we're done. No need to continue.
							return;
						}
					}
				}
			}
		}
		
		try
		{
			// Saves the updated queue and active collection after the slots have been filled.
			this.persist();
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", this);
		}
	}
	
	/**
	 * Handlers are attached before start so that no early report is missed. The caller is
	 * responsible for placing the part in the active collection.
	 */
	private void startDownload(FolioPart<?> part)
	{
		// this _part doesn't currently have an associated download, so create one
		Operation<PartDownload.Progress> download = this._workerFactory.createPartDownload(part);
		
		try
		{
			this.watchOperation(download);
			download.start(this._executor);
		} catch (DoubleStartException e)
		{
			DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
		}
	}
	
	private void watchOperation(Operation<?> operation)
	{
		// Only PartDownload operations get the progress and done handlers.
		if (operation instanceof PartDownload)
		{
			((PartDownload)operation).getProgressSignal().add(this._partProgressHandler);
			((PartDownload)operation).getRemovedSignal().add(this._partDoneHandler);
		}
	}
	
	private void doMoreWork()
	{
		synchronized (this._workLock)
		{
			// Wakes doWork, which is waiting on _workLock.
			this._workLock.notify();
		}
	}
	
	// persistIfStarted
	//	This method is typically called when Operation's state changes. As such,
	//	we won't persist unless we have already started.
	private void persistIfStarted()
	{
		// Persists only after the operation has started.
		if (this._started.get())
		{
			try
			{
				this.persist();
			} catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}
}
