/*
 * One list row of covers: the constructor inflates one CoverView per column and adds it as a
 * child, and the measure and layout passes split the row width evenly among them. Measuring fixes
 * each cover's width, lets its height be natural, and makes the row as tall as the tallest cover
 * plus one vertical spacing. Layout places covers left to right with their bottoms aligned one
 * spacing above the row's bottom edge.
 */
package ch.lorleto.cr7_01.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * View that contains covers. The covers are aligned bottom left to each other and to
 * the container.
 */
public class CoverGroup extends ViewGroup {

    private int _numColumns;
    private int _coverWidth = 0;
    private List<CoverView> _coverViews;
    private Dimension _coverDimension = new Dimension(0, 0);
    private final int _horizontalSpacing;
    private final int _verticalSpacing;
    private final int _paddingLeft;
    private final int _paddingRight;
    private FolioPreviewProvider _previewProvider;

    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
        super(context);
        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;

        // Side padding equals the horizontal spacing, so the outer margins match the gaps between
        // covers.
        _paddingLeft = _horizontalSpacing;
        _paddingRight = _horizontalSpacing;

        for (int i = 0; i < numColumns; i++) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CoverView coverView = (CoverView) inflater.inflate(R.layout.view_cover, null);
            coverView.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(coverView);
            addView(coverView);
        }
    }

    public CoverView getCoverView(int columnIndex) {
        return _coverViews.get(columnIndex);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentHorizontalPosition = _paddingLeft;
        for (int i = 0; i < _numColumns; i++) {
            CoverView coverView = getCoverView(i);
            coverView.layout(
                    currentHorizontalPosition,
                    getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing,
                    coverView.getMeasuredWidth() + currentHorizontalPosition,
                    getMeasuredHeight() - _verticalSpacing
            );
            // Advances by the computed cover width rather than each child's measured width, so the
            // columns stay on a fixed grid.
            currentHorizontalPosition += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maximumHeight = 0;

        // For example, 1000 px wide, 3 columns and 20 px spacing give (1000 - 20*2 - 20 - 20) / 3
        // = 920 / 3 = 306 px per cover after integer division.
        _coverWidth = (parentWidth - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;

        // The preview provider is told the cover width whenever it differs from _coverDimension's
        // width.
        if (_coverDimension.width != _coverWidth)
        {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        for (int i = 0; i < _numColumns; i++) {
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // Forces the child's measure to run again after setCoverWidth instead of reusing a
            // cached result for the same spec.
            coverView.forceLayout();
            // Width is fixed to the column width; an unspecified height lets each cover report its
            // natural height.
            coverView.measure(
                    MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            int coverHeight = coverView.getMeasuredHeight();
            if (coverView.getMeasuredHeight() > maximumHeight) {
                maximumHeight = coverHeight;
            }
        }
        // The tallest cover plus one spacing; onLayout leaves that spacing as the gap under the
        // covers.
        setMeasuredDimension(parentWidth, maximumHeight + _verticalSpacing);
    }
}
