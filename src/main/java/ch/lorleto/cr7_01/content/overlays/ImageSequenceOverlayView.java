/*
 * Plays a list of image files as a frame animation inside an Android View. Two worker threads
 * share a small ring of BitmapFactory.Options slots. A prerendering thread decodes upcoming frames
 * into the ring, reusing earlier bitmaps through inBitmap. A drawing thread paces frames to the
 * configured rate, swaps the next decoded bitmap into _currBitmap and posts an invalidate so
 * onDraw paints it, then waits for that paint before swapping again. The threads coordinate
 * through the shared alive-bitmap counter and several lock objects. The lifecycle delegate and tap
 * gestures start, stop and reset playback, and loop counting decides when the drawing thread ends,
 * which in turn stops the prerenderer.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.ImageSequenceOverlay;
import ch.lorleto.cr7_01.folioview.gesture.HasOnDoubleTapListener;
import ch.lorleto.cr7_01.folioview.gesture.HasOnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class ImageSequenceOverlayView extends View implements IContent, HasOnGestureListener, HasOnDoubleTapListener {

  @Inject
  SignalFactory _signalFactory;

  @Inject
  BackgroundExecutor _executor;

  private final ImageSequenceOverlay _overlay;

  /**
   * Number of decode slots in the ring; the constructor lowers it to the frame count when there
   * are fewer frames, for example 2 frames give 2 slots.
   */
  private int _bufferSize = 3;
  /**
   * Bitmap currently shown by onDraw; it is swapped by the drawing thread and recycled by
   * resetToInitialState, so readers lock on it and check isRecycled.
   */
  Bitmap _currBitmap = null;
  private final Object _prerenderLock = new Object();
  private final Object _drawLock = new Object();
  private final Object _sleepLock = new Object();
  private final Object _setImageBitmapLock = new Object();
  /**
   * True while no drawn frame is pending for the UI; it starts true so the drawing thread's first
   * swap does not wait for onDraw.
   */
  private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true);
  private int _currentBufferIndex = -1;
  /**
   * Decoded frames waiting in the ring and not yet swapped in; the prerenderer increments it, the
   * drawing thread decrements it, and stopping resets it to zero.
   */
  private final AtomicInteger _numberOfAliveBitmaps = new AtomicInteger(0);

  private final ContentLifecycleDelegate _lifecycleDelegate;

  private int _maxBitmapSize;
  private BitmapFactory.Options[] _bitmapBuffer;
  /**
   * Ring slot the prerenderer decodes into next; it advances only after a successful decode.
   */
  private int _availableBufferIndex;

  private int _inSampleSize;
  /**
   * Frame index last decoded; -1 before any frame, so the first decode loads frame 0.
   */
  int _currentRenderIndex = -1;
  private long _previousDrawTimeStamp = 0;
  private long _timeDiffFromLastFrame = 0;
  private int _timeBetweenEachDraw = 0;
  private Rect _viewRect = new Rect(0, 0, 0, 0);

  /**
   * Frame index last drawn, -1 before playback; initLoop and the loop count compare against it.
   */
  private int _currentDrawIndex = -1;
  private final OnGestureListener.SimpleOnGestureListener _gestureListener;

  ImageSequencePrerenderingThread _prerenderingThread;
  ImageSequenceDrawingThread _drawingThread;

  String[] _sequencePaths;
  /**
   * Frame index whose drawing counts as one finished loop.
   */
  private int _loopEndIndex;
  /**
   * Loops still to play; the drawing thread ends when this reaches zero.
   */
  private int _remainingLoopCount;

  private Orientation _orientation;

  /**
   * Set when auto start happens before the view has a Handler, so that onAttachedToWindow starts
   * drawing instead.
   */
  final AtomicBoolean _drawOnAttach = new AtomicBoolean(false);

  public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation) {
    super(context);
    ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
    if (overlay == null) {
      throw new IllegalArgumentException("Overlay is null");
    }
    _overlay = overlay;
    _orientation = orientation;

    if(_overlay.contentDescriptionForAutomation != null) {
      this.setContentDescription(_overlay.contentDescriptionForAutomation);
    }

    // The delegate takes _executor, so the graph injection at the top of the constructor must
    // happen before this point.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _executor) {

      @Override
      public void onNear(LoadSubPriority priority) {
        super.onNear(priority);
        // Entering the near state stops both threads and frees every decoded frame, and the
        // overlay reports that it is not ready to display.
        unloadBitmapBuffers();
        _lifecycleDelegate.setReadyToDisplay(false);
      }

      @Override
      public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.OVERLAYS, "[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], framePerSecond [%s], autoPlayStopAtLast [%s], loopCount [%s]",
            _overlay.id, _currentDrawIndex, _sequencePaths == null ? 0 : _sequencePaths.length, _overlay.reverseImageOrder, _overlay.framesPerSecond, _overlay.autoPlayStopAtLast, _overlay.loopCount);
        _lifecycleDelegate.setReadyToDisplay(true);
        if (_overlay.autoStart) {
          // With auto start, decoding begins ahead of time; the drawing thread itself is started
          // from onAutoStart.
          startPrerenderingThread();
        }
      }

      @Override
      public void onFar(LoadSubPriority priority) {
        super.onFar(priority);
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        // Leaving far range, like losing focus below, resets playback to the first frame and frees
        // all bitmaps.
        resetToInitialState();
      }

      @Override
      public void onAutoStart() {
        initLoop();
        // No Handler yet means the view is not attached, so the start is deferred to
        // onAttachedToWindow through _drawOnAttach.
        if (getHandler() != null) {
          startDrawingThread();
        } else {
          _drawOnAttach.set(true);
        }
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        resetToInitialState();
      }
    };
    _maxBitmapSize = getMaxBitmapSize();
    setPadding(0, 0, 0, 0);

    List<Asset> assets = null;
    // Only the assets for the current orientation are used; if that list is absent, _sequencePaths
    // and _bitmapBuffer stay null.
    if (_orientation == Orientation.LANDSCAPE && _overlay.landscapeAssets != null) {
      assets = _overlay.landscapeAssets;
    } else if (_orientation == Orientation.PORTRAIT && _overlay.portraitAssets != null) {
      assets = _overlay.portraitAssets;
    }

    if (assets != null) {
      _sequencePaths = new String[assets.size()];

      // Reversing here lets the threads always play indices upward: index i maps to asset n-1-i,
      // so with 4 assets index 0 gets asset 3.
      if (_overlay.reverseImageOrder) {
        for (int i = 0; i < _sequencePaths.length; i++) {
          _sequencePaths[i] = assets.get(_sequencePaths.length - 1 - i).uri.getPath();
        }
      } else {
        for (int i = 0; i < _sequencePaths.length; i++) {
          _sequencePaths[i] = assets.get(i).uri.getPath();
        }
      }

      if (_bufferSize > assets.size()) {
        _bufferSize = assets.size();
      }

      _bitmapBuffer = new BitmapFactory.Options[_bufferSize];
      _availableBufferIndex = 0;
      // Frame interval in milliseconds, for example 24 fps gives (int)41.67 = 41.
      _timeBetweenEachDraw = (int)(1000.0f / _overlay.framesPerSecond);
      // The sample size comes from the first asset's declared size and is applied to every frame.
      _inSampleSize = getMinimumInSampleSize(assets.get(0).size, _maxBitmapSize);
    }

    _gestureListener = initializeGestureDetector();
  }

  /**
   * Producer thread that decodes frames ahead of the drawing thread into the ring.
   */
  class ImageSequencePrerenderingThread extends Thread {

    private final AtomicBoolean isDone = new AtomicBoolean(false);

    @Override
    public void run() {

      DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence _prerenderingThread started", _overlay.id);
      while (!isDone.get()) {

        // At most _bufferSize - 1 decoded frames wait at once, or one with a single slot. The other slot holds the bitmap
        // just swapped out of _currBitmap, which becomes the next decode target. With 3 slots, 2
        // frames are ready ahead.
        if (_numberOfAliveBitmaps.get() < Math.max(1, _bufferSize - 1)) {
          // Wraps around so decoding cycles through the sequence; the drawing thread decides when
          // playback ends.
          _currentRenderIndex = (_currentRenderIndex + 1) % _sequencePaths.length;
          synchronized (_bitmapBuffer) {
            // Decoding happens under the ring lock, so unloadBitmapBuffers and
            // stopPrerenderingThread cannot recycle or clear a slot mid-decode.
            _bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex], _sequencePaths[_currentRenderIndex]);
            // An exit requested during the decode skips the count update; the stopping code, which
            // needs the same lock, recycles the slot afterwards.
            if (isDone.get()) {
              break;
            }
            // A failed decode leaves the slot null and the index unchanged, so that frame is
            // skipped and the next frame is decoded into the same slot.
            if (_bitmapBuffer[_availableBufferIndex] == null) {
              DpsLog.e(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) failed", _overlay.id, _sequencePaths[_currentRenderIndex]);
            } else {
              _numberOfAliveBitmaps.incrementAndGet();
              _availableBufferIndex = (_availableBufferIndex + 1) % _bufferSize;
            }
          }

          // Wakes the drawing thread if it is waiting for a decoded frame.
          synchronized (_drawLock) {
            _drawLock.notifyAll();
          }
        } else {
          try {
            synchronized (_prerenderLock) {
              synchronized (_drawLock) {
                // The count is checked again while holding both locks, so a frame consumed after
                // the outer check is not missed. The drawing thread is woken, then this thread
                // sleeps until a consumed frame or a stop notifies _prerenderLock.
                if (_numberOfAliveBitmaps.get() >= Math.max(1, _bufferSize - 1)) {
                  _drawLock.notifyAll();
                  _prerenderLock.wait();
                }
              }
            }
          } catch (InterruptedException e) {
            break;
          }
        }
      }
      DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay.id,
          _availableBufferIndex, _currentBufferIndex);
    }

    /**
     * Returns the slot's options with inBitmap holding the new frame, or null on failure. A new
     * slot gets the computed sample size and a mutable target. A reused slot with sample size 1
     * keeps its old bitmap in inBitmap, so BitmapFactory can decode into that memory.
     */
    private BitmapFactory.Options decodeFile(BitmapFactory.Options buffer, String filename) {
      // Reuse the buffer's options; drop its old bitmap when it was downsampled
      if (buffer == null) {
        buffer = new BitmapFactory.Options();
        buffer.inSampleSize = _inSampleSize;
        buffer.inMutable = true;
      } else {
        if (buffer.inBitmap != null && buffer.inSampleSize != 1) {
          buffer.inBitmap.recycle();
          buffer.inBitmap = null;
        }
      }

      Bitmap decodedBitmap = BitmapFactory.decodeFile(filename, buffer);

      if (decodedBitmap == null) {
        DpsLog.e(DpsLogCategory.OVERLAYS, " [P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, filename);
        // Returning null discards the options object, so the next decode into this slot starts
        // from fresh options.
        buffer = null;
      } else {
        buffer.inBitmap = decodedBitmap;
      }

      return buffer;
    }

    public void requestExit() {
      isDone.set(true);

    }
  }

  /**
   * Consumer thread that paces frames, swaps the next decoded bitmap into _currBitmap and asks the
   * UI thread to redraw.
   */
  class ImageSequenceDrawingThread extends Thread {
    private final AtomicBoolean isDone = new AtomicBoolean(false);
    /**
     * Start of this thread's schedule; frame k is due at this time plus k intervals.
     */
    private final long firstLoopTimeStamp = new Date().getTime();
    private int loopCount = 0;

    /**
     * Runs on the UI thread via post. It skips a recycled bitmap, since a reset may recycle
     * _currBitmap before this runs, and it stores the time between consecutive invalidations in
     * _timeDiffFromLastFrame.
     */
    private Runnable invalidateViewRunnable = new Runnable() {

      @Override
      public void run() {
        if (_currBitmap != null) {
          synchronized (_currBitmap) {
            if (_currBitmap.isRecycled()) {
              return;
            }
            invalidate();
            _timeDiffFromLastFrame = _previousDrawTimeStamp;
            _previousDrawTimeStamp = new Date().getTime();
            _timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
          }
        }
      }
    };

    @Override
    public void run() {

      DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread started", _overlay.id);
      while (true) {
        // Zero remaining loops ends the thread; a negative count never reaches zero by
        // decrementing, so playback continues until stopped.
        if (_remainingLoopCount != 0) {
          if (!isDone.get()) {
            // Waits until at least one decoded frame is available; a stop request also wakes it
            // through _drawLock.
            while (!isDone.get()) {
              if (_numberOfAliveBitmaps.get() != 0) {
                break;
              }

              try {
                synchronized (_prerenderLock) {
                  synchronized (_drawLock) {
                    // Rechecked under the locks so that a frame decoded after the outer check is
                    // not missed.
                    if (!isDone.get() && _numberOfAliveBitmaps.get() == 0) {
                      _prerenderLock.notifyAll();
                      _drawLock.wait();
                    }
                  }
                }
              } catch (InterruptedException e) {
                break;
              }
            }

            if (isDone.get()) {
              break;
            }

            // Frames follow a fixed schedule from firstLoopTimeStamp rather than from the previous
            // frame, so delays do not accumulate: at 41 ms per frame, the 5th frame is due 205 ms
            // after start, and a late frame gets no wait.
            long currentWaitTime = ((long) _timeBetweenEachDraw * ++loopCount + firstLoopTimeStamp) - new Date().getTime();
            if (currentWaitTime > 0) {
              synchronized (_sleepLock) {
                try {
                  _sleepLock.wait(currentWaitTime);
                } catch (InterruptedException e) {
                  break;
                }
              }
            }
            if (isDone.get()) {
              break;
            }

            // Waits up to 3 seconds for onDraw to show the previous frame before replacing it;
            // onDraw notifies this lock.
            synchronized (_setImageBitmapLock) {
              if (!_hasUIDrawBitmap.get()) {
                try {
                  _setImageBitmapLock.wait(3000);
                } catch (InterruptedException e) {
                  break;
                }
              }
            }

            if (isDone.get()) {
              break;
            }

            synchronized (_bitmapBuffer) {
              if (isDone.get()) {
                break;
              }

              // Slots are consumed in the same ring order the prerenderer fills them, starting at
              // 0 from the reset value -1.
              _currentBufferIndex = (++_currentBufferIndex) % _bufferSize;

              // The first frame is copied so the slot keeps its own bitmap for the next decode;
              // later frames swap, handing the previously shown bitmap back to the slot as its
              // decode target.
              if (_currBitmap == null) {
                _currBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap.Config.ARGB_8888, true);
              } else {
                synchronized (_currBitmap) {
                  if (isDone.get()) {
                    break;
                  }
                  Bitmap tempBitmap = _currBitmap;
                  _currBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap;
                  _bitmapBuffer[_currentBufferIndex].inBitmap = tempBitmap;
                }
              }
              updateIndicesAndLoopCount();

              // Marks a frame as pending for the UI, so the next iteration waits for onDraw.
              _hasUIDrawBitmap.set(false);
            }

            // A slot was freed, so the prerenderer may decode again.
            synchronized (_prerenderLock) {
              _prerenderLock.notifyAll();
            }

            post(invalidateViewRunnable);
          } else {
            break;
          }
        } else {
          isDone.set(true);
          break;
        }
      }

      DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);
      // Once playback ends, decoding ahead stops too.
      stopPrerenderingThread();
    }

    /**
     * Advances the drawn frame index with wraparound, counts a finished loop each time it lands on
     * _loopEndIndex, and marks one decoded frame as consumed.
     */
    private void updateIndicesAndLoopCount() {
      _currentDrawIndex = (++_currentDrawIndex) % _sequencePaths.length;
      if (_currentDrawIndex == _loopEndIndex) {
        _remainingLoopCount--;
      }
      _numberOfAliveBitmaps.decrementAndGet();
    }

    public void requestExit() {
      isDone.set(true);
    }
  }

  /**
   * Constructors for layout inflation leave the overlay, delegate and gesture listener null and
   * load no frames.
   */
  public ImageSequenceOverlayView(Context context) {
    super(context);

    _overlay = null;
    _lifecycleDelegate = null;
    _gestureListener = null;
  }

  public ImageSequenceOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);

    _overlay = null;
    _lifecycleDelegate = null;
    _gestureListener = null;
  }

  public ImageSequenceOverlayView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    _overlay = null;
    _lifecycleDelegate = null;
    _gestureListener = null;
  }

  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  public View getView() {
    return this;
  }

  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  /**
   * Stretches the current frame over the whole view. Holding the bitmap's monitor keeps the
   * drawing thread from swapping that bitmap while it is drawn, and the notify releases the
   * drawing thread waiting for this frame to be shown.
   */
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (_currBitmap != null) {
      synchronized (_setImageBitmapLock) {
        synchronized (_currBitmap) {
          int w = getWidth(), h = getHeight();
          _viewRect.set(0, 0, w, h);
          canvas.drawBitmap(_currBitmap, null, _viewRect, null);
          _lifecycleDelegate.setReadyToDisplay(true);
        }

        _hasUIDrawBitmap.set(true);
        _setImageBitmapLock.notify();
      }
    }
  }


  /**
   * Sets how many loops to play and which frame closes a loop. With stop-at-last, a loop ends on
   * the last frame; otherwise it ends where playback currently stands. From a fresh start that is
   * frame 0, which is drawn first and counts at once, so one extra loop is added. For example,
   * loopCount 2 over 3 frames gives 3: drawing 0 leaves 2, then 1,2,0 leaves 1, then 1,2,0 leaves
   * 0, stopping on frame 0.
   */
  private void initLoop() {
    _remainingLoopCount = _overlay.loopCount;

    if (_overlay.autoPlayStopAtLast) {
      _loopEndIndex = _sequencePaths.length - 1;
    } else {
      if (_currentDrawIndex < 0) {
        _loopEndIndex = 0;
        if (_remainingLoopCount > 0) _remainingLoopCount++;
      } else {
        _loopEndIndex = _currentDrawIndex;
      }
    }
  }

  /**
   * A confirmed single tap toggles playback, and the up event of a double tap resets it, both only
   * when taps are enabled.
   */
  private OnGestureListener.SimpleOnGestureListener initializeGestureDetector() {
    return new OnGestureListener.SimpleOnGestureListener() {

      @Override
      public boolean onUp(MotionEvent e) {
        return false;
      }

      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return handleTap();
      }

      @Override
      public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D v) {
        return null;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
        if (_overlay.tapEnabled && e.getAction() == MotionEvent.ACTION_UP) {
          resetToInitialState();
        }
        return true;
      }

    };
  }

  /**
   * Stops both threads, frees the decoded frames and the shown bitmap, and sets the draw and
   * render indices back to -1 so the next start begins at frame 0. The invalidate clears the view,
   * since onDraw skips a null bitmap.
   */
  private void resetToInitialState() {
    DpsLog.d(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id, _currentDrawIndex);

    unloadBitmapBuffers();
    if (_currBitmap != null) {
      if (!_currBitmap.isRecycled()) {
        _currBitmap.recycle();
      }
      _currBitmap = null;
    }

    _currentDrawIndex = -1;
    _currentRenderIndex = _currentDrawIndex;
    invalidate();
  }

  /**
   * With taps enabled, a tap stops a running drawing thread and its prerenderer, or else starts a
   * new loop from the current frame. The result tells the caller whether the tap was consumed.
   */
  private boolean handleTap() {
    boolean mRetVal = false;

    if (_overlay.tapEnabled) {
      if (_drawingThread != null && _drawingThread.isAlive()) {
        stopDrawingThread();
        stopPrerenderingThread();
      } else {
        initLoop();
        _previousDrawTimeStamp = new Date().getTime();
        startPrerenderingThread();
        startDrawingThread();
      }
      mRetVal = true;
    }

    return mRetVal;
  }

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }

  /**
   * Stops both threads, then frees every slot again, since stopPrerenderingThread clears the ring
   * only when the prerenderer is still alive.
   */
  private void unloadBitmapBuffers() {
    stopDrawingThread();
    stopPrerenderingThread();

    if (_bitmapBuffer != null) {
      synchronized (_bitmapBuffer) {
        for (int i = 0; i < _bufferSize; i++) {
          if (_bitmapBuffer[i] != null) {
            _bitmapBuffer[i].inBitmap.recycle();
            _bitmapBuffer[i] = null;
          }
        }
      }
    }

    _numberOfAliveBitmaps.set(0);
    _currentBufferIndex = -1;
    _availableBufferIndex = 0;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // compareAndSet makes a deferred start run at most once.
    if (_drawOnAttach.compareAndSet(true, false)) {
      startDrawingThread();
    }
  }

  /**
   * Starts a new prerenderer only if none exists or the previous one was asked to exit.
   */
  void startPrerenderingThread() {
    if (_prerenderingThread == null || _prerenderingThread.isDone.get()) {
      _prerenderingThread = new ImageSequencePrerenderingThread();
      _prerenderingThread.start();
    }
  }

  /**
   * Does not wait for the thread to end. It sets the exit flag and wakes the thread from
   * _prerenderLock, then takes the ring lock, which waits out any decode in progress, before
   * recycling every slot. The render index goes back to the last drawn frame, so a restart decodes
   * the frame after it.
   */
  synchronized void stopPrerenderingThread() {
    if (_prerenderingThread != null && _prerenderingThread.isAlive()) {
      _prerenderingThread.requestExit();
      synchronized (_prerenderLock) {
        _prerenderLock.notifyAll();
      }
      _prerenderingThread = null;

      _currentRenderIndex = _currentDrawIndex;

      if (_bitmapBuffer != null) {
        synchronized (_bitmapBuffer) {
          for (int i = 0; i < _bufferSize; i++) {
            if (_bitmapBuffer[i] != null) {
              _bitmapBuffer[i].inBitmap.recycle();
              _bitmapBuffer[i] = null;
            }
          }
        }
      }

      _numberOfAliveBitmaps.set(0);
      _currentBufferIndex = -1;
      _availableBufferIndex = 0;
    }
  }

  void startDrawingThread() {
    // Resetting _hasUIDrawBitmap lets the new thread's first frame proceed without waiting for
    // onDraw.
    if (_drawingThread == null || _drawingThread.isDone.get()) {
      _hasUIDrawBitmap.set(true);
      _drawingThread = new ImageSequenceDrawingThread();
      _drawingThread.start();
    }
  }

  /**
   * Sets the exit flag and notifies each lock the drawing thread may be waiting on, so the thread
   * sees the flag promptly; _hasUIDrawBitmap is reset even when no thread runs.
   */
  void stopDrawingThread() {
    if (_drawingThread != null && _drawingThread.isAlive()) {
      _drawingThread.requestExit();
      synchronized (_setImageBitmapLock) {
        _setImageBitmapLock.notifyAll();
      }
      synchronized (_drawLock) {
        _drawLock.notifyAll();
      }
      synchronized (_sleepLock) {
        _sleepLock.notifyAll();
      }
      _drawingThread = null;
    }

    _hasUIDrawBitmap.set(true);
  }

  /**
   * Rounds the larger screen side up to 1024, 2048 or 4096, capping at 4096: a 1920x1080 screen
   * gives 2048, and an 800x480 screen gives 1024.
   */
  private static int getMaxBitmapSize() {
    int retMaxBitmapSize = 1024;

    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    int deviceMaxSize = Math.max(metrics.widthPixels, metrics.heightPixels);

    if (deviceMaxSize > 1024) {
      if (deviceMaxSize > 1024 && deviceMaxSize <= 2048) {
        retMaxBitmapSize = 2048;
      } else if (deviceMaxSize > 2048 && deviceMaxSize <= 4096) {
        retMaxBitmapSize = 4096;
      } else {

        DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", deviceMaxSize);
        retMaxBitmapSize = 4096; // Use the max known supportable value
      }
    }
    DpsLog.v(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize = %d", retMaxBitmapSize);
    return retMaxBitmapSize;
  }

  /**
   * Returns 1 when both sides fit the limit. Otherwise it divides the larger side by the limit,
   * rounds up, then rounds up again to a power of two. With limit 2048, a 3000x2000 frame gives
   * ceil(1.46) = 2, and a 1000x5000 frame gives ceil(2.44) = 3, rounded to 4.
   */
  private int getMinimumInSampleSize(Dimension resolution, int maxWidthHeight) {

    if (resolution.width > maxWidthHeight || resolution.height > maxWidthHeight) {
      int largerDimension = resolution.width > resolution.height ? resolution.width : resolution.height;

      int insamplesize = (int)(largerDimension > resolution.height ? Math.ceil(((double)largerDimension / (double)maxWidthHeight))
          : Math.ceil(((double)resolution.height / (double)maxWidthHeight)));

      // Round up to the next power of two
      return (int) Math.pow(2, (int) Math.ceil(Math.log(insamplesize) / Math.log(2)));

    }

    return 1;
  }

  public int getCurrentDrawnFrame() {
    return _currentDrawIndex;
  }

  /**
   * Frame count in playback order, after any reversal.
   */
  public int getNumberOfFrames() {
    return _sequencePaths.length;
  }

  /**
   * Indices follow playback order, so with reverseImageOrder index 0 is the last asset.
   */
  public String getAssetPath(int index) {
    if (index >= 0 && index < _sequencePaths.length) {
      return _sequencePaths[index];
    } else {
      return null;
    }
  }
}
