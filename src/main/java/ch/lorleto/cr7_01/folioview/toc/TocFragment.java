/*
 * Lists the current folio's articles and, on a tap, moves navigation to the chosen article and
 * closes the host activity. onCreate injects the fragment through the application graph and reads
 * the current folio from the view model. onCreateView finishes the activity if there is no folio;
 * otherwise it fills a ListView through TocListAdapter. The click listener reads the article from
 * the tapped row, sets a start position for horizontal articles, sets the folio position and then
 * finishes the activity.
 */
package ch.lorleto.cr7_01.folioview.toc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;

import javax.inject.Inject;

/**
 * A fragment for displaying a table of contents view.
 */
public class TocFragment extends Fragment {

  public static final String FOLIO_BUNDLE_KEY = "folio";

  private Folio _folio;

  @Inject
  FolioViewModel _viewModel;

  @Inject
  NavigationController _navController;

  @Inject
  FolioViewUtils _folioViewUtils;

  /**
   * Dependency injects this fragment and reads the current folio from the view model.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MainApplication application = (MainApplication)getActivity().getApplication();
    // Injection has to come before the next line, which reads the injected view model.
    application.getApplicationGraph().inject(this);

    _folio = _viewModel.getCurrentFolio();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without a folio there is nothing to list, so the activity is closed and no view is made.
    if (_folio == null) {
      getActivity().finish();
      return null;
    }

    View view = inflater.inflate(R.layout.view_toc, container, false);
    ListView listView = (ListView)view.findViewById(R.id.toc_listview);
    // The adapter leaves out articles hidden from the ToC and updates when the folio's article
    // list changes.
    listView.setAdapter(new TocListAdapter(getActivity(), _folio.getArticles()));
    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The cast holds because the adapter's rows are inflated as TocListItemView.
            TocListItemView listItemView = (TocListItemView)view;
            Article article = listItemView.getArticle();
            
            LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
            // Only horizontal articles have their article position set to the first boundary
            // before the folio position moves.
            if (layoutType == LayoutType.HORIZONTAL) {
              _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.FIRST);
            }
          
            _navController.setFolioPosition(article);

            // close this ToC.
            getActivity().finish();
          }
        });

    // add the fragment name to the content description list for accessibility purposes.
    view.setContentDescription(getResources().getString(R.string.toc_label));

    return view;
  }

}
