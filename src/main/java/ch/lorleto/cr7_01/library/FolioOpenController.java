/*
 * Shared helper that opens folios in FolioActivity, either by folio id or by an asset directory
 * passed as a file URI. Each launch goes through the activity MainApplication reports as current;
 * if there is none, it logs an error and does nothing. It also answers whether a folio may open
 * automatically, based on a setting that is read once and cached.
 */
package ch.lorleto.cr7_01.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController
{
    @Inject
    SettingsService _settingsService;

    @Inject
    public FolioOpenController() {}

    /**
     * Cached "AutoOpenFolioAfterDownload" setting.
     */
    private Boolean _autoOpenConfig = null;

    /**
     * The "AutoOpenFolioAfterDownload" setting is read once and cached; a missing
     * setting counts as false.
     *
     * @param folio Folio to test
     * @return true if auto open is enabled and the folio is viewable, otherwise false.
     */
    public boolean canAutoOpenFolio(Folio folio)
    {
        if (_autoOpenConfig == null)
        {
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
            if (_autoOpenConfig == null)
            {
                _autoOpenConfig = false;
            }
        }
        // The Boolean is non-null here, since a missing setting was replaced with false, so
        // unboxing cannot fail.
        return _autoOpenConfig && folio.isViewable();
    }

    public void openFolio(Folio folio)
    {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity != null)
        {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            intent.putExtra("folioId", folio.getId());
            // REORDER_TO_FRONT brings an existing FolioActivity forward instead of stacking a new
            // one; the new intent reaches it through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    public void openFolio(File assetDir)
    {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity != null)
        {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // Here the extra is a file URI under "folio_dir", instead of the folio id under
            // "folioId" that the other overload sends.
            intent.putExtra("folio_dir", Uri.fromFile(assetDir));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
