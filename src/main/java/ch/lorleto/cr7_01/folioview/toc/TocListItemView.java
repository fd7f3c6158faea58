package ch.lorleto.cr7_01.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

/**
 * An article view for presenting articles in a ToC view.
 */
public class TocListItemView extends LinearLayout {

  /**
   * Filled in the constructor through the application graph.
   */
  @Inject
  BitmapFactory _bitmapFactory;

  private Article _article = null;

  /**
   * The list of changes is ignored, and every change resyncs the whole view.
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> data) {
      // view updates must occur on the UI thread.
      post(new UpdateRunnable(TocListItemView.this));
    }
  };

  /**
   * This is the inflation constructor. The context's application context must be a
   * MainApplication, or the cast throws.
   */
  public TocListItemView(Context context, AttributeSet atts) {
    super(context, atts);

    // inject dependencies.
    MainApplication application = (MainApplication)context.getApplicationContext();
    application.getApplicationGraph().inject(this);
  }

  /**
   * Assigns the specified article to this view for display.
   * @param article A non-null article to use as the displays source of data.
   */
  public void setArticle( Article article) {
    // A null article throws, so _article stays null only until the first assignment.
    if (article == null) {
      throw new IllegalArgumentException("Expected non-null article!");
    }

    // Detaching from the previous article matters when the row is recycled. Otherwise the old
    // article would keep posting updates to this view.
    if (_article != null) {
      // stop listening to the previous article.
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }

    // store the new article.
    _article = article;
    // The view subscribes before syncing, so changes dispatched after this point trigger a resync.
    _article.getChangedSignal().add(_propertyChangedHandler);

    // invoke a method to sync the view with the article.
    syncWithArticle();
  }

  /**
   * Returns the article associated with this view.
   * @return the article, or null if none has been assigned.
   */
  public Article getArticle() {
    return _article;
  }

  /**
   * With no article, the image is cleared and both texts are empty.
   */
  private void syncWithArticle() {

    Bitmap thumbnailBitmap = null;
    String kicker = "";
    String title = "";

    if (_article != null) {
      Uri tocThumbnail = _article.getTocThumbnail();
      if (tocThumbnail != null) {
        // The thumbnail is decoded on every sync. If decoding returns null, the image is cleared.
        RefCountedBitmap refBitmap = _bitmapFactory.decodeFile(tocThumbnail.getPath());
        if (refBitmap != null) {
          thumbnailBitmap = refBitmap.getBitmap();
        }
      }

      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    ImageView thumbnailImage = (ImageView)findViewById(R.id.toc_article_thumbnail);
    // A null bitmap clears any image left from a previously shown article.
    thumbnailImage.setImageBitmap(thumbnailBitmap);

    TextView kickerText = (TextView)findViewById(R.id.toc_article_kicker_text);
    kickerText.setText(kicker);
    // The content description mirrors the visible text for accessibility.
    kickerText.setContentDescription(kicker);

    TextView titleText = (TextView)findViewById(R.id.toc_article_title_text);
    titleText.setText(title);
    titleText.setContentDescription(title);
  }

  // holds the view only weakly so that a pending update does not keep it alive.
  static class UpdateRunnable implements Runnable {
    /**
     * Held weakly so a pending update does not keep a detached view alive.
     */
    final WeakReference<TocListItemView> _view;

    public UpdateRunnable(TocListItemView view) {
      _view = new WeakReference<TocListItemView>(view);
    }

    @Override
    public void run() {
      // If the view has already been collected, the update does nothing.
      TocListItemView view = _view.get();
      if (view != null) {
        view.syncWithArticle();
      }
    }
  }

}
