/*
 * Builds one state of a multi-state overlay: it creates content for each child overlay that has
 * bounds in the given orientation and lays the children out at those bounds times the current
 * scaling factor. Its lifecycle delegate passes every lifecycle event on to all children. A shared
 * listener recomputes the state's readiness whenever a child's readiness changes. The parallel
 * lists also let the state register its bindable children with the binding service and unregister
 * them.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import ch.lorleto.cr7_01.analytics.overlays.ITrackableOverlay;
import ch.lorleto.cr7_01.analytics.overlays.OverlayTracker;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.IScalableContent;
import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.overlays.binding.IBindableOverlayView;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.utils.UiUtils;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a multi-state overlay: a view group of the state's child overlays in this
 * orientation. Child bounds are relative to the multi-state overlay's top left corner. The state
 * passes its lifecycle on to the children and is ready to display while all of them are.
 */
class StateView extends ViewGroup implements IContent, IScalableContent {
	private final Article _article;
	private final MultiStateOverlay.State _state;
	/**
	 * _childOverlays, _children and _childBounds are parallel lists: index i in each describes the
	 * same child. Only the constructor adds to them, and it adds to all three together.
	 */
	private final List<Overlay> _childOverlays = new ArrayList<Overlay>();
	private final List<IContent> _children = new ArrayList<IContent>();
	private final List<Rect> _childBounds = new ArrayList<Rect>();
	private final ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * Multiplies the child bounds in onMeasure and onLayout.
	 */
	private float _scalingFactor = DEFAULT_SCALING_FACTOR;

	/**
	 * One listener is shared by all children. Any child's change recomputes readiness across all
	 * of them.
	 */
	private final IContentLifecycle.OnReadyToDisplayListener _childReadyListener = new IContentLifecycle.OnReadyToDisplayListener() {
		@Override
		public void onReadyToDisplay(IContent entity, boolean readyToDisplay) {
			updateReadyToDisplay();
		}
	};

	StateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayFactory overlayFactory,
			FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker ownerOverlayTracker) {
		super(context);
		_article = article;
		_state = state;
		// Each override calls super first, then forwards the event to every child. Near, far and
		// in-view events then recompute readiness from the children.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY) {
			@Override
			public void onFar(LoadSubPriority subPriority) {
				super.onFar(subPriority);
				for (IContent child : _children) {
					child.getLifecycleDelegate().onFar(subPriority);
				}
				updateReadyToDisplay();
			}

			@Override
			public void onNear(LoadSubPriority subPriority) {
				super.onNear(subPriority);
				for (IContent child : _children) {
					child.getLifecycleDelegate().onNear(subPriority);
				}
				updateReadyToDisplay();
			}

			@Override
			public void onInView() {
				super.onInView();
				for (IContent child : _children) {
					child.getLifecycleDelegate().onInView();
				}
				updateReadyToDisplay();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				for (IContent child : _children) {
					child.getLifecycleDelegate().onExitFar();
				}
				// Exiting far marks the state not ready whatever the children report.
				setReadyToDisplay(false);
			}

			@Override
			public void onFocus() {
				super.onFocus();
				for (IContent child : _children) {
					child.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				for (IContent child : _children) {
					child.getLifecycleDelegate().onUnfocus();
				}
			}
		};

		// Only the children of the given orientation become views. The other orientation's list is
		// ignored.
		List<Overlay> children = orientation == Orientation.LANDSCAPE ? state.landscapeChildren : state.portraitChildren;
		for (Overlay child : children) {
			Rect bounds = folioViewUtils.getCurrentOverlayBounds(child, orientation);
			// A child without bounds in this orientation gets no content at all. A child whose
			// content comes back null is skipped as well.
			IContent content = bounds != null ? overlayFactory.contentForOverlay(article, child, dataStore, orientation, context) : null;
			if (content != null) {
				// Nests the child's overlay tracker under the tracker of the owning multi-state
				// overlay.
				if (content.getView() instanceof ITrackableOverlay) {
					((ITrackableOverlay) content.getView()).getTracker().setParent(ownerOverlayTracker);
				}
				content.getLifecycleDelegate().setOnReadyToDisplayListener(_childReadyListener);
				_childOverlays.add(child);
				_children.add(content);
				_childBounds.add(bounds);
				addView(content.getView());
			}
		}
	}

	private void updateReadyToDisplay() {
		// While OUTSIDE, child callbacks leave the state's readiness unchanged.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.OUTSIDE) {
			return;
		}
		// With no children the state counts as ready.
		boolean ready = true;
		for (IContent child : _children) {
			ready = ready && child.getLifecycleDelegate().isReadyToDisplay();
		}
		_lifecycleDelegate.setReadyToDisplay(ready);
	}

	/**
	 * The state id.
	 */
	public String getName() {
		return _state.id;
	}

	public void postInitialize() {
		for (IContent child : _children) {
			if (child instanceof IOverlayView) {
				((IOverlayView) child).postInitialize();
			}
		}
	}

	public void resetToInitialState() {
		for (IContent child : _children) {
			if (child instanceof IOverlayView) {
				((IOverlayView) child).resetToInitialState();
			}
		}
	}

	public void registerChildrenForBinding(OverlayBindingActionService service) {
		// Index i pairs the child view with its Overlay model for the binding service.
		for (int i = 0; i < _children.size(); i++) {
			if (_children.get(i).getView() instanceof IBindableOverlayView) {
				service.registerOverlay(_article, _childOverlays.get(i), _children.get(i).getView());
			}
		}
	}

	public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		for (int i = 0; i < _children.size(); i++) {
			if (_children.get(i).getView() instanceof IBindableOverlayView) {
				service.unregisterOverlay(_article, _childOverlays.get(i));
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean changed = false;
		for (IContent child : _children) {
			// The call comes before ||, so every child gets the layer type even after one has
			// reported a change.
			changed = child.setLayerType(layerType) || changed;
		}
		return changed;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean force) {
		// A non-positive factor keeps the previous scale, but the children are still told.
		if (currentScalingFactor > 0) {
			_scalingFactor = currentScalingFactor;
		}
		for (IContent child : _children) {
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setScalingFactor(anchorScalingFactor, currentScalingFactor, UiUtils.getRelativeViewportRect(child.getView(), viewport), force);
			}
		}
		// Measured sizes and positions depend on _scalingFactor, so layout must run again.
		requestLayout();
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean force) {
		for (IContent child : _children) {
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setViewportWhenScaled(UiUtils.getRelativeViewportRect(child.getView(), viewport), force);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by the parent. Each child gets an exact size, for example
		// 200x100 bounds at factor 1.5 measure as 300x150.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		for (int i = 0; i < _children.size(); i++) {
			Rect bounds = _childBounds.get(i);
			_children.get(i).getView().measure(MeasureSpec.makeMeasureSpec(Math.round(bounds.width() * _scalingFactor), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.round(bounds.height() * _scalingFactor), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < _children.size(); i++) {
			Rect bounds = _childBounds.get(i);
			// Positions are relative to this view. For example, bounds (10,20,210,120) at factor
			// 2.0 are laid out at (20,40,420,240).
			_children.get(i).getView().layout(Math.round(bounds.left * _scalingFactor), Math.round(bounds.top * _scalingFactor),
					Math.round(bounds.right * _scalingFactor), Math.round(bounds.bottom * _scalingFactor));
		}
	}
}
