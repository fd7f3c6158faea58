package ch.lorleto.cr7_01.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheEntry;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheManager;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheReadTask;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheWriteTask;
import ch.lorleto.cr7_01.utils.UiUtils;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Shows a RefCountedBitmap produced by an AbstractRenderer. The lifecycle delegate decides when to
 * load and unload. PDF views whose viewport is not scalable also read from and write to the
 * persistent cache.
 */
public abstract class AbstractBitmapView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

	public enum ThreadPreference {
		// Synchronous render on the calling (main) thread
		MAIN,
		// Async load on background thread
		BACKGROUND
	}

	// Injected dependency
	@Inject
	PersistentCacheManager _persistentCacheManager;

	// Injected dependency
	@Inject
	ThreadUtils _threadUtils;

	private Rect _currentViewport = new Rect();
	private ListenableFuture<RefCountedBitmap> _future = null;

	/**
	 * Delay in milliseconds for non-forced load posts. For example, several viewport changes
	 * within 500 ms lead to a single load.
	 */
	private static final int MIN_SLEEP_BETWEEN_POSTBITMAP = 500;

	private boolean _needsToPostDrawableOnAttach = false;
	protected RefCountedBitmap _postedBitmap = null;
	protected RefCountedBitmap _canvasBitmap = null;

	protected float _scalingFactor = 1;
	protected float _anchorScalingFactor = 1;
	protected boolean _isBitmapRendered = false;
	protected Rect _canvasBitmapRect = new Rect();

	/**
	 * Starts true so the first non-forced post is scheduled. It is set false when a load is posted
	 * and back to true when that load finishes, so at most one delayed load is pending at a time.
	 */
	protected final AtomicBoolean _loadRunnableCompleted = new AtomicBoolean(true);
	protected final Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				loadContent(ThreadPreference.BACKGROUND);
			} finally {
				_loadRunnableCompleted.set(true);
			}
		}
	};

	protected final Runnable _cancelAndResetRunnable = new Runnable() {
		@Override
		public void run() {
			cancelAndReset();
		}
	};

	protected final AbstractRenderer _renderer;
	protected final LoadPriority.ContentType _contentType;
	/**
	 * True only for a PdfAssetRenderer whose viewport is not scalable. Only such views use the
	 * persistent cache.
	 */
	private final boolean _isPdfForegroundView; //initialized in constructor and not modified
	protected final ContentLifecycleDelegate _lifecycleDelegate;

	// Caching members
	protected Asset _asset = null;
	private PersistentCacheEntry _persistentCacheEntry = null;
	private ListenableFuture<RefCountedBitmap> _readFromPersistentCacheFuture = null;
	private PersistentCacheReadTask _readFromPersistentCacheTask = null;
	private PersistentCacheWriteTask _writeToPersistentCacheTask = null;

	public AbstractBitmapView(Context context, AbstractRenderer renderer, final LoadPriority.ContentType contentType) {
		super(context);

		// Inject dependencies
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		// Set the required renderer. An AbstractRenderer must always be set.
		if (renderer == null) {
			throw new IllegalArgumentException("Renderer is null");
		}

		_renderer = renderer;

		_contentType = contentType;

		// we cache every PDF View, except the PDF Document View (not scalable)
		if ((_renderer instanceof PdfAssetRenderer) && !_renderer.isViewportScalable()) {
			_isPdfForegroundView = true;
		} else {
			_isPdfForegroundView = false;
		}

		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType) {

			@Override
			public void onNear(LoadSubPriority subPriority) {
				super.onNear(subPriority);
				// The priority is set before loading because renderAsync throws
				// IllegalStateException if no LoadPriority was ever set.
				_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, subPriority));
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onInView() {
				super.onInView();
				_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW,
						LoadSubPriority.HIGHEST));
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onFar(LoadSubPriority subPriority) {
				super.onFar(subPriority);
				switch (contentType) {
				case OVERLAY_BACKGROUND: //FALLTRHOUGH
				case TILE_BACKGROUND:
					// Tiles and background overlays are NOT unloaded on first go outside.
					_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, subPriority));
					loadContent(ThreadPreference.BACKGROUND);
					break;

				// Other content types are unloaded right away
				default:
					_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.OUTSIDE,
							LoadSubPriority.LOWEST));
					// Releases both bitmaps and cancels all pending work before the renderer
					// unloads.
					unloadInternal();
					break;
				}
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				_renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.OUTSIDE,
						LoadSubPriority.LOWEST));
				unloadInternal();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public ContentLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	// PLEASE MAKE SURE THIS ONLY GETS CALLED FOR TILE_BACKGROUND / OVERLAY_BACKGROUND
	@Override
	public void onImmediateScreenEnter() {
		switch (_contentType) {
		// Tiles and background overlays are rendered synchronously.
		case OVERLAY_BACKGROUND: //FALLTRHOUGH
		case TILE_BACKGROUND:
			// The render runs synchronously on the calling thread, so the content is drawn as it
			// enters the screen.
			_renderer.setLoadPriority(new LoadPriority(_contentType, IContentLifecycle.LifecycleState.IN_VIEW, LoadSubPriority.HIGHEST));
			loadContent(ThreadPreference.MAIN);
			break;

		// Other content types are ignored (we should never get here per above comment)
		default:
			break;
		}
	}

	// PLEASE MAKE SURE THIS ONLY GETS CALLED FOR TILE_BACKGROUND / OVERLAY_BACKGROUND
	@Override
	public void onImmediateScreenExit() {
	}

	/**
	 * Schedules a background load of the content on the UI thread.
	 * 
	 * @param forcePosting
	 *            If <code>true</code> any pending load is cancelled and the load is posted immediately, if
	 *            <code>false</code>, posting is delayed and skipped while a previous load is still pending
	 */
	private void postLoadContent(boolean forcePosting) {
		if (forcePosting) {
			// Remove any prior being-posted obsolete tasks
			_isBitmapRendered = false;
			// Drops the pending load and cancels the in-flight render, so the next loadContent is
			// not stopped by the _future != null check.
			removeCallbacks(_loadRunnable);
			_loadRunnableCompleted.set(false);

			if (_future != null) {
				_future.cancel(true);
				_future = null;
			}

			_threadUtils.runOnUiThread(_loadRunnable);
		} else if (_loadRunnableCompleted.getAndSet(false)) {
			_isBitmapRendered = false;
			_threadUtils.runOnUiThread(_loadRunnable, MIN_SLEEP_BETWEEN_POSTBITMAP);
		}
	}

	/*
	 * Synchronized so that only one loading state is rendered at a given time.
	 */
	private synchronized void loadContent(ThreadPreference threadPreference) {
		if (_isBitmapRendered) {
			return;
		}

		// Scalable content needs no extra render while the scale equals the anchor scale.
		if (_renderer.isViewportScalable() && (_scalingFactor == _anchorScalingFactor)) {
			return;
		}

		if (threadPreference == ThreadPreference.MAIN) {
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.loadContent render()", SystemClock.uptimeMillis(),
					hashCode());

			// Cancels the pending async render so its result does not replace this synchronous
			// one.
			if (_future != null) {
				_future.cancel(true);
			}

			try {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass()
						.getSimpleName(), this.hashCode(), this._contentType, this._asset.uri);
				postBitmap(_renderer.render());
			} catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
				cancelAndReset();
			} catch (ExecutionException e) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
				cancelAndReset();
			}
		} else { // BACKGROUND
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.loadContent renderAsync()", SystemClock.uptimeMillis(),
					hashCode());

			// Only one async render runs at a time. postBitmap or cancelAndReset clears _future.
			if (_future != null) {
				// A render is already in progress
				return;
			} else if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.OUTSIDE) {
				// View is not near/inview/far so don't even bother rendering
				return;
			}

			// load bitmap from cache if asset is in library
			if (readFromPersistentCacheAsync()) {
				// The cache read's callback either posts the bitmap or, on failure, forces a fresh
				// render.
				return;
			}

			_future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {

				@Override
				public void onFailure(Throwable t) {
					// A cancelled future means this view was already reset, so the failure is
					// ignored.
					if (_future.isCancelled()) {
						return;
					}

					synchronized (AbstractBitmapView.this) {
						// Both branches reset on the UI thread, because cancelAndReset touches the
						// view background.
						if (t.getCause() instanceof CancellationException) {
							_threadUtils.runOnUiThread(_cancelAndResetRunnable);
						} else {
							DpsLog.e(DpsLogCategory.FOLIO_VIEW, t,
									"Unexpected exception thrown while asynchronously rendering bitmap.");
							_threadUtils.runOnUiThread(_cancelAndResetRunnable);
						}
					}
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					synchronized (AbstractBitmapView.this) {
						// postBitmap takes ownership of the result. The cache write only happens
						// for PDF foreground views.
						postBitmap(result);

						// write bitmap to cache if asset is not in library
						writeToPersistentCacheAsync(result);
					}
				}
			});
		}
	}

	/** {@inheritDoc} */
	@Override
	public View getView() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public boolean setLayerType(int layerType) {
		return false;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect currentViewport, boolean renderBuffer) {
		// The anchor is stored for every renderer, scalable or not, since loadContent compares
		// against it.
		_anchorScalingFactor = anchorScalingFactor;

		if (_renderer.isViewportScalable()) {
			//if scaling has changed then update scaling/viewport, if same maintain current
			if (scalingFactor <= 0) {
				throw new IllegalArgumentException("Scaling factor must be greater than 0");
			} else if (scalingFactor != _scalingFactor) {
				_scalingFactor = scalingFactor;
				_renderer.setScalingFactor(anchorScalingFactor, scalingFactor);
			}

			// Rect.equals(null) is false, so a null viewport always empties _currentViewport and
			// passes null to the renderer.
			if (!_currentViewport.equals(currentViewport)) {
				if (currentViewport != null) {
					_currentViewport.set(currentViewport);
				} else {
					_currentViewport.setEmpty();
				}
				_renderer.setViewport(currentViewport);
			}

			if (renderBuffer) {
				// Cancel any prior being-rendered obsolete tasks
				cancelAndReset();

				// Dispatch rendering only if the scale differs from the anchor scale and
				// the viewport is visible in the view bounds
				if ((scalingFactor != anchorScalingFactor) && isRelativeRectInViewBounds(currentViewport)) {
					postLoadContent(true);
				}
			}

		} else { // scaling unchanged for non scalable contents
			_scalingFactor = scalingFactor;
			// Non-scalable renderers always get the anchor as the scaling factor, so their output
			// does not follow zoom.
			_renderer.setScalingFactor(anchorScalingFactor, anchorScalingFactor);
		}
	}

	/**
	 * Sets the viewport position and size relative to the content size.
	 * 
	 * @param currentViewport
	 *            The clip rectangle relative to the size of the content (normalized viewport)
	 * @param forcePosting
	 *            If <code>false</code> the load is immediately posted to the UI thread, if <code>true</code>, posting is
	 *            delayed
	 */
	@Override
	public void setViewportWhenScaled(Rect currentViewport, boolean forcePosting) {
		// When forcePosting is false, this proceeds even if the viewport is unchanged.
		if (_renderer.isViewportScalable() && (!_currentViewport.equals(currentViewport) || !forcePosting)) {
			if (currentViewport != null) {
				_currentViewport.set(currentViewport);
			} else {
				_currentViewport.setEmpty();
			}

			// While a render is in flight, the renderer's viewport is left alone. postBitmap later
			// sees the mismatch with _currentViewport and loads again.
			if ((_future == null) || (_future.isDone())) {
				_renderer.setViewport(currentViewport);

				if (isRelativeRectInViewBounds(currentViewport)) {
					postLoadContent(!forcePosting);
				} else {
					cancelAndReset();
				}
			}
		}
	}

	/**
	 * Takes ownership of the rendered Bitmap and invalidates the view so it gets drawn.
	 * 
	 * @param bitmap
	 *            The rendered Bitmap to display.
	 */
	private synchronized void postBitmap(RefCountedBitmap bitmap) {
		DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.postBitmap", SystemClock.uptimeMillis(), hashCode());

		// Clearing _future allows the next background load to start.
		_isBitmapRendered = true;
		_future = null;

		// The same instance posted again is not released, since it is still displayed. It is only
		// marked ready.
		if (_postedBitmap == bitmap) {
			_lifecycleDelegate.setReadyToDisplay(true);
		} else if (bitmap != null) {
			// release the previously posted Bitmap
			if (_postedBitmap != null) {
				_postedBitmap.release();
				_postedBitmap = null;
			}

			// retain this Bitmap to prevent it to be released while
			// we use it
			_postedBitmap = bitmap;

			// getHandler() is null while the view is detached, so invalidation waits for
			// onAttachedToWindow.
			if (getHandler() != null) {
				UiUtils.postInvalidateWithCompatibility(this);
			} else {
				_needsToPostDrawableOnAttach = true;
			}

			// don't post current viewport if it is null or empty
			boolean viewportIsValid = _renderer.getViewport() != null && !_renderer.getViewport().isEmpty();
			boolean currentViewportIsValid = _currentViewport != null && !_currentViewport.isEmpty();
			// The renderer's viewport is stale, so a delayed re-render is scheduled.
			// Ready-to-display stays unset until the viewports match.
			if (viewportIsValid && currentViewportIsValid && !_renderer.getViewport().equals(_currentViewport)) {
				if (_renderer.isViewportScalable()) {
					_renderer.setViewport(_currentViewport);

					postLoadContent(false);
				}
			} else {
				_lifecycleDelegate.setReadyToDisplay(true);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (_needsToPostDrawableOnAttach) {
			_needsToPostDrawableOnAttach = false;
			UiUtils.postInvalidateWithCompatibility(this);
		}
	}

	/**
	 * Checks if the current viewport is visible on the current canvas.
	 * 
	 * @param viewportNormalized
	 *            The current viewport rectangle, relative to the size of the content
	 * @return <code>true</code> if the current viewport is visible on the current canvas, <code>false</code> otherwise
	 */
	protected boolean isRelativeRectInViewBounds(Rect viewportNormalized) {
		// Tests overlap with (0, 0, width, height). For example, in a 100x100 view, (-10, -10, 5,
		// 5) gives true, and a rect whose left is 100 gives false.
		return (viewportNormalized != null) && (viewportNormalized.right > 0) && (viewportNormalized.bottom > 0)
				&& (viewportNormalized.left < getWidth()) && (viewportNormalized.top < getHeight());
	}

	/**
	 * Releases both bitmaps, cancels the render and the cache read, and leaves any cache write
	 * running. Off the UI thread, callers post _cancelAndResetRunnable instead.
	 */
	private synchronized void cancelAndReset() {
		// Fully reset and enter non-loaded state

		_isBitmapRendered = false;
		_lifecycleDelegate.setReadyToDisplay(false);

		if (_future != null) {
			_future.cancel(true);
			_future = null;
		}

		_renderer.cancel();

		if (_postedBitmap != null) {
			_postedBitmap.release();
			_postedBitmap = null;
		}

		if (_canvasBitmap != null) {
			_canvasBitmap.release();
			_canvasBitmap = null;
		}

		if (_readFromPersistentCacheFuture != null) {
			_readFromPersistentCacheFuture.cancel(true);
			_readFromPersistentCacheFuture = null;
		}

		if (_readFromPersistentCacheTask != null) {
			_readFromPersistentCacheTask.cancel();
			_readFromPersistentCacheTask = null;
		}

		setBackgroundColor(Color.TRANSPARENT);
	}

	private synchronized void unloadInternal() {
		cancelAndReset();
		// The renderer is unloaded only after its task has been cancelled.
		_renderer.unload();
	}

	/**
	 * Reads bitmap selectively from cache if asset resides in library.
	 * 
	 * @return <code>true</code> if an asynchronous cache read was started, <code>false</code> otherwise
	 */
	synchronized private boolean readFromPersistentCacheAsync() {
		if (!_isPdfForegroundView) {
			return false;
		}

		// The entry is created lazily. The cast requires _asset to be a PdfAsset. A null entry
		// means the asset is not cached.
		if (_persistentCacheEntry == null) {
			_persistentCacheEntry = _persistentCacheManager.createPersistentCacheEntry((PdfAsset) _asset, _contentType);
		}

		// assets with null persistent cache entries are not in a library and shouldn't be cached
		if ((_persistentCacheEntry != null) && _persistentCacheEntry.getCached()) {
			_readFromPersistentCacheTask = _persistentCacheManager.createReadTask(_persistentCacheEntry);

			DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "%d %d AbstractBitmapView.loadFromPersistentCache createReadTask %s",
					SystemClock.uptimeMillis(), hashCode(), _asset.uri.getPath());

			_readFromPersistentCacheFuture = _readFromPersistentCacheTask.readAsync(new FutureCallback<RefCountedBitmap>() {

				@Override
				public void onFailure(Throwable t) {
					// A cancelled read means this view was already reset, so the failure is ignored.
					if ((t instanceof CancellationException) || (t.getCause() instanceof CancellationException)) {
						return;
					}
					synchronized (AbstractBitmapView.this) {
						// Loading the file from cache failed, render the content instead
						_persistentCacheEntry.setCached(false);
						DpsLog.v(DpsLogCategory.PERSISTENTCACHE,
								"%d %d AbstractBitmapView.loadFromPersistentCache readAsync failed", SystemClock.uptimeMillis(),
								hashCode());
						postLoadContent(true);
					}
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					synchronized (AbstractBitmapView.this) {
						postBitmap(result);
						DpsLog.v(DpsLogCategory.PERSISTENTCACHE,
								"%d %d AbstractBitmapView.loadFromPersistentCache readAsync succeeded", SystemClock.uptimeMillis(),
								hashCode());
					}
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Writes bitmap selectively to cache if asset resides in library and bitmap has not yet been written.
	 * 
	 * @param bitmap
	 *            The rendered Bitmap to write
	 * @return <code>true</code> if this view uses the persistent cache, <code>false</code> otherwise
	 */
	synchronized private boolean writeToPersistentCacheAsync(RefCountedBitmap bitmap) {
		if (!_isPdfForegroundView) {
			return false; //we never write to cache
		}

		// write the asset only if it is not yet stored in persistent cache.
		if ((_persistentCacheEntry != null) && !_persistentCacheEntry.getCached()) {
			_writeToPersistentCacheTask = _persistentCacheManager.createWriteTask(bitmap, _persistentCacheEntry);

			DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "%d %d AbstractBitmapView.writeToPersistentCache createWriteTask",
					SystemClock.uptimeMillis(), hashCode());

			_writeToPersistentCacheTask.writeAsync(new FutureCallback<Long>() {

				@Override
				public void onFailure(Throwable t) {
					synchronized (AbstractBitmapView.this) {
						DpsLog.v(DpsLogCategory.PERSISTENTCACHE,
								"%d %d AbstractBitmapView.writeToPersistentCache writeAsync failed", SystemClock.uptimeMillis(),
								hashCode());
					}
				}

				@Override
				public void onSuccess(Long result) {
					synchronized (AbstractBitmapView.this) {
						_persistentCacheEntry.setCached(true);
						DpsLog.v(DpsLogCategory.PERSISTENTCACHE,
								"%d %d AbstractBitmapView.writeToPersistentCache writeAsync succeeded", SystemClock.uptimeMillis(),
								hashCode());
					}
				}
			});
		}

		// Returns true for every PDF foreground view, even when no write was started.
		return true;
	}
}
