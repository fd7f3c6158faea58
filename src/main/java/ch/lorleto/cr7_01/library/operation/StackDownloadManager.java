/*
 * Keeps the stack in a list that monitor and one shared work-done handler both change, each under
 * the manager's own lock. monitor moves a download to the top, pauses the previous top and hooks
 * the handler to the download's signal. The handler unhooks itself, reports a completed folio,
 * drops the download from the stack and resumes the new top if it is paused.
 */
package ch.lorleto.cr7_01.library.operation;

import android.os.Handler;
import android.os.Looper;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.library.FolioOpenController;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.NotificationHelper;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import java.util.LinkedList;

import javax.inject.Inject;

/**
 * Runs folio downloads as a stack: the download started last runs, the ones under it wait paused,
 * and when the top one ends the one under it resumes. A completed download is announced in a
 * notification and its folio opens when the AutoOpenFolioAfterDownload setting asks for it.
 */
public class StackDownloadManager implements DownloadManager {

  @Inject
  FolioOpenController _folioOpenController;

  @Inject
  NotificationHelper _notificationHelper;

  private final LinkedList<BaseFolioDownload<?>> _stack = new LinkedList<BaseFolioDownload<?>>();

  /**
   * One handler instance serves every download, so monitor can remove it before adding and a
   * download monitored twice gets it once.
   */
  private final Signal.Handler<Operation<FolioDownloadProgress>> _workDoneHandler =
      new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
          operation.getWorkDoneSignal().remove(this);
          if (operation.getState() == OperationState.COMPLETED) {
            onCompleted(((BaseFolioDownload<?>) operation)._getFolio());
          }
          // The same lock the synchronized monitor holds, so the stack is never changed by both at
          // once.
          synchronized (StackDownloadManager.this) {
            _stack.remove(operation);
            // Example: stack [B, A], B ends; A, paused when B was pushed, is now on top and
            // resumes.
            BaseFolioDownload<?> next = _stack.peek();
            if (next != null && next.isPaused()) {
              next.resume();
            }
          }
        }
      };

  public StackDownloadManager(MainApplication app) {
    app.getApplicationGraph().inject(this);
  }

  @Override
  public synchronized void monitor(BaseFolioDownload<?> folioDownload) {
    // A download pushed again moves to the top instead of being on the stack twice.
    _stack.remove(folioDownload);
    BaseFolioDownload<?> top = _stack.peek();
    if (top != null) {
      top.pause();
    }
    _stack.push(folioDownload);
    folioDownload.getWorkDoneSignal().remove(_workDoneHandler);
    folioDownload.getWorkDoneSignal().add(_workDoneHandler);
  }

  private void onCompleted(final Folio folio) {
    _notificationHelper.sendNotification(folio.getMagazineTitle(),
        MainApplication.getResourceString(R.string.download_complete), null,
        android.R.drawable.stat_sys_download_done, folio.getId().hashCode());
    if (_folioOpenController.canAutoOpenFolio(folio)) {
      // openFolio runs on the main thread, as this handler runs on whichever thread dispatched the
      // work-done signal.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          _folioOpenController.openFolio(folio);
        }
      });
    }
  }
}
