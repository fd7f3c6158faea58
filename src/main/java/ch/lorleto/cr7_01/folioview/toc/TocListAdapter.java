package ch.lorleto.cr7_01.folioview.toc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.collection.SignalingList;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that controls the addition/deletion of article items into a Toc view.
 */
public class TocListAdapter extends BaseAdapter {

  /**
   * The source list. Its signals drive rebuilding the filtered list.
   */
  private final SignalingList<Article> _articles;
  /**
   * All adapter positions index this list, not _articles.
   */
  private final List<Article> _filteredArticles = new ArrayList<Article>();
  private final Activity _activity;

  /**
   * One handler is shared by the add, remove and reorder signals. It ignores the payload and
   * rebuilds the whole filtered list.
   */
  private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
    @Override
    public void onDispatch(List<Article> articles) {
      // may be dispatched off the UI thread; must be re-invoked on the UI thread.
      _activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The list is rebuilt and notified together on the UI thread, so the list view never
          // reads changed data without being told.
          updateFilteredArticles();
          notifyDataSetChanged();
        }
      });
    }
  };

  /**
   * The activity is required because change handling posts through runOnUiThread.
   */
  public TocListAdapter(Activity activity, SignalingList<Article> articles) {
    super();

    if (activity == null) {
      throw new IllegalArgumentException("Expected a non-null context.");
    }

    if (articles == null) {
      throw new IllegalArgumentException("Expected a non-null list of articles.");
    }

    _articles = articles;
    _activity = activity;

    // set this adapter to listen for changes to the provided list of data.
    _articles.getAddSignal().add(_articleListChangeHandler);
    _articles.getRemoveSignal().add(_articleListChangeHandler);
    _articles.getReorderSignal().add(_articleListChangeHandler);

    // The initial fill makes the count correct before any signal fires.
    updateFilteredArticles();
  }

  @Override
  public int getCount() {
    return _filteredArticles.size();
  }

  @Override
  public Object getItem(int position) {
    // Valid positions are 0 to size-1. With an empty list, every position throws.
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested item that doesn't exist!");
    }

    return _filteredArticles.get(position);
  }

  @Override
  public long getItemId(int position) {
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested id for item that doesn't exist!");
    }

    // The id is the position itself, so ids shift when articles are added, removed or reordered.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TocListItemView view;

    // A recycled row is reused as is. Only TocListItemView rows come from this adapter.
    if (convertView != null) {
      view = (TocListItemView)convertView;
    } else {
      LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = (TocListItemView)inflater.inflate(R.layout.view_toc_list_item, parent, false);
    }

    view.setArticle(_filteredArticles.get(position));
    return view;
  }

  private void updateFilteredArticles() {
    // remove all existing data from the filtered article list.
    _filteredArticles.clear();

    // step over each article in the model and add filtered items here for display.
    for (Article article : _articles) {
      // Articles flagged hideFromToc never get a row.
      if (!article.hideFromToc()) {
        _filteredArticles.add(article);
      }
    }
  }

}
