/*
 * List view that shows folio covers as rows supplied by a CoverAdapter, picking 1 to 4 columns
 * from its measured width in dp. Construction injects services, reads the spacing attributes and
 * the banner settings, and adds header views. These are an entitlement banner, when the assets
 * provide one and the content-viewer setting is off, followed by a spacer one vertical spacing
 * tall. While attached, the view listens to the library model and shows or hides the banner when
 * the sign-in state changes, according to the auto-hide setting.
 */
package ch.lorleto.cr7_01.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.AssetUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * A ListView for rows of covers, with an optional entitlement banner header.
 */
public class CoverGridView extends ListView
{
    private CoverAdapter _adapter;
    private float _dpiMultiplier;

    @Inject
    SettingsService _settingsService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    AssetUtils _assetUtils;

    private EntitlementBannerView _entitlementBanner;

    // Custom attributes.
    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;
    private Boolean _bannerAutoHide;
    private AttributeSet _attrs;
    private Context _context;
    private boolean _bannerAvailable = false;

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        // Ratio of the screen's horizontal dpi to the 160-dpi baseline, used to turn measured
        // pixels into dp: xdpi 320 gives 2.0, so a width of 800 px counts as 400 dp.
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;

    }

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private void processAttributes()
    {
        // May be null when the setting is absent; canShowEntitlementBanner treats null as not
        // auto-hiding.
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

        TypedArray styledAttrs = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

        _horizontalSpacing = styledAttrs.getDimensionPixelOffset(0, 0);
        _verticalSpacing = styledAttrs.getDimensionPixelOffset(1, 0);

        addHeaders();

        styledAttrs.recycle();
    }

    /*
    Only a CoverAdapter is accepted; any other adapter is ignored.
     */
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // This tightly binds this ListView implementation to the CoverAdapter.
        if (adapter instanceof CoverAdapter)
        {
            ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            // Spacing is pushed into the adapter before the list asks it for rows, so the first
            // CoverGroups are already built with it.
            super.setAdapter(adapter);
            _adapter = (CoverAdapter)adapter;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _libraryModel.getChangedSignal().add(_changeHandler);
        // Sign-in changes made while detached were not seen, so bring the banner up to date.
        if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {
            // The two states differ, so the visibility is flipped. When no banner is configured,
            // both checks are false and _entitlementBanner is never touched.
            _entitlementBanner.setVisibility(isShowingEntitlementBanner() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        _libraryModel.getChangedSignal().remove(_changeHandler);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float widthDp = getMeasuredWidth() / _dpiMultiplier;

        // Pick the number of columns that fits the current width.
        if (_adapter != null)
        {
            // Thresholds in dp: under 300 gives one column, under 512 two, under 1024 three,
            // otherwise four, so 400 dp gives 2. Repeated values are ignored by setNumColumns.
            if (widthDp < 300)
            {
                _adapter.setNumColumns(1);
            }
            else if (widthDp < 512)
            {
                _adapter.setNumColumns(2);
            }
            else if (widthDp < 1024)
            {
                _adapter.setNumColumns(3);
            }
            else
            {
                _adapter.setNumColumns(4);
            }
        }
    }

    private void addHeaders()
    {
        addEntitlementBanner();
        View headerView = new View(getContext());
        // Spacer one vertical spacing high, matching the gap CoverGroup leaves under each row.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(headerView);
    }

    private void addEntitlementBanner()
    {
        if (entitlementBannerConfigured())
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View wrapper = inflater.inflate(R.layout.view_entitlement_banner, null);
            _entitlementBanner = (EntitlementBannerView) wrapper.findViewById(R.id.entitlement_banner);
            // The banner starts hidden and is shown only if currently allowed, so the header
            // exists even while auto-hide keeps it gone and can be revealed later.
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(wrapper);
            if (canShowEntitlementBanner()) {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canShowEntitlementBanner()
    {
        // Visible when configured and either signed out or auto-hide is not enabled (null or
        // false); signed in with auto-hide true hides it.
        return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
    }

    private boolean entitlementBannerConfigured() {
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner() {
        // The configured check comes first, so _entitlementBanner, which is null when no banner
        // was added, is never dereferenced in that case.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> argument) {
            for (PropertyChange<LibraryModel> change : argument) {
                if (change.getPropertyName().equals("isSignedIn")) {
                    if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {
                        // The visibility change is posted to the view's thread and toggles from
                        // whatever is showing when the runnable runs.
                        CoverGridView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                if (CoverGridView.this.isShowingEntitlementBanner()) {
                                    _entitlementBanner.setVisibility(View.GONE);
                                } else {
                                    _entitlementBanner.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
}
