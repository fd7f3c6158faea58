/*
 * Feeds a list view with rows of folio covers: each list item is one row of up to _numColumns
 * folios, so row r holds folios r*n through r*n+n-1. The adapter listens to the library view
 * model's change signal and swaps in the model's displayable folios on the UI thread. It notifies
 * the list only when the new list differs from the current one. CoverGridView sets the spacing
 * before attaching the adapter and changes the column count from its measure pass. getView then
 * fills a reused or new CoverGroup and blanks any slots past the end of the list.
 */
package ch.lorleto.cr7_01.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.lorleto.cr7_01.library.model.LibraryViewModel;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.library.preview.PreviewLoadPriority;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.signal.Signal;

import java.util.List;

/**
 * Groups folios into rows of covers, one CoverGroup per row.
 * The folio list is refreshed whenever the library view model changes.
 */
public class CoverAdapter extends BaseAdapter {
    private final Activity _activity;
    private List<Folio> _folioList = null;
    private final Signal.Handler<Void> _changeHandler;
    private int _numColumns = 1;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private int _verticalSpacing;
    private int _horizontalSpacing;
    FolioPreviewProvider _previewProvider;

    public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folios) {
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folios;
        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void argument) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        libraryViewModel.getChangedSignal().add(_changeHandler);
        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public void setNumColumns(int numColumns) {
        // Zero or negative counts are ignored, and an unchanged count skips the refresh; this
        // matters because CoverGridView calls this on every measure pass.
        if (numColumns > 0 && _numColumns != numColumns) {
            _numColumns = numColumns;
            this.notifyDataSetChanged();
        }
    }

    public void setSpacing(int horizontalSpacing, int verticalSpacing)
    {
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    @Override
    public int getCount() {
        // Rows are rounded up so a partial last row still appears: 7 folios in 3 columns gives
        // ceil(7/3.0) = 3 rows, the last holding one cover.
        return (int)(_folioList == null ? 0 : Math.ceil(((double)_folioList.size()) / _numColumns));
    }

    public int getCoverCount() {
        return _folioList == null ? 0 : _folioList.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int index) {
        // Returns one row's slice of folios: for row 2 with 3 columns and 7 folios, start is 6 and
        // end is min(9, 7) = 7, a one-element list.
        int start = _numColumns * index;
        int end = Math.min(start + _numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(start, end);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int groupIndex, View convertView, ViewGroup parent) {
        CoverGroup coverGroup;

        // A recycled row is reused only if it was built with the current column count, so after a
        // column change every row is rebuilt with new cover views.
        if (convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns() == _numColumns) {
            coverGroup = (CoverGroup)convertView;
        }
        else {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }

        for (int columnIndex = 0; columnIndex < _numColumns; columnIndex++) {
            // Position in the flat folio list; columns past the last folio get a null folio so a
            // reused row does not keep showing earlier covers.
            int folioIndex = groupIndex * _numColumns + columnIndex;
            CoverView coverView = coverGroup.getCoverView(columnIndex);


            if (folioIndex < _folioList.size()) {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioIndex));
            }
            else {
                coverView.setFolio(null);
            }
        }
        return coverGroup;
    }

    private void setFolioList(final List<Folio> newFolioList) {
        // The swap and notifyDataSetChanged run on the UI thread, which is where the list reads
        // _folioList through getCount and getView.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list is ignored, and a list equal by List.equals (same folios in the same
                // order) causes no refresh.
                if (newFolioList != null && !newFolioList.equals(CoverAdapter.this._folioList)) {
                    CoverAdapter.this._folioList = newFolioList;
                    CoverAdapter.this.notifyDataSetChanged();
                }
            }
        });
    }

}
