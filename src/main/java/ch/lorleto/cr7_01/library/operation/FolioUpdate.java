/*
 * Updates an installed folio in place as a persisted ORMLite row that can survive a restart.
 * Before downloading, doWork backs up the folio's installation state; each SectionUpdate reports
 * the parts it orphaned and the parts it added, which are kept per section name. A finished update
 * deletes the orphaned parts; an unfinished, cancelable one deletes the new parts, reattaches the
 * orphaned ones and restores the backed-up installation state. The descriptor and both part maps
 * are written to Base64 string columns in persist and read back in postConstruct and on first map
 * access, which lets an interrupted update resume with its backup.
 */
package ch.lorleto.cr7_01.library.operation;

import static ch.lorleto.cr7_01.debug.log.DpsLogCategory.DATABASE;
import static ch.lorleto.cr7_01.debug.log.DpsLogCategory.DISTRIBUTION;
import static ch.lorleto.cr7_01.debug.log.DpsLogCategory.DOWNLOAD;

import android.util.Base64;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.operation.exceptions.FolioDownloadException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.model.OtherFolioPart;
import ch.lorleto.cr7_01.model.ScrollPosition;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.model.vo.FolioInstallationDescriptor;
import ch.lorleto.cr7_01.persistence.ModelObjectCache;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {
    
    /**
     * Shared by all instances and created from _persistenceManager on the first getDao call.
     */
    private static Dao<FolioUpdate, String> _dao = null;
    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }
    
    /**
     * Each of these three columns holds a Base64 string of serialized data; the constants repeat
     * the column names for use in queries.
     */
    @DatabaseField(columnName="serializedFolioDesc") private String _serializedFolioDescriptor;
    public static final String SERIALIZED_PERSISTENCE_FOLIO_DESC = "serializedFolioDesc";
    
    @DatabaseField(columnName="serializedOrphanedParts") private String _serializedOrphanedParts;
    public static final String SERIALIZED_PERSISTENCE_ORPHANED_PARTS = "serializedOrphanedParts";
        
    @DatabaseField(columnName="serializedNewParts") private String _serializedNewParts;
    public static final String SERIALIZED_PERSISTENCE_NEW_PARTS = "serializedNewParts";
        
    /**
     * Backup of the original folio's installation state; non-null means a backup exists, which
     * doWork checks before making another one.
     */
    private FolioInstallationDescriptor _folioInstallationDescriptor = null;
    /**
     * Each flag makes only the first caller of its getter deserialize the stored column into the
     * matching map.
     */
    private AtomicBoolean _haveLoadedOrphanedParts = new AtomicBoolean(false);
    /**
     * Part lists keyed by section name, filled from SectionUpdate backup info or from the stored
     * column.
     */
    private final Map<String,ArrayList<FolioPart<?>>> _orphanedPartsMap = new ConcurrentHashMap<String,ArrayList<FolioPart<?>>>();
    private AtomicBoolean _haveLoadedNewParts = new AtomicBoolean(false);
    private final Map<String,ArrayList<FolioPart<?>>> _newPartsMap =  new ConcurrentHashMap<String,ArrayList<FolioPart<?>>>();
    
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        // Only SectionUpdate operations carry backup info; other section downloads are ignored
        // here.
        if (operation instanceof SectionUpdate) {
            SectionUpdate sectionUpdate = (SectionUpdate) operation;
            fetchSectionUpdateBackupInfo(sectionUpdate); 
        } 
    }
    @Override
    public void postConstruct() {
        // Register this instance in the DAO's object cache
        if (getId() != null) {
            try {
                // Puts this instance into the DAO's object cache under its id; an instance with no
                // id yet is left out.
                ModelObjectCache modelObjectCache = (ModelObjectCache)getDao().getObjectCache();
                modelObjectCache.silentPut(FolioUpdate.class, getId(), this);
            }
            catch (SQLException e) {
                DpsLog.e(DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        
        super.postConstruct();
        
        // Load serialized data if necessary.
        try {
            // populate _folioInstallationDescriptor object
            if (_serializedFolioDescriptor != null && _serializedFolioDescriptor.length() > 0) {
                // A null or empty column leaves the descriptor null, so doWork will back up the
                // folio again.
                byte [] serializedObject = Base64.decode(_serializedFolioDescriptor, Base64.DEFAULT);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedObject));
                _folioInstallationDescriptor = (FolioInstallationDescriptor) _persistenceUtils.readPersistedObject(ois);
                ois.close();
            }   
        }
        catch (StreamCorruptedException e) {
        	// A corrupted stream is logged as a warning and the descriptor stays null.
        	DpsLog.w(DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
            
        }
        catch (IOException e) {
            DpsLog.e(DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
        }
    }
   
    private Map<String,ArrayList<FolioPart<?>>> _getOrphanedPartsMap() {
        // getAndSet flips the flag before loading, so a load that fails is not retried and the map
        // may stay empty.
        if (!_haveLoadedOrphanedParts.getAndSet(true)) {
            try {
                if (_serializedOrphanedParts != null && _serializedOrphanedParts.length() > 0) {
                    // Deserialize the orphanedParts
                    byte [] serializedObject = Base64.decode(_serializedOrphanedParts, Base64.DEFAULT);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedObject));
                    // Gives readPersistedObjectMap a lookup from a string id to a FolioPart row.
                    Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                        @Override
                        public FolioPart<?> queryForId(String id) throws SQLException {
                            return FolioPart.queryForId(id);
                        }
                    };
                    // Fills the existing final map in place rather than replacing it.
                    _persistenceUtils.readPersistedObjectMap(ois, _orphanedPartsMap, queryable);
                    ois.close();
                }
            }
            catch (SQLException e) {
                DpsLog.w(DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
            }
    		catch (StreamCorruptedException e) {
    			DpsLog.w(DOWNLOAD, e, "Persisted collections appear to be corrupted on FolioUpdate [%s]", this);
            } 
            catch (IOException e) {
                DpsLog.w(DOWNLOAD, e, "Failure to load serialized data in FolioUpdate [%s]", this);
            }
        }
        return _orphanedPartsMap;
    }
    
    private Map<String,ArrayList<FolioPart<?>>> _getNewPartsMap() {
        // Same one-time lazy load as the orphaned-parts map, for the new parts.
        if (!_haveLoadedNewParts.getAndSet(true)) {
            try {
                if (_serializedNewParts != null && _serializedNewParts.length() > 0) {
                    // Deserialize the newParts
                    byte [] serializedObject = Base64.decode(_serializedNewParts, Base64.DEFAULT);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedObject));
                    Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                        @Override
                        public FolioPart<?> queryForId(String id) throws SQLException {
                            return FolioPart.queryForId(id);
                        }
                    };
                   _persistenceUtils.readPersistedObjectMap(ois, _newPartsMap, queryable);
                    ois.close();
                }
            }
            catch (SQLException e) {
                DpsLog.w(DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
            }
            catch (IOException e) {
                DpsLog.w(DOWNLOAD, e, "There was a problem reading serailized newParts in FolioUpdate [%s]", this);
            }
        }
        return _newPartsMap;
    }
    
    @Override
    public void persist() throws SQLException{
    	// The getters are used here so that maps not yet loaded are read from their columns before
    	// being written back; reading the fields directly would store empty maps over the saved
    	// data.
    	DpsLog.d(DOWNLOAD, "now persisting FolioUpdate w/id: %s and folio: %s", getId(), _getFolio());
        // Write instance variables that need to be serailized to a string.
        try {
            _serializedFolioDescriptor = _persistenceUtils.writeObjectForPersistence(_folioInstallationDescriptor);
            _serializedOrphanedParts = _persistenceUtils.writeObjectMapForPersistence(_getOrphanedPartsMap());
            _serializedNewParts = _persistenceUtils.writeObjectMapForPersistence(_getNewPartsMap());
        }
        catch (IOException e) {
            // On IOException the columns keep whatever was assigned before the failure, and the
            // row is still saved below.
            DpsLog.e(DOWNLOAD, e, "There was a problem serializing the Section collections for FolioUpdate [%s]", this);
        }
        // Writes the row, including the refreshed serialized columns.
        super.persist();
    }

    @Override
    public void doWork() throws Throwable {
        // If update was interrupted and restored we may already have a folioInstallationDescriptor, so
        // back up and reset the scroll position only when no backup exists.
        if (_folioInstallationDescriptor == null) {
            // back up the installation state of the original folio
            backupOrigFolio(_getFolio()); 
            _getFolio().setScrollPosition(ScrollPosition.BEGINNING, this, false); // Don't auto persist
        }
        // Runs the base download after the backup is in place.
        super.doWork();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        // Returns the shared static DAO, so every instance reads and writes the same table.
        return getDao();
    }
    

    @Override
    protected void preDownloadExtra()
    {
    	// count installed sections that need no update as already downloaded
    	long bytes = 0;
    	// Progress starts at the size of sections already installed that need no update, e.g.
    	// installed sections of 10 MB that cannot update plus 5 MB that can start the bar at 10
    	// MB.
    	Folio folio = _getFolio();
    	for (Section section: folio.getSections().values())
    	{
    		// These are the same sections that shouldDownloadSection skips, so their bytes would
    		// otherwise never be counted.
    		if ((section.isInstalled()) && (!section.canUpdate()))
    		{
    			bytes += section.getDownloadSize();
    		}
    	}
    	this.getProgress().setBytesDownloaded(bytes);
    	updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
    	// Marks the pre-download stage as finished for the base class.
    	_preDownloadComplete = true;
    }//preDownloadExtra()
    
    @Override
    protected void postDownload() throws FolioDownloadException{
    	DpsLog.d(DOWNLOAD, "FoliUpdate.postDownload,before cleanOrigFolio, operationState=%s", getState().toString());
    	//if this update is ACTIVE, but not CANCELLED, COMPLETED or FAILED, we can call cleanOrigFolio()
    	if (getState().equals(OperationState.ACTIVE))
    	{
    		// In any state other than ACTIVE, both steps are skipped, so the orphaned parts stay
    		// on disk for a later rollback.
    		super.postDownload();
    		cleanOrigFolio();
    	}
    }//postDownload()
    
    @Override
    protected void cleanUp(){
    	DpsLog.d(DOWNLOAD, "FoliUpdate.cleanUp,, operationState=%s", getState().toString());
        // A completed download resumes the operation; otherwise parts from sections still in
        // progress are gathered first, so that the rollback covers them too.
        if (this.getProgress().getState() == FolioDownloadProgress.State.COMPLETED)
        {
            resume();
        } else {
            // Not completed: gather the parts changed so far and roll them back if the update may be cancelled
            fetchUpdatedParts();
            if (_isCancelable)
            {
                rollbackUpdate();
            }
        }
    }//cleanUp()

    @Override
    protected boolean shouldDownloadSection(Section section){
        // Only sections that can update are downloaded; installed sections that cannot update are
        // already counted in preDownloadExtra.
        return section.canUpdate();
    }
    
    @Override
    protected void downloadSection(Section section){
        // Create a new download
        Operation dl = _operationFactory.createSectionUpdate(section);
        // Watches the section before starting its update; a double start is only logged.
        watchOperation(section);
        try {
            dl.start(_executor);
        }
        catch (Operation.DoubleStartException e) {
            DpsLog.e(DISTRIBUTION, e);
        }
    }
    
    private void fetchSectionUpdateBackupInfo(SectionUpdate sectionUpdate) {
        // A null operation is logged and ignored.
        if (sectionUpdate == null) {
            DpsLog.w(DOWNLOAD, "null input parameter in fetchSectionUpdateBackupInfo");
            return;
        }
        SectionUpdate.SectionBackupInfo backupInfo = sectionUpdate.getSectionBackupInfo();
        if (backupInfo != null) {
            String sectionName = sectionUpdate.getSection().getName();
            // The first report for a section wins and empty lists are not stored, so a section
            // reported both when done and by fetchUpdatedParts is recorded once.
            if (!_getOrphanedPartsMap().containsKey(sectionName) && !backupInfo.getOrphanedParts().isEmpty()){
                _getOrphanedPartsMap().put(sectionName, backupInfo.getOrphanedParts());
            } 
            if (!_getNewPartsMap().containsKey(sectionName) && !backupInfo.getNewParts().isEmpty()){
                 _getNewPartsMap().put(sectionName, backupInfo.getNewParts());
            } 
        }
    }
    
    private void backupOrigFolio(Folio folio) {
        if (folio == null) {
            DpsLog.e(DOWNLOAD, "null input parameter in backupOrigFolio");
            return;
        }
        // Keeps the folio's current installation state so that rollbackUpdate can restore it.
        _folioInstallationDescriptor = folio.createFolioInstallationDescriptor();
        }
    
    private void cleanOrigFolio(){
        
        try{
        DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.cleanOrigFolio, begins");
            // Deletes every orphaned part, then clears the descriptor so no backup remains; any
            // Throwable is only logged as a warning.
            for (ArrayList<FolioPart<?>> parts : this._getOrphanedPartsMap().values()) {
                for (FolioPart<?> part : parts) {
                    part.delete();
                }
            }
        this._folioInstallationDescriptor = null;
        }
        catch(Throwable tr){
        	DpsLog.w(DpsLogCategory.DOWNLOAD , "Warning: cleanOrigFolio fails, message =%s", tr.getMessage());
        }
        
    }
    
    private void rollbackUpdate(){   
        try {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.rollbackUpdate begins");
        // New parts are detached with orphan before delete.
        for(ArrayList<FolioPart<?>> parts : _getNewPartsMap().values()){    
            for (FolioPart<?> part : parts) {
                part.orphan();
                part.delete();
            }
        }
        // Re-associate orphaned parts with their sections
        for (Map.Entry<String, ArrayList<FolioPart<?>>> entry : _getOrphanedPartsMap().entrySet()) {           
            // Each orphaned part goes back to the current folio section with the same name, and
            // its backup directory is moved back if it has one.
            String sectionName = entry.getKey();
            ArrayList<FolioPart<?>> parts = entry.getValue();            
            Section section = _getFolio().getSections().get(sectionName);  
            DpsLog.d(DOWNLOAD, "FolioUpdate.rollback, re-associate to section %s",section.getLocalStorageId());
            for (FolioPart<?> part : parts) {
                part.associateFolio(_getFolio());
                part.associateSection(section);                
                if (part instanceof OtherFolioPart){
                    restoreOtherFolioPartDir((OtherFolioPart) part);
                }
                part.persist();
            }
        }       
        // Restore folio installation descriptor to be corresponding to the folio data in database
        if (this._folioInstallationDescriptor != null) {
            // Restores the backed-up installation state, if present, through the operation's _key.
            _getFolio().updateInstallationWith(this._key, this._folioInstallationDescriptor);
        }
        // Override the possible changes of collections happened to the folio under the update
        _getFolio().persist();
        // Clears the backup once the rollback has been applied.
        _folioInstallationDescriptor = null;
        DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.rollbackUpdate finishes");
        
        }catch(SQLException e){
            // An SQLException stops the rollback at that step and is only logged.
            DpsLog.e(DATABASE, "FolioUpdate.rollbackUpdate, catch SQLException, error message ="+e);
        }
    }//rollbackUpdate()
    
    private void restoreOtherFolioPartDir(OtherFolioPart otherFolioPart){
            File origFile = otherFolioPart.getRoot();
            if (origFile != null && origFile.isDirectory()) {
                String origFileName = origFile.getAbsolutePath();
                
                // strip the 'TEMP_BACKUP' suffix to move the directory back to its original location
                int pos = origFileName.length() - "TEMP_BACKUP".length();
                if (origFileName.endsWith("TEMP_BACKUP")) {
                    File newFile = new File(origFileName.substring(0, pos));
                    DpsLog.d(DOWNLOAD, "restoreOtherFolioPart:  old filename=%s, new filename=%s", 
                            otherFolioPart.getRoot().getAbsolutePath(), newFile.getAbsolutePath());
                    try {
                        boolean isSuccessful = origFile.renameTo(newFile);
                        if (isSuccessful) {
                            // The part's root changes only if the rename succeeds; otherwise it
                            // keeps pointing at the backup directory.
                            otherFolioPart.setRoot(_key, newFile);
                        } else {
                            DpsLog.w(DOWNLOAD, "rename part to new file[%s] failed", newFile.getAbsolutePath());
                        }
                    } catch (SecurityException se) {
                        DpsLog.w(DOWNLOAD, "rename file [%s] to new file failed because of SecurityException",
                                origFile.getAbsolutePath());
                    } catch (NullPointerException npe) {
                        DpsLog.w(DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException",
                                origFile.getAbsolutePath());
                    }
                }
            }
    }
    
    private void fetchUpdatedParts(){              
        // Reads backup info from sections whose current state-changing operation is a
        // SectionUpdate, covering sections that have not yet reported done.
        Iterable<Section> activeSections = _getActiveSections();
        for (Section section : activeSections) {
            Operation<?> downloadOperation = section.getCurrentStateChangingOperation();
            if (downloadOperation != null && downloadOperation instanceof SectionUpdate) {
                SectionUpdate sectionUpdate = (SectionUpdate) downloadOperation;
                fetchSectionUpdateBackupInfo(sectionUpdate);
            }
        }
    }   
}
