/*
 * Drives a folio download as one persisted operation: doWork saves the row and registers with the
 * download manager, then download runs the server checks, merges the manifest and optional
 * metadata, picks the sections and hands each to a section download in turn. Each section download
 * reports through two signal handlers. One adds its bytes to _doneBytes for the folio's progress;
 * the other calls onSectionDownloadDone and wakes waitFor, which blocks on this object's monitor.
 * pause, resume, cancel and suspend pass through to the running section downloads. The row is
 * written on start and on pause and deleted once the operation completes, while subclasses supply
 * the table, the section choice and how a section download is started.
 */
package ch.lorleto.cr7_01.library.operation;

import android.os.Environment;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.ViewerException;
import ch.lorleto.cr7_01.analytics.AnalyticsFolioDownloadErrorType;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.distribution.EntitlementVerificationResponse;
import ch.lorleto.cr7_01.library.operation.exceptions.FolioDownloadException;
import ch.lorleto.cr7_01.library.operation.exceptions.ManifestRetrievalFailedException;
import ch.lorleto.cr7_01.library.operation.exceptions.MetadataRetrievalFailedException;
import ch.lorleto.cr7_01.library.operation.exceptions.NetworkUnavailableException;
import ch.lorleto.cr7_01.library.operation.exceptions.OperationException;
import ch.lorleto.cr7_01.library.operation.exceptions.SectionDownloadException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.persistence.Persistable;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Persisted download of a folio's added sections (FolioDownload, FolioUpdate). A run goes through
 * the FolioDownloadProgress states: the download quota, the entitlement (which yields the
 * download-complete nonce), the manifest and metadata merged into the folio, a storage check, the
 * sections one at a time (their progress added into this one), the completion notice, and the
 * folio marked installed and viewable. The row keeps a paused download for the next start. A
 * failure ends the download (FolioUpdate then rolls back); installed parts and partial part files
 * stay, so the next download goes on from there.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable {

  /**
   * Column names of the persisted row: the folio as a foreign key and the list of section names.
   */
  public static final String FOLIO = "folioId";
  public static final String SECTION_NAMES = "sectionNames";

  @Inject
  static PersistenceManager _persistenceManager;
  @Inject
  BackgroundExecutor _executor;
  @Inject
  LibraryOperationFactory _operationFactory;
  @Inject
  PersistenceUtils _persistenceUtils;
  @Inject
  DistributionService _distributionService;
  @Inject
  DownloadManager _downloadManager;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  TrackerService _trackerService;

  /**
   * Restored from the row as a foreign reference; _getFolio replaces it with the full folio from
   * the database on first use.
   */
  @DatabaseField(columnName = FOLIO, foreign = true)
  private Folio _folio;

  /**
   * Persisted form of the section set: _getActiveSections rebuilds the sections from these names
   * after a restore, and addSection adds each name only once.
   */
  @DatabaseField(columnName = SECTION_NAMES, dataType = DataType.SERIALIZABLE)
  private ArrayList<String> _sectionNames = new ArrayList<String>();

  protected boolean _preDownloadComplete = false;

  /**
   * True once _folio holds a full folio, either set directly through setFolio or loaded by
   * _getFolio.
   */
  private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
  /**
   * Becomes true on the first unpersist and stays true, so persist can no longer write the row
   * back.
   */
  private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
  /**
   * Sections this download covers, in the order they were added; also the lock guarding itself and
   * _sectionNames.
   */
  private final Set<Section> _activeSections = new LinkedHashSet<Section>();
  /**
   * Kept only in memory, so a download restored from its row reports its first run as a start and
   * later runs of the same object as resumes.
   */
  private boolean _hasRun = false;
  /**
   * Taken from the entitlement answer and sent by postDownload; null or empty skips the completion
   * notice.
   */
  private String _downloadCompleteNonce = null;
  /**
   * Section download being waited for, set only by watchOperation; the loop reads it right after
   * resuming or starting a section, so downloadSection must register its new section download
   * through watchOperation.
   */
  private volatile BaseSectionDownload<?> _sectionOperation = null;
  /**
   * Bytes of the sections finished in this run plus the bytes counted done before them.
   */
  private volatile long _doneBytes = 0;

  /**
   * Adds a section's counts to the bytes of finished sections so the folio's progress keeps rising
   * across sections; e.g. with 5000 bytes done and the second section at 1200 downloaded, the
   * folio shows 6200.
   */
  private final Signal.Handler<Operation<BaseSectionDownload.Progress>> _sectionProgressHandler =
      new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
          BaseSectionDownload.Progress progress = operation.getProgress();
          synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, null, _doneBytes + progress.getBytesDownloaded(),
                _doneBytes + progress.getBytesExtracted(), _doneBytes + progress.getBytesValidated(), null));
          }
        }
      };

  /**
   * Runs onSectionDownloadDone first, then wakes waitFor, so the subclass has handled the
   * section's end before the loop checks its state.
   */
  private final Signal.Handler<Operation<BaseSectionDownload.Progress>> _sectionDoneHandler =
      new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
          onSectionDownloadDone(operation);
          synchronized (BaseFolioDownload.this) {
            BaseFolioDownload.this.notifyAll();
          }
        }
      };

  /**
   * Cancelable, pausable and determinate, starting from an empty progress.
   */
  protected BaseFolioDownload() {
    super(true);

    _isCancelable = true;
    _isPausable = true;
    _isDeterminate = true;
    setProgress(new FolioDownloadProgress(0));
  }

  /**
   * Table of the concrete subclass; persist and unpersist write and delete this object through it.
   */
  public abstract Dao<T, String> getInternalDao() throws SQLException;

  /**
   * Asked only for sections with no section download running; sections that already have one are
   * taken regardless.
   */
  protected abstract boolean shouldDownloadSection(Section section);

  /**
   * Must start the section's download and pass the section to watchOperation, since the loop then
   * waits on _sectionOperation.
   */
  protected abstract void downloadSection(Section section);

  /**
   * Called from the done handler for every watched section download, whatever its end state.
   */
  protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

  /**
   * Runs after the metadata, before the first section.
   */
  protected void preDownloadExtra() {
  }

  /**
   * Tells the server the download is complete.
   */
  protected void postDownload() throws FolioDownloadException {
    // Throws only when a nonce exists and the server refuses it; without a nonce the state still
    // moves to NONCE.
    updateProgressState(FolioDownloadProgress.State.NONCE);
    if (_downloadCompleteNonce != null && _downloadCompleteNonce.length() > 0
        && !_distributionService.sendDownloadComplete(_getFolio(), _downloadCompleteNonce)) {
      throw new FolioDownloadException(FolioDownloadException.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
          "The server did not accept the completion of " + _getFolio());
    }
  }

  /**
   * Marking the folio as loaded stops _getFolio from querying the database; the folio also becomes
   * the owner.
   */
  public void setFolio(Folio folio) {
    _folio = folio;
    _haveLoadedFolio.set(true);
    setOwner(folio);
  }

  /**
   * The set ignores a section already present and the name list a name already listed, so adding
   * twice changes nothing.
   */
  public void addSection(Section section) {
    synchronized (_activeSections) {
      _getActiveSections().add(section);
      if (!_sectionNames.contains(section.getName())) {
        _sectionNames.add(section.getName());
      }
    }
  }

  @Override
  protected void doWork() throws Throwable {
    Folio folio = _getFolio();
    // The row is saved before any network work, so a paused or interrupted run can be found again
    // from the database.
    persist();
    _downloadManager.monitor(this);
    if (_hasRun) {
      _trackerService.trackFolioDownloadResume(folio.getId());
    } else {
      _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getFolioNumber());
    }
    _hasRun = true;

    try {
      download(folio);
    } catch (CancellationException e) {
      throw e;
    } catch (Throwable t) {
      // Any other failure is reported with a category from getErrorType, then rethrown to fail the
      // operation.
      _trackerService.trackFolioDownloadFailed(folio, getErrorType(t));
      throw t;
    }
    _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getFolioNumber());
  }

  private void download(Folio folio) throws Throwable {
    // Each run starts from zero progress; totals are recomputed once the sections are chosen.
    setProgress(new FolioDownloadProgress(0));
    updateProgressState(FolioDownloadProgress.State.QUOTA);
    if (!_networkUtils.isOnline()) {
      throw new NetworkUnavailableException();
    }
    if (!_distributionService.verifyDownloadAllowed()) {
      throw new FolioDownloadException(FolioDownloadException.DOWNLOAD_VERIFICATION_FAILED,
          "Download of " + folio + " is not allowed");
    }
    checkForInterruption();

    updateProgressState(FolioDownloadProgress.State.ENTITLEMENT);
    EntitlementVerificationResponse entitlement = null;
    try {
      entitlement = _distributionService.verifyEntitlement(folio);
    } catch (IllegalArgumentException e) {
      // A priced folio without an entitlement is refused before any request.
      DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Folio [%s] is neither free nor entitled", folio);
    }
    // A refused or unreadable entitlement, including the case logged above, ends the download
    // here.
    if (entitlement == null) {
      throw new FolioDownloadException(FolioDownloadException.ENTITLEMENT_VERFICATION_FAILED,
          "No entitlement to download " + folio);
    }
    _downloadCompleteNonce = entitlement.downloadCompleteNonce;
    checkForInterruption();

    updateProgressState(FolioDownloadProgress.State.METADATA);
    FolioDescriptor manifest = _distributionService.retrieveManifest(folio);
    if (manifest == null) {
      throw new ManifestRetrievalFailedException();
    }
    // A manifest naming a newer viewer than this app is refused before the folio changes; a
    // manifest without a target version passes.
    if (manifest.targetViewerVersion != null && manifest.targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) > 0) {
      throw new FolioDownloadException(FolioDownloadException.APP_VERSION_NOT_SUPPORTED,
          folio + " needs viewer " + manifest.targetViewerVersion);
    }
    // Manifest first, then the metadata with updateOnly set; a missing metadata answer is skipped
    // rather than failing the run.
    folio.updateWith(_key, manifest);
    FolioDescriptor metadata = _distributionService.retrieveMetadata(folio);
    if (metadata != null) {
      metadata.updateOnly = true;
      folio.updateWith(_key, metadata);
    }
    // Saved before the storage check, so the merged manifest is kept even if the disk check fails.
    folio.persist();
    checkStorage(folio);
    checkForInterruption();

    preDownloadExtra();
    List<Section> sections = new ArrayList<Section>();
    long requestedBytes = 0;
    // Sections with a section download already running are always taken so a paused one continues;
    // others only when shouldDownloadSection agrees. E.g. two sections of 3000 and 7000 bytes give
    // requestedBytes 10000.
    for (Section section : _getActiveSections()) {
      if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload || shouldDownloadSection(section)) {
        sections.add(section);
        requestedBytes += section.getDownloadSize();
      }
    }
    _doneBytes = getProgress().getBytesDownloaded();
    // With nothing done yet this reports 10000 and 10000 as the first two counts and zero for
    // downloaded, extracted and validated.
    updateProgress(getProgress().cloneForUpdate(_doneBytes + requestedBytes, requestedBytes, _doneBytes, _doneBytes,
        _doneBytes, null));

    for (Section section : sections) {
      Operation<?> current = section.getCurrentStateChangingOperation();
      // A paused section download is watched before it is resumed, so its progress and end reach
      // this object.
      if (current instanceof BaseSectionDownload) {
        watchOperation(section);
        current.resume();
      } else {
        downloadSection(section);
      }
      BaseSectionDownload<?> operation = _sectionOperation;
      waitFor(operation);
      // After the wait the section download has ended: a failure cancels it and rethrows its
      // cause, and any end other than completion counts as a cancel.
      if (operation.getState() == OperationState.FAILED) {
        // The section's own failed download ends with this one.
        Throwable failure = operation.getThrowable();
        operation.cancel();
        throw failure;
      } else if (operation.getState() != OperationState.COMPLETED) {
        throw new CancellationException();
      }
      // The finished section's total moves into _doneBytes, so the next section's counts are added
      // on top.
      _doneBytes += operation.getProgress().getTotalBytes();
    }

    // The folio is marked installed at the server's current version, and viewable, only after the
    // server accepted the completion notice.
    postDownload();
    folio.setInstalledVersion(_key, folio.getCurrentServerVersion());
    folio.setInstalled(_key, true);
    folio.setViewable(_key, true);
    folio.persist();
    long total = getProgress().getTotalBytes();
    // Closes the progress with all three counts at the total and the COMPLETED state.
    updateProgress(getProgress().cloneForUpdate(null, null, total, total, total, FolioDownloadProgress.State.COMPLETED));
  }

  private void checkStorage(Folio folio) throws FolioDownloadException {
    File root = folio.getRoot();
    // The mount check applies only to a root under external storage; a root under the app's files
    // dir skips it.
    if (root.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())
        && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      throw new FolioDownloadException(FolioDownloadException.EXTERNAL_STORAGE_MISSING, "No storage for " + root);
    }
    // An existing directory passes; otherwise it must be created.
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new FolioDownloadException(FolioDownloadException.EXTERNAL_STORAGE_ERROR, "Cannot create " + root);
    }
    // Compares free space with the whole folio's uncompressed size, not just the chosen sections.
    if (root.getUsableSpace() < folio.calculateUncompressedSize()) {
      throw new FolioDownloadException(FolioDownloadException.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "No space for " + folio);
    }
  }

  /**
   * Waits until the section download ends. Pausing this download pauses the wait too.
   */
  private void waitFor(Operation<?> operation) throws InterruptedException {
    // The inner loop sleeps until the section ends or this download is interrupted;
    // checkForInterruption then handles a pause or cancel, and the outer loop waits again if the
    // section has not ended.
    while (true) {
      synchronized (this) {
        while (!operation.isDone() && !wasInterrupted()) {
          wait();
        }
      }
      checkForInterruption();
      if (operation.isDone()) {
        return;
      }
    }
  }

  private static AnalyticsFolioDownloadErrorType getErrorType(Throwable t) {
    // A throwable that is not a ViewerException is looked up with code 0; codes not listed fall to
    // FULFILLMENT_ERROR.
    int code = t instanceof ViewerException ? ((ViewerException) t).getErrorCode() : 0;
    switch (code) {
      case -1: // NetworkUnavailableException
      case SectionDownloadException.NETWORK_EXCEPTION:
      case MetadataRetrievalFailedException.NETWORK_ERROR:
        return AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
      case SectionDownloadException.SD_FILESYSTEM_ERROR:
      case FolioDownloadException.NOT_ENOUGH_SPACE_TO_DOWNLOAD:
      case FolioDownloadException.EXTERNAL_STORAGE_MISSING:
      case FolioDownloadException.EXTERNAL_STORAGE_ERROR:
        return AnalyticsFolioDownloadErrorType.DISK_ERROR;
      case FolioDownloadException.APP_VERSION_NOT_SUPPORTED:
      case FolioDownloadException.FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
        return AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
      default:
        return AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
    }
  }

  protected void updateProgressState(FolioDownloadProgress.State state) {
    // Keeps the byte counts and changes only the state.
    updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
  }

  protected void watchOperation(Section section) {
    Operation<?> current = section.getCurrentStateChangingOperation();
    if (current instanceof BaseSectionDownload) {
      BaseSectionDownload<?> operation = (BaseSectionDownload<?>) current;
      // Removing before adding keeps each handler registered once when the same section download
      // is watched again, as on every resume of a paused run.
      operation.getProgressSignal().remove(_sectionProgressHandler);
      operation.getProgressSignal().add(_sectionProgressHandler);
      operation.getWorkDoneSignal().remove(_sectionDoneHandler);
      operation.getWorkDoneSignal().add(_sectionDoneHandler);
      _sectionOperation = operation;
    }
  }

  /**
   * Builds a fresh list of the active sections' running section downloads at call time.
   */
  private List<Operation<?>> getSectionOperations() {
    List<Operation<?>> operations = new ArrayList<Operation<?>>();
    for (Section section : _getActiveSections()) {
      Operation<?> operation = section.getCurrentStateChangingOperation();
      if (operation instanceof BaseSectionDownload) {
        operations.add(operation);
      }
    }
    return operations;
  }

  @Override
  public boolean pause() {
    // When the base refuses the pause, no section is touched.
    if (!super.pause()) {
      return false;
    }
    for (Operation<?> operation : getSectionOperations()) {
      operation.pause();
    }
    // A failed save is only logged; the pause still succeeds.
    try {
      persist();
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", this);
    }
    // Wakes waitFor so it reaches checkForInterruption and pauses along with the sections.
    synchronized (this) {
      notifyAll();
    }
    return true;
  }

  @Override
  public boolean resume() {
    if (!super.resume()) {
      return false;
    }
    for (Operation<?> operation : getSectionOperations()) {
      // Only paused section downloads are resumed; others are left as they are.
      if (operation.isPaused()) {
        operation.resume();
      }
    }
    return true;
  }

  @Override
  public boolean cancel() {
    if (!super.cancel()) {
      return false;
    }
    for (Operation<?> operation : getSectionOperations()) {
      operation.cancel();
    }
    return true;
  }

  @Override
  public boolean suspend() {
    // The base result is ignored; the sections are suspended and true is returned in every case.
    super.suspend();
    for (Operation<?> operation : getSectionOperations()) {
      operation.suspend();
    }
    return true;
  }

  @Override
  protected void triggerCompletion(boolean force) throws OperationException {
    super.triggerCompletion(force);
    // The row is deleted once the operation completes; a database error is only logged.
    try {
      unpersist();
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void persist() throws SQLException {
    // createOrUpdate inserts the row the first time and rewrites it afterwards; after unpersist
    // this does nothing.
    if (!_unpersisted.get()) {
      getInternalDao().createOrUpdate((T) this);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void unpersist() throws SQLException {
    // getAndSet makes the delete run once even if unpersist is called again.
    if (!_unpersisted.getAndSet(true)) {
      getInternalDao().delete((T) this);
    }
  }

  protected Folio _getFolio() {
    // As BaseSectionDownload._getSection: a restored row holds only the folio's id until here.
    if (!_haveLoadedFolio.get()) {
      // If the query finds nothing the reference is kept and the next call queries again; a
      // database error is logged and the reference returned unchanged.
      try {
        Folio folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
        if (folio != null) {
          setFolio(folio);
        }
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio %s", _folio.getLocalStorageId());
      }
    }
    return _folio;
  }

  protected Set<Section> _getActiveSections() {
    synchronized (_activeSections) {
      // Rebuilt from the names only while empty, as after a restore; names not found among the
      // folio's sections are skipped. The live set is returned, not a copy.
      if (_activeSections.isEmpty()) {
        for (String name : _sectionNames) {
          Section section = _getFolio().getSections().get(name);
          if (section != null) {
            _activeSections.add(section);
          }
        }
      }
      return _activeSections;
    }
  }
}
