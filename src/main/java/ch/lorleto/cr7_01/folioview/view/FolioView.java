package ch.lorleto.cr7_01.folioview.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * The root view of an open folio: it holds the folio's ScrollView2D, centred, and reports its size
 * so the controller can lay the folio out. It handles no touches itself.
 */
public class FolioView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
