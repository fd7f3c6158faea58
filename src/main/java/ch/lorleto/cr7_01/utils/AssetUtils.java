package ch.lorleto.cr7_01.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Questions about the app's bundled assets.
 */
public class AssetUtils {

    private static final String BANNER_PAGE = "banner/index.html";

    private final Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    /**
     * True when the entitlement banner page is bundled in the assets.
     */
    public boolean evaluateBannerAvailability() {
        try {
            InputStream stream = _context.getAssets().open(BANNER_PAGE);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
