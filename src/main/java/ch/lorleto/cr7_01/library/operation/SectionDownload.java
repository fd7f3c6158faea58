package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.model.vo.DownloadPriority;
import ch.lorleto.cr7_01.persistence.ModelObjectCache;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * First download of a section. Parts wait in the part order, except articles the reader asked
 * for, which go first (the last one asked for ahead of the others). Once every part the manifest
 * marks high priority is installed, the priority-download-done signal fires, once.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> {

  private static Dao<SectionDownload, String> _dao = null;

  public static Dao<SectionDownload, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(SectionDownload.class);
    }
    return _dao;
  }

  private final LinkedList<FolioPart<?>> _prioritizedParts = new LinkedList<FolioPart<?>>();
  private final List<FolioPart<?>> _highPriorityParts = new ArrayList<FolioPart<?>>();
  private final AtomicBoolean _priorityDownloadDone = new AtomicBoolean(false);
  private SignalFactory.SignalImpl<Void> _priorityDownloadDoneSignal;

  SectionDownload() {
    super();
    _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>(11, new Comparator<FolioPart<?>>() {
      @Override
      public int compare(FolioPart<?> lhs, FolioPart<?> rhs) {
        synchronized (_prioritizedParts) {
          int left = _prioritizedParts.indexOf(lhs);
          int right = _prioritizedParts.indexOf(rhs);
          if (left != right) {
            // -1 (not asked for) sorts after every asked-for part
            return left < 0 ? 1 : right < 0 ? -1 : left - right;
          }
        }
        return lhs.compareTo(rhs);
      }
    });
  }

  @Override
  public void postConstruct() {
    if (getId() != null) {
      try {
        ((ModelObjectCache) getDao().getObjectCache()).silentPut(SectionDownload.class, getId(), this);
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem adding a SectionDownload to the database cache");
      }
    }

    super.postConstruct();
    _priorityDownloadDoneSignal = _signalFactory.createSignal();
  }

  public Signal<Void> getPriorityDownloadDoneSignal() {
    return _priorityDownloadDoneSignal;
  }

  /**
   * Moves a queued article to the head of the queue. An article that is running or done is left
   * alone.
   */
  public void reprioritizeArticle(Article article) {
    synchronized (_downloadQueue) {
      // Taken out before its rank changes and put back after, so the queue sorts it again.
      boolean queued = _getDownloadQueue().remove(article);
      synchronized (_prioritizedParts) {
        _prioritizedParts.remove(article);
        _prioritizedParts.addFirst(article);
      }
      if (queued) {
        _getDownloadQueue().add(article);
      }
    }
  }

  @Override
  public Dao<SectionDownload, String> getInternalDao() throws SQLException {
    return getDao();
  }

  @Override
  protected void preDownloadSection() {
    synchronized (_highPriorityParts) {
      _highPriorityParts.clear();
      for (FolioPart<?> part : getSection().getPartsMap().values()) {
        if (part.createArticleInstallationDescriptor(false).downloadPriority == DownloadPriority.HIGH) {
          _highPriorityParts.add(part);
        }
      }
    }
    // As SectionUpdate does: the section now stands at the server version it is downloading.
    _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
    notifyOthersPartDone();
  }

  @Override
  protected void notifyOthersPartDone() {
    synchronized (_highPriorityParts) {
      if (_highPriorityParts.isEmpty() || _priorityDownloadDone.get()) {
        return;
      }
      for (FolioPart<?> part : _highPriorityParts) {
        if (!part.isInstalled()) {
          return;
        }
      }
    }
    if (!_priorityDownloadDone.getAndSet(true)) {
      _priorityDownloadDoneSignal.dispatch(null);
    }
  }
}
