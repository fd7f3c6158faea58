package ch.lorleto.cr7_01.folioview.view;

import android.content.Context;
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

import javax.inject.Inject;

/**
 * Placeholder for an article whose manifest is not parsed yet: its kicker, title and (while near
 * the focus article) its TOC thumbnail. Root of R.layout.view_article_info.
 */
public class ArticleInfoView extends LinearLayout {

    /**
     * Articles at most this far from the focus article show their thumbnail.
     */
    private static final int THUMBNAIL_DISTANCE = 1;

    @Inject
    BitmapFactory _bitmapFactory;

    private Article _article = null;
    private RefCountedBitmap _thumbnail = null;

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    public void setArticle(Article article) {
        _article = article;
        ((TextView) findViewById(R.id.article_info_kicker)).setText(article.getKicker());
        ((TextView) findViewById(R.id.article_info_title)).setText(article.getTitle());
    }

    /**
     * Loads the thumbnail when the article comes near the focus article and drops it when it moves
     * away.
     */
    public void setDistanceFromFocusArticle(int distance) {
        if (distance <= THUMBNAIL_DISTANCE) {
            Uri thumbnail = _article != null ? _article.getTocThumbnail() : null;
            if (_thumbnail == null && thumbnail != null) {
                _thumbnail = _bitmapFactory.decodeFile(thumbnail.getPath());
                if (_thumbnail != null) {
                    ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(_thumbnail.getBitmap());
                }
            }
        } else {
            releaseThumbnail();
        }
    }

    /**
     * Releases the thumbnail before the view is dropped.
     */
    public void removeContent() {
        releaseThumbnail();
        _article = null;
    }

    private void releaseThumbnail() {
        if (_thumbnail != null) {
            ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(null);
            _thumbnail.release();
            _thumbnail = null;
        }
    }
}
