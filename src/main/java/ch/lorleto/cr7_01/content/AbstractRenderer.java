package ch.lorleto.cr7_01.content;

import android.graphics.Rect;

import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.ScalingBehavior;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Renderer for content to a Bitmap, used by
 * {@link ch.lorleto.cr7_01.content.AbstractBitmapView AbstractBitmapView}.
 */
public abstract class AbstractRenderer {

	/**
	 * Stays null until setLoadPriority is called. renderAsync requires it.
	 */
	private LoadPriority _loadPriority = null;

	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

	/**
	 * Default constructor for an AbstractRenderer class.
	 * 
	 * @param taskScheduler
	 *            The task scheduler to use for prioritized async renders
	 */
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}

	/**
	 * Render the content to a Bitmap and returns the Bitmap
	 * 
	 * @return Rendered bitmap
	 * @throws InterruptedException
	 *             Thrown to reflect that the method has been interrupted.
	 * @throws ExecutionException
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException;

	/**
	 * Render the content asynchronously.<br>
	 * Render must have a LoadPriority set and will render at an appropriate time (can change through life of render() call)
	 * depending on corresponding LoadPriority.
	 * 
	 * @param callback
	 *            Rendered bitmap is sent back via callback
	 * @return Future<Bitmap> Future<Bitmap> from ListenableFuture. Can be accessed by sub-classes if need to cancel rendering
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
		if (_loadPriority == null) {
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}

		ListenableFutureTask<RefCountedBitmap> task;

		// When a task is already in flight, it is returned as is and the callback passed in is not
		// attached to it.
		if (_renderTask != null) {
			// We already have a task for this render, reuse it
			task = _renderTask;
		} else { // Start render on background thread
			task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {

				/** {@inheritDoc} */
				@Override
				public RefCountedBitmap call() throws Exception {
					return render();
				}
			});

			// Internal callback so the finished task is cleared
			Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {

				@Override
				public void onFailure(Throwable t) {
					clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					clearRenderTask();
				}
			}, MoreExecutors.directExecutor());

			// Add continuation only if one is passed in
			if (callback != null) {
				Futures.addCallback(task, callback, MoreExecutors.directExecutor());
			}

			// Schedule background render
			_taskScheduler.schedule(task, _loadPriority);
			// Kept so setLoadPriority can reschedule it and cancel can interrupt it.
			_renderTask = task;
		}

		return task;
	}

	/**
	 * Set load priority of the AbstractRenderer, so asset load priorities as defined in ContentTypes can be followed<br>
	 * LoadPriority levels can be defined by ContentType in lower levels in the content hierarchy
	 * 
	 * @param loadPriority
	 *            Load priority of the AbstractRenderer with respect to other AbstractRenderers in the content hierarchy
	 */
	public synchronized void setLoadPriority(LoadPriority loadPriority) {
		// This is a reference comparison, so a new but equal LoadPriority still hands the
		// in-flight task to the scheduler again.
		if (loadPriority != _loadPriority) {
			// Reschedule
			if (_renderTask != null) {
				_taskScheduler.schedule(_renderTask, loadPriority);
			}
			_loadPriority = loadPriority;
		}
	}

	public synchronized void cancel() {
		if (_renderTask != null) {
			// Interrupts a running render. Clearing the task makes the next renderAsync start a
			// new one.
			_renderTask.cancel(true);
		}

		_renderTask = null;
	}

	// ################################
	// Additional methods for scalable contents
	// ################################

	// If true, the rendered content is dependent upon viewport/scalingFactor
	// If false, the rendered Bitmap can be used as is
	public boolean isViewportScalable() {
		// Defaults to false. The scaling and viewport hooks below do nothing unless a subclass
		// overrides them.
		return false;
	}

	public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
	}

	public void setViewport(Rect viewport) {
	}

	public Rect getViewport() {
		// AbstractBitmapView treats a null or empty viewport as invalid and then does not compare
		// viewports.
		return null;
	}

	/**
	 * Sets the declared size of the content for the renderer.
	 */
	public void setContentDeclaredSize(Dimension declaredSize) {
	}

	// Forgets the finished render task.
	private synchronized void clearRenderTask() {
		_renderTask = null;
	}

	/**
	 * Sets the scaling behavior of the content for the renderer.
	 */
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
	}

	/**
	 * Hook for subclasses to do some cleanup when they are not needed anymore
	 */
	public void unload() {
		// No-op to avoid multiple overrides when not needed
	}
}
