/*
 * Persisted download of a folio that fetches each uninstalled section through its own
 * SectionDownload operation on the shared executor. Callers may prioritize articles. Until
 * pre-download work completes, or while an article's section has no active download, requests wait
 * in a queue guarded by its own monitor. preDownloadExtra sets the pre-download flag and hands the
 * queued articles to the first active section's download. Each watched SectionDownload signals
 * when its priority download is done, and the first such signal marks the folio viewable and
 * persists it on the executor.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.persistence.ModelObjectCache;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

/*
 * This class acts as a single place to contain all the code we need and use for downloading folios.
 */
@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {
  /**
   * Created lazily by getDao and shared by all instances.
   */
  private static Dao<FolioDownload, String> _dao = null;

  // As folios are downloaded one section at a time, prioritized articles are queued up and acted
  // on when the section containing the article(s) is being downloaded.
  private ArrayDeque<Article> _pendingPrioritizedArticleQueue =
      new ArrayDeque<Article>();

  // Once a section's priority download is done, the folio becomes viewable and is persisted
  private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void chainData) {
      // Only the first dispatch finds the folio not yet viewable, so later signals neither flip
      // the flag again nor schedule another persist.
      if (!_getFolio().isViewable()) {
        _getFolio().setViewable(_key, true);

        final Folio folioToPersist = _getFolio();
        final Runnable persistTask = new Runnable() {

          @Override
          public void run() {
            try {
              // The persist runs on the executor, not on the signal's thread, and SQL failures are
              // only logged.
              folioToPersist.persist();
            } catch (SQLException e) {
              DpsLog.e(DpsLogCategory.DATABASE, e, 
                  "Error when trying to persist folio [%s] to database", folioToPersist);
            }
          }

        };
        _executor.execute(persistTask);
      }
    }
  };

  public static Dao<FolioDownload, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(FolioDownload.class);
    }

    return _dao;
  }

  @Override
  public void postConstruct() {
    // Only downloads that already have an id are put into the DAO's object cache. A cache failure
    // is logged and construction still continues.
    if (getId() != null) {
      try {
        ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
      } catch (SQLException e) {
        DpsLog
            .e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
      }
    }

    super.postConstruct();
  }

  /**
   * Returns false only when the folio is not viewable. Otherwise it returns true, either after
   * reprioritizing the article in its section's active download or after queuing it.
   */
  public boolean prioritizeArticle(Article article) {
    boolean result = true;
    if (_getFolio().isViewable()) {
      // If we're able to fish out the article we're trying to reprioritize we'll just reprioritize it
      // here instead of scheduling it.
      if (_preDownloadComplete) {
        Section section = article.getSection();
        if (_getActiveSections().contains(section)) {
          Operation operation = section.getCurrentStateChangingOperation();
          if (operation instanceof SectionDownload && operation.isActive()) {
            SectionDownload sectionDownload = (SectionDownload) operation;
            sectionDownload.reprioritizeArticle(article);
            return true;
          }
        }
      }

      synchronized (_pendingPrioritizedArticleQueue) {
        // Removing before adding keeps each article in the queue at most once and moves a repeated
        // request to the tail.
        _pendingPrioritizedArticleQueue.remove(article);
        _pendingPrioritizedArticleQueue.add(article);
      }
    } else {
      result = false;
    }

    return result;
  }

  @Override
  public Dao<FolioDownload, String> getInternalDao() throws SQLException {
    return getDao();
  }

  @Override
  protected void preDownloadExtra() {
    // Move the progress state to downloading
    updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

    _preDownloadComplete = true;

    // Queued articles go to the current operation of the first active section in iteration order.
    if (_getActiveSections().size() > 0) {
      prioritizePendingArticles((SectionDownload) ((Section) _getActiveSections().toArray()[0])
          .getCurrentStateChangingOperation());
    }
  }

  @Override
  protected boolean shouldDownloadSection(Section section) {
    // Installed sections are skipped, so a resumed download fetches only what is missing.
    return !section.isInstalled();
  }

  @Override
  protected void downloadSection(Section section) {
    final Operation operation = _operationFactory.createSectionDownload(section);

    watchOperation(section);
    try {
      operation.start(_executor);
    } catch (Operation.DoubleStartException e) {
      DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
    }
  }

  @Override
  protected void watchOperation(Section section) {
    super.watchOperation(section);

    Operation currentOperation = section.getCurrentStateChangingOperation();
    // Only SectionDownload operations carry the priority signal, and addOnce attaches the handler
    // for a single dispatch.
    if (currentOperation instanceof SectionDownload) {
      ((SectionDownload) currentOperation).getPriorityDownloadDoneSignal().addOnce(
          _priorityDownloadDoneSignalHandler);
    }
  }

  @Override
  protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
  }

  private void prioritizePendingArticles(SectionDownload sectionDownload) {
    synchronized (_pendingPrioritizedArticleQueue) {
      // The queue is cleared even when no section download is given, so those requests are
      // dropped.
      if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null) {
        for (Article priorityArticle : _pendingPrioritizedArticleQueue) {
          sectionDownload.reprioritizeArticle(priorityArticle);
        }
      }

      _pendingPrioritizedArticleQueue.clear();
    }
  }

}
