package ch.lorleto.cr7_01.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the scrollers that drive ScrollView2D's flings and snaps.
 */
@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {
    }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
