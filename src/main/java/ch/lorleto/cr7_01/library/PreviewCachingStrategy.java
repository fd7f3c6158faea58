package ch.lorleto.cr7_01.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps two windows of grid rows around the viewport, a small one cached in memory and a wide one
 * on disk, and passes the folios of those rows to the preview provider.
 */
public class PreviewCachingStrategy extends DataSetObserver implements
        AbsListView.OnScrollListener, View.OnLayoutChangeListener
{
    private final CoverGridView _view;
    private final FolioPreviewProvider _previewProvider;

    /**
     * -1 means no window has been computed yet, so the next update recomputes both windows.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    /**
     * The number of rows to cache in the memory on each direction outside of
     * the currently visible viewport.
     */
    final static int NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION = 8;

    /**
     * The number of rows to cache on disk in each direction outside of the
     * currently visible viewport.
     */
    final static int NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION = 500;

    /**
     * The number of rows by which the current scroll position has to differ
     * from the last recorded value before a disk cache update is triggered.
     */
    final static int DISK_UPDATE_THRESHOLD = 250;

    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider)
    {
        _previewProvider = previewProvider;
        _previewProvider
                .setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);

        _view = view;
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
        // Scroll callbacks with an empty grid or no visible items leave the windows unchanged.
        if (visibleItemCount <= 0 || totalItemCount <= 0)
        {
            return;
        }

        // The memory window follows every change of the first visible row. For example, with first
        // 3, 4 visible and 10 in total, it spans rows max(0, -5) = 0 to min(9, 14) = 9.
        if (_lastMemoryUpdatePosition != firstVisibleItem)
        {
            int loadBeginIndex = firstVisibleItem
                    - NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION;
            loadBeginIndex = Math.max(0, loadBeginIndex);
            int loadEndIndex = firstVisibleItem + visibleItemCount - 1
                    + NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION;
            loadEndIndex = Math.max(0, Math.min(totalItemCount - 1, loadEndIndex));

            List rows = new ArrayList(
                    loadEndIndex - loadBeginIndex + 1);

            for (int i = loadBeginIndex; i <= loadEndIndex; i++)
            {
                // Each grid item is a row that holds a list of folios. The rows are flattened into
                // one list of folios.
                List row = (List) _view.getItemAtPosition(i);

                // skip positions that have no row
                if (row != null)
                {
                    rows.addAll(row);
                }
            }
            _previewProvider.setFoliosToCacheInMemory(rows);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                    "In-memory cache adjusted to window: (%d, %d)",
                    loadBeginIndex, loadEndIndex);
            _lastMemoryUpdatePosition = firstVisibleItem;
        }

        // The disk window is only moved once the first visible row has shifted 250 or more rows
        // since the last update. From 100, moving to 349 keeps it; moving to 350 recomputes it.
        if (_lastDiskUpdatePosition == -1
                || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= DISK_UPDATE_THRESHOLD)
        {
            int loadBeginIndex = firstVisibleItem
                    - NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION;
            loadBeginIndex = Math.max(0, loadBeginIndex);
            int loadEndIndex = firstVisibleItem + visibleItemCount - 1
                    + NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION;
            loadEndIndex = Math.max(0, Math.min(totalItemCount - 1, loadEndIndex));

            List rows = new ArrayList(loadEndIndex
                    - loadBeginIndex + 1);

            for (int i = loadBeginIndex; i <= loadEndIndex; i++)
            {
                List row = (List) _view.getItemAtPosition(i);

                // skip positions that have no row
                if (row != null)
                {
                    rows.addAll(row);
                }
            }

            _previewProvider.setFoliosToCacheOnDisk(rows);
            
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                    "On-disk cache adjusted to window: (%d, %d)",
                    loadBeginIndex, loadEndIndex);
            _lastDiskUpdatePosition = firstVisibleItem;
        }
    }

    private void invalidateCurrentCachingWindow()
    {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onChanged()
    {
        // The adapter data changed, so both windows are recomputed on the next update.
        invalidateCurrentCachingWindow();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // The visible count spans the first to the last visible position inclusive. It is zero
        // when no row is visible, and then nothing is updated.
        int numVisibleItems = _view.getLastVisiblePosition()
                - _view.getFirstVisiblePosition() + 1;

        if (numVisibleItems > 0)
        {
            // A layout change resets both positions, so both windows are recomputed even if the
            // first visible row is unchanged.
            invalidateCurrentCachingWindow();

            updateCachingWindows(_view.getFirstVisiblePosition(),
                    numVisibleItems, _view.getAdapter().getCount());
        }
    }
}
