package ch.lorleto.cr7_01.folioview.controller;

import android.app.Activity;
import android.content.Context;

import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The factory class for all ViewControllers.
 * 
 * Dependencies that this factory receives by DI are handed on manually
 * to the ViewControllers it creates.
 */
@Singleton
public class ViewControllerFactory
{
    /**
     * Filled by field injection after construction, so this stays null inside the constructor.
     * Only createBackStackManager reads it.
     */
    @Inject
    FolioViewUtils _folioViewUtils;
    
    @Inject
    SignalFactory _signalFactory;

    
    /**
     * Empty on purpose: the inject adapter calls this and then sets both fields. A factory built
     * with plain new keeps them null.
     */
    @Inject
    public ViewControllerFactory()
    {
    }

    /**
     * Creates an ArticleViewController with the needed dependencies
     * @param article the article to be displayed by this controller
     * @param index the article's index in the folio
     * @param context UI context
     */
    public ArticleViewController createArticleController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale)
    {
        // Built with new, so none of this factory's injected dependencies reach the controller.
        return new ArticleViewController(article, index, context, distanceFromFocusArticle, visibleToUser, scale);
    }
    
    /**
     * Creates an ArticleContentViewController with the needed dependencies
     * @param article the article to be displayed by this controller
     * @param descriptor the descriptor of the ArticleContent this controller
     * should display
     * @param context UI context
     */
    public ArticleContentViewController createArticleContentController(Article article, ArticleDescriptor descriptor, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale)
    {
        return new ArticleContentViewController(article, descriptor, context, distanceFromFocusArticle, visibleToUser, scale);
    }
    
    /**
     * Creates an ArticleContentViewController with the needed dependencies. The View only has
     * an Article, no ArticleDescriptor.
     * @param article the article to be displayed by this controller
     * @param context UI context
     */
    public ArticleContentViewController createArticleContentController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale)
    {
        // The descriptor is always null here, so the controller must cope without one.
        return new ArticleContentViewController(article, null, context, distanceFromFocusArticle, visibleToUser, scale);
    }
    
    /**
     * Creates a FolioViewController with the needed dependencies
     */
    public FolioViewController createFolioController(Folio folio, Context context)
    {
        return new FolioViewController(folio, context);
    }
    
    /**
     * Creates a FolioBackStackManager with the needed dependencies
     */
    public FolioBackStackManager createBackStackManager(Folio folio)
    {
        // The only method that hands on the injected fields. With a factory not built through
        // injection, both arrive as null.
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }
    
    /**
     * Creates a HudViewController with the needed dependencies
     */
    public HudViewController createHudViewController(Activity activity, Folio folio)
    {
        HudViewController hudController = new HudViewController(activity);
        // Bound to the folio before returning, so callers never see an uninitialised HUD
        // controller.
        hudController.initWithFolio(folio);
        return hudController;
    }
}
