/*
 * Archives a folio as an operation that owns that folio while it runs. The work resets the folio
 * under the operation's key and starts an asynchronous purge of its cached content without waiting
 * for the result. When the settings report content-viewer mode and the user is not authenticated,
 * the folio is also removed from the library model and unpersisted.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheManager;
import ch.lorleto.cr7_01.persistentcache.PersistentCachePurgeTask;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.google.common.util.concurrent.FutureCallback;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FolioArchive extends Operation<Void> {

  @Inject
  AuthenticationProvider _authenticationProvider;

  @Inject
  FileUtils _fileUtils;

  @Inject
  LibraryModel _libraryModel;

  @Inject
  PersistenceManager _persistenceManager;

  @Inject
  PersistentCacheManager _persistentCacheManager;

  @Inject
  SettingsService _settingsService;

  private Folio _folio = null;

  /**
   * The folio must be non-null, because postConstruct and doWork both dereference it.
   */
  protected FolioArchive(Folio folio) {
    super(true);
    _folio = folio;
  }

  @Override
  public void postConstruct() {
    super.postConstruct();

    // Take ownership of the folio we're deleting
    setOwner(_folio);
  }

  @Override
  protected void doWork() throws Throwable {
    _folio.reset(_key);
    
    // The cache manager may return null, and then no purge is started.
    PersistentCachePurgeTask task = _persistentCacheManager.createPurgeFolioTask(_folio);
    if (task != null) {
      // The purge result is not acted upon
      task.purgeAsync(new FutureCallback<Long>() {

        @Override
        public void onSuccess(Long result) {
        }

        @Override
        public void onFailure(Throwable throwable) {
        }
      });
    }

    // If this is Adobe Content Viewer and the authentication provider has no valid 
    // authentication assertion then remove the folio from the library and unpersist
    if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
      // removeFolios takes a list, so the single folio is wrapped in one.
      List<Folio> list = new ArrayList<Folio>();
      list.add(_folio);
      _libraryModel.removeFolios(_key, list);
      // After the folio's own record is unpersisted, the library model is persisted to save its
      // removal.
      _folio.unpersist();
      _libraryModel.persist();
    }
  }
}
