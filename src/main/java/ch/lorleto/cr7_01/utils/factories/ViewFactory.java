package ch.lorleto.cr7_01.utils.factories;

import android.content.Context;

import ch.lorleto.cr7_01.folioview.view.ArticleView;
import ch.lorleto.cr7_01.folioview.view.FolioView;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the folio viewer's container views, so controllers never call their constructors.
 */
@Singleton
public class ViewFactory {

    @Inject
    public ViewFactory() {
    }

    public FolioView createFolioView(Context context) {
        return new FolioView(context);
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public ScrollView2D createScrollView(Context context) {
        // ScrollView2D only has the inflation constructor; code-built views have no attributes.
        return new ScrollView2D(context, null);
    }
}
