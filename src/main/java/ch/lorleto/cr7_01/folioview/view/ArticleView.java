package ch.lorleto.cr7_01.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One article's frame in the folio scroll view. It holds either the ArticleInfoView placeholder or
 * the article's own ScrollView2D.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
