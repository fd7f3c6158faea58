package ch.lorleto.cr7_01.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.UrlDestination;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens links and intents in other apps.
 */
@Singleton
public class ExternalIntentHandler {

    private final Context _context;
    private final TrackerService _trackerService;

    @Inject
    public ExternalIntentHandler(Context context, TrackerService trackerService) {
        _context = context;
        _trackerService = trackerService;
    }

    /**
     * Opens the uri in the device's browser (or the app that handles it) and tracks the click.
     *
     * @return false when no installed activity can open it
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayId, OverlayType overlayType) {
        boolean handled = handleIntent(new Intent(Intent.ACTION_VIEW, uri));
        if (handled) {
            _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, overlayId, overlayType);
        }
        return handled;
    }

    /**
     * Starts the intent from the current activity, or as a new task when there is none.
     *
     * @return false when no installed activity resolves it
     */
    public boolean handleIntent(Intent intent) {
        if (intent.resolveActivity(_context.getPackageManager()) == null) {
            DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activity for %s", intent);
            return false;
        }
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
        }
        return true;
    }
}
