/*
 * Shows one folio as a library cover and keeps it current while the folio and its operations
 * change. setFolio switches the shown folio: it drops the handlers and preview of the previous
 * one, then subscribes to the new folio's changed signal, asks the preview provider for a portrait
 * preview and calls refresh. Folio changes and operation progress or removal may be signalled from
 * any thread, so every handler goes through postRefresh, which reruns refresh on the main looper.
 * refresh decides the state text, the action button's string id, the archive button and the
 * progress bar from the folio and its current operation, and moves the operation handlers to that
 * operation. onFinishInflate must have run before setFolio, because the child views are looked up
 * there.
 */
package ch.lorleto.cr7_01.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.library.operation.DownloadProgress;
import ch.lorleto.cr7_01.library.operation.FolioArchive;
import ch.lorleto.cr7_01.library.operation.FolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioPurchase;
import ch.lorleto.cr7_01.library.operation.FolioUpdate;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.library.preview.PreviewLoadPriority;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.adobe.widget.ProgressBar;

import java.util.List;

import javax.inject.Inject;

/**
 * One cover of the library: the folio's portrait preview, its title, its state and the action its
 * state allows (open, buy, download or update, plus archive once it has content), with the
 * progress of the operation running on it. Tapping the preview opens a viewable folio.
 */
public class CoverView extends LinearLayout implements View.OnClickListener
{
    /**
     * One handler on the main looper, shared by every cover; postRefresh uses it to move signal
     * callbacks onto the UI thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    @Inject
    FolioPreviewProvider _previewProvider;

    @Inject
    FolioOpenController _folioOpenController;

    @Inject
    SettingsService _settingsService;

    private ImageView _previewView;
    private CoverTextView _titleView;
    private CoverTextView _stateView;
    private ProgressBar _progressBar;
    private Button _actionButton;
    private Button _archiveButton;

    /**
     * requestPreview calls generate() on it for every preview request, so it must be set before
     * setFolio is given a folio.
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    /**
     * Stays 0 until setCoverWidth is called, and a width of 0 gives the preview a height of 0 in
     * onMeasure.
     */
    private int _coverWidth = 0;
    private Folio _folio;
    /**
     * The operation whose progress and removed signals this cover listens to; watchOperation
     * compares by identity, so watching the same operation again adds no second handler.
     */
    private Operation<?> _operation;
    /**
     * The cover holds one reference to this bitmap and gives it back through release() when
     * setPreview replaces it.
     */
    private RefCountedBitmap _preview;
    /** String id of the action button's action, 0 for none. */
    private int _action = 0;

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The children are looked up once here, and setFolio, refresh, setPreview and onMeasure
        // all use these fields afterwards.
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _stateView = (CoverTextView) findViewById(R.id.cover_state);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
        _actionButton = (Button) findViewById(R.id.cover_action);
        _archiveButton = (Button) findViewById(R.id.cover_archive);
        // All three clickable views share onClick, which tells them apart by identity.
        _previewView.setOnClickListener(this);
        _actionButton.setOnClickListener(this);
        _archiveButton.setOnClickListener(this);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
    {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * The preview fills this width; its height follows the preview's aspect ratio (3:4 until the
     * preview is there).
     */
    public void setCoverWidth(int width)
    {
        _coverWidth = width;
    }

    /**
     * @param folio the folio to show, or null to show nothing.
     */
    public void setFolio(Folio folio)
    {
        // Setting the same folio again returns early, so handlers are not added twice and the
        // preview is not reloaded; null always goes on, so setFolio(null) still clears the
        // operation and preview.
        if (folio != null && folio == _folio)
        {
            return;
        }
        // Unhooked first so the previous folio no longer dispatches changes to this cover.
        if (_folio != null)
        {
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        // Both calls run before _folio changes; a preview that arrives later for the previous
        // folio no longer matches _folio and is released by _previewListener.
        watchOperation(null);
        setPreview(null);
        _folio = folio;
        // INVISIBLE rather than GONE, so an empty cover still takes up its place in the layout.
        setVisibility(folio == null ? View.INVISIBLE : View.VISIBLE);
        if (folio != null)
        {
            folio.getChangedSignal().add(_folioChangedHandler);
            // The provider may return a bitmap at once or null; a later load comes back through
            // _previewListener, which checks the folio again.
            requestPreview();
            refresh();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With a width of 300 and no preview, the height is 300 * 4 / 3 = 400; with a 600x900
        // bitmap, it is 300 * 900 / 600 = 450. The multiplication comes first, so integer division
        // loses little.
        Bitmap bitmap = _preview == null ? null : _preview.getBitmap();
        _previewView.getLayoutParams().height = bitmap == null
                ? _coverWidth * 4 / 3
                : _coverWidth * bitmap.getHeight() / bitmap.getWidth();
        // The height is written into the layout params before super.onMeasure, so the children are
        // measured with it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View view)
    {
        // Read once into a local, so every branch below acts on the same folio.
        Folio folio = _folio;
        if (folio == null)
        {
            return;
        }
        // The archive button does not depend on _action. For the preview, the open test is whether
        // the folio is viewable now; for the action button, it is the action chosen by the last
        // refresh.
        if (view == _archiveButton)
        {
            folio.archive();
        }
        else if (view == _previewView ? folio.isViewable() : _action == R.string.cover_open)
        {
            _folioOpenController.openFolio(folio);
        }
        else if (view == _actionButton && _action == R.string.cover_buy)
        {
            // Buying needs the cover's context to be a PurchasingActivity; any other context fails
            // on this cast.
            folio.purchase((PurchasingActivity) getContext());
        }
        else if (view == _actionButton && _action == R.string.cover_download)
        {
            folio.download();
        }
        else if (view == _actionButton && _action == R.string.cover_update)
        {
            folio.update();
        }
    }

    private void requestPreview()
    {
        // Whatever the provider returns right away, null included, replaces the current preview.
        setPreview(_previewProvider.getPreview(_folio, Orientation.PORTRAIT, _loadPriorityGenerator.generate(), _previewListener));
    }

    private void setPreview(RefCountedBitmap preview)
    {
        // The ImageView is switched to the new drawable before the old bitmap is released, so it
        // never draws a released bitmap. requestLayout is needed because onMeasure derives the
        // height from the preview's aspect ratio.
        RefCountedBitmap old = _preview;
        _preview = preview;
        _previewView.setImageDrawable(preview == null ? null : new BitmapDrawable(getResources(), preview.getBitmap()));
        if (old != null)
        {
            old.release();
        }
        requestLayout();
    }

    /**
     * Shows the folio's title, state, action and progress as they are now.
     */
    private void refresh()
    {
        Folio folio = _folio;
        // Each refresh also moves the operation handlers to whatever operation now runs, or drops
        // them when none does.
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        watchOperation(operation);

        boolean hasContent = folio.isInstalled() || folio.isViewable();
        boolean canUpdate = folio.isInstalled() && folio.canUpdate();
        _titleView.setText(SettingsService.TITLE_FOLIO_NUMBER.equals(_settingsService.getString(SettingsService.TITLE_DISPLAY_PROPERTY))
                ? folio.getFolioNumber() : folio.getMagazineTitle());

        // A state of 0 shows an empty state line.
        int state = 0;
        if (operation != null)
        {
            // While an operation runs, the only action offered is Open, and only if the folio is
            // viewable; for example, an update running on an installed, viewable folio shows the
            // "updating" state and an Open button.
            state = operation instanceof FolioPurchase ? R.string.cover_purchasing
                    : operation instanceof FolioArchive ? R.string.cover_archiving
                    : operation instanceof FolioUpdate ? R.string.cover_updating
                    : operation instanceof FolioDownload ? R.string.cover_downloading : 0;
            _action = folio.isViewable() ? R.string.cover_open : 0;
        }
        else
        {
            if (hasContent)
            {
                // Without content, the state line stays empty.
                state = canUpdate ? R.string.cover_update_available : R.string.cover_installed;
            }
            // First match wins: update, then open, then buy, then download. An installed folio
            // with an update shows "update available" and an Update button even if it is viewable.
            _action = canUpdate ? R.string.cover_update
                    : folio.isViewable() ? R.string.cover_open
                    : folio.canPurchase() ? R.string.cover_buy
                    : folio.canDownload() ? R.string.cover_download : 0;
        }
        _stateView.setText(state == 0 ? "" : getResources().getString(state));
        // Busy covers and covers with an update are highlighted.
        if (operation != null || canUpdate)
        {
            _stateView.setHighlightColor();
        }
        else
        {
            _stateView.setDarkColor();
        }

        _actionButton.setVisibility(_action == 0 ? View.INVISIBLE : View.VISIBLE);
        if (_action != 0)
        {
            // The price is passed as a format argument, and Android's getString ignores it for
            // strings without a placeholder.
            _actionButton.setText(getResources().getString(_action, folio.getPrice()));
        }
        // GONE takes the archive button out of the layout, unlike the action button, which keeps
        // its place.
        _archiveButton.setVisibility(operation == null && hasContent ? View.VISIBLE : View.GONE);

        _progressBar.setVisibility(operation == null ? View.INVISIBLE : View.VISIBLE);
        Object progress = operation == null ? null : operation.getProgress();
        // A determinate bar needs a known total; for example, 2,500,000 of 10,000,000 bytes shows
        // 25. Any other progress, or a total of 0, gives an indeterminate bar.
        if (progress instanceof DownloadProgress && ((DownloadProgress) progress).getTotalBytes() > 0)
        {
            DownloadProgress downloadProgress = (DownloadProgress) progress;
            _progressBar.setIndeterminate(false);
            _progressBar.setProgress((int) (downloadProgress.getBytesDownloaded() * 100 / downloadProgress.getTotalBytes()));
        }
        else
        {
            _progressBar.setIndeterminate(true);
        }
    }

    /**
     * Follows the progress of the folio's current operation and its removal at the end.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void watchOperation(Operation<?> operation)
    {
        // The same operation, or null twice, keeps the handlers as they are.
        if (operation == _operation)
        {
            return;
        }
        // The handler is removed from both signals of the old operation, matching the two adds
        // below.
        if (_operation != null)
        {
            ((Operation) _operation).getProgressSignal().remove(_operationHandler);
            ((Operation) _operation).getRemovedSignal().remove(_operationHandler);
        }
        _operation = operation;
        if (operation != null)
        {
            ((Operation) operation).getProgressSignal().add(_operationHandler);
            ((Operation) operation).getRemovedSignal().add(_operationHandler);
        }
    }

    /**
     * Signals come from any thread; the cover is updated on the UI thread, if it still shows the
     * same folio.
     */
    private void postRefresh(final Folio folio, final boolean previewChanged)
    {
        // Posted rather than run directly, because the signals may fire on a background thread.
        UI_HANDLER.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A post queued before setFolio switched folios finds a different _folio and does
                // nothing.
                if (folio == _folio)
                {
                    if (previewChanged)
                    {
                        requestPreview();
                    }
                    refresh();
                }
            }
        });
    }

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            boolean previewChanged = false;
            for (PropertyChange<Folio> change : changes)
            {
                // The preview is requested again only when the portrait preview version is among
                // the changed properties; other changes only refresh the texts.
                previewChanged |= Folio.PORTRAIT_PREVIEW_VERSION.equals(change.getPropertyName());
            }
            // The folio is taken from the first change, so the list must not be empty.
            postRefresh(changes.get(0).getChangedObject(), previewChanged);
        }
    };

    @SuppressWarnings("rawtypes")
    private final Signal.Handler _operationHandler = new Signal.Handler()
    {
        @Override
        public void onDispatch(Object operation)
        {
            // Operation signals carry no folio, so the folio shown when the signal fires is used;
            // if setFolio switches folios before the post runs, the check in postRefresh drops it.
            postRefresh(_folio, false);
        }
    };

    private final FolioPreviewProvider.PreviewListener _previewListener = new FolioPreviewProvider.PreviewListener()
    {
        @Override
        public void onPreviewLoaded(Folio folio, RefCountedBitmap preview)
        {
            // A preview for a folio this cover no longer shows is released at once, since nothing
            // else here keeps its reference.
            if (folio == _folio)
            {
                setPreview(preview);
            }
            else
            {
                preview.release();
            }
        }
    };
}
