package ch.lorleto.cr7_01.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.analytics.overlays.VideoOverlayTracker;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.delegates.IPlayable;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.folioview.model.ContentViewModel;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Used for displaying fullscreen video
 * 
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnReadyListener,
		CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener {
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	FolioViewModel _folioViewModel;
	@Inject
	MediaPlaybackManager _mediaManager;

	private CustomVideoView _videoView = null;
	private VideoOverlayViewModel _videoViewModel;
	private CustomVideoControls _videoControls = null;
	private VideoOverlayTracker _tracker;
	private SupportedOrientations _orientationToRequest = null;
	private boolean _isFirstTimeBeingReady = true;
	private boolean _orientationLockedByManifest = false;
	private boolean _needsAnalyticsStartEvent = false;

	/**
	 * Injection runs in the constructor so the injected fields are set before onCreate reads them.
	 */
	public FullscreenVideoActivity() {
		super();
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve view model from folio view model
		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		// This screen only works while the folio view model holds a fullscreen video overlay.
		if (_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();

		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		final VideoOverlay model = _videoViewModel.model;

		// Request the orientation the device is currently in
		if (_deviceUtils.getCurrentOrientation() == Orientation.LANDSCAPE) {
			_orientationToRequest = SupportedOrientations.LANDSCAPE_ONLY;
		} else {
			_orientationToRequest = SupportedOrientations.PORTRAIT_ONLY;
		}

		// If the orientation could not be set, it is locked by the manifest
		_orientationLockedByManifest = !_deviceUtils.setRequestedOrientation(this, _orientationToRequest);

		setContentView(R.layout.activity_fullscreen_video);

		// Find the video view and give it the media uri
		_videoView = (CustomVideoView) findViewById(R.id.videoView);
		_videoView.setDataUri(model.uri);

		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);

		_videoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Tapping the video shows or hides the controls only when the overlay allows
				// pausing.
				if (_videoViewModel.model.allowPause) {
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

		// Set some options on the custom controls
		_videoControls.setCustomVideoView(_videoView);
		// Controls start hidden and appear on the first tap.
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);

		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// Reset seek back to start if finished playing
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			_videoViewModel.reset();
		}
	}

	/**
	 * Called by the video view to notify us that it has signaled ready, and
	 * thus can be safely sized for the correct frame size
	 */
	public void onReady() {
		// Get the video dimensions
		final Dimension videoSize = _videoView.getNativeVideoSize();
		final int videoWidth = videoSize.width;
		final int videoHeight = videoSize.height;

		// Calculate the aspect ratio
		final float videoAspectRatio = (float) videoWidth / videoHeight;

		// If we could not lock the screen orientation via the code then
		// determine if it is feasible to rotate the screen after the video
		// loads
		if (!_orientationLockedByManifest) {
			// A square video fits either way, so rotation is unlocked and sizing goes on below.
			if (videoWidth == videoHeight) {
				_orientationToRequest = SupportedOrientations.BOTH;
				_deviceUtils.setRequestedOrientation(this, _orientationToRequest);
			} else if (videoAspectRatio > 1 && _orientationToRequest == SupportedOrientations.PORTRAIT_ONLY) {
				_orientationToRequest = SupportedOrientations.LANDSCAPE_ONLY;
				_deviceUtils.setRequestedOrientation(this, _orientationToRequest);
				return;
			} else if (videoAspectRatio < 1 && _orientationToRequest == SupportedOrientations.LANDSCAPE_ONLY) {
				_orientationToRequest = SupportedOrientations.PORTRAIT_ONLY;
				_deviceUtils.setRequestedOrientation(this, _orientationToRequest);
				return;
			}
		}

		// Retrieve screen dimensions
		final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		final int screenWidth = displayMetrics.widthPixels;
		final int screenHeight = displayMetrics.heightPixels;

		// Calculate the screen aspect ratio
		final float screenAspectRatio = (float) screenWidth / screenHeight;

		// Resize the video view
		final ViewGroup.LayoutParams lp = _videoView.getLayoutParams();

		// If the video aspect ratio is greater than the screen, then we must
		// resize to fit the screen width
		if (videoAspectRatio > screenAspectRatio) {
			// Letterbox to fit. Example: screen 1080x1920 (ratio 0.5625) and video ratio 1.78 give
			// 1080 wide and 607 high (1080 / 1.78, truncated).
			lp.width = screenWidth;
			lp.height = (int) (screenWidth / videoAspectRatio);
		} else {
			lp.width = (int) (screenHeight * videoAspectRatio);
			lp.height = screenHeight;
		}

		_videoView.setLayoutParams(lp);

		// Seek the video view to the remembered seek point.
		final int seekPoint = _videoViewModel.getSeekTime();
		// Seek before any play call so playback resumes at the stored position.
		_videoView.seekTo(seekPoint, true);
		_videoControls.setSeekBarProgress(seekPoint);

		// Play only if it was playing before without triggering a dispatch
		if (_videoViewModel.isPlaying()
				|| (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
			// The start or resume is tracked here, so the play button must not send a second start
			// event.
			_needsAnalyticsStartEvent = false;
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			} else {
				_tracker.trackVideoResume(_videoView.getProgress());
			}

			_videoView.play();
		}

		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onFinishedPlaying() {
		_tracker.trackVideoStop(_videoView.getProgress());
		// The finished position is stored before reset. onCreate compares against it and rewinds a
		// replay to the start.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}

	/**
	 * Only pause and remember seek time if not switching orientations
	 */
	protected void onPause() {
		super.onPause();
		// On rotation the model is left untouched so the recreated activity picks up where it left
		// off.
		if (_videoView.isPrepared() && !isChangingConfigurations()) {
			// Set seek time without dispatching!
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
			// If the activity is finishing then keep the current play state,
			// otherwise mark it as stopped, without dispatching
			if (isFinishing()) {
				// When finishing, the real play state is kept so onDestroy can dispatch it.
				// Otherwise it is marked stopped.
				final boolean state = _videoView.getState() == CustomVideoView.State.PLAYING ? true : false;
				_videoViewModel.setPlaying(state, _videoView, ContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}
		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}
		// Always unprepared here and prepared again in onResume, whether or not it was playing.
		_videoView.unprepare();
	}

	/**
	 * Prepare the video because we have focus
	 */
	protected void onResume() {
		super.onResume();
		// After each resume, the first press of play sends a fresh start event unless onReady
		// already sent one.
		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}

	/**
	 * Release all resources that were held by the video view, dispatching the
	 * final state when finishing
	 */
	protected void onDestroy() {
		super.onDestroy();
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

		// State is dispatched only on finish, using the values stored silently in onPause.
		if (isFinishing()) {
			// Set playing state, dispatching!
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);

			// Set seek time, dispatching!
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

			// Videos played in context have no stop tracked here.
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}
		_videoView.close();
	}

	/**
	 * Called in case of state lost to reconfigure the activity. We reconstruct
	 * it completely from scratch, data has already been saved in onPause()
	 */
	protected void onNewIntent(Intent intent) {
		// All state was saved in onPause, so a full rebuild loses nothing.
		recreate();
	}

	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what,
				extra);
		finish();
	}

	/**
	 * Disable the timer when using the controls
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final boolean rVal = super.dispatchTouchEvent(event);
		// While a finger is down on the visible controls, the hide timer is paused. It starts
		// again on release.
		if (_videoControls.getVisibility() == View.VISIBLE) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_videoControls.setHideTimerEnabled(false);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.setHideTimerEnabled(true);
			}
		}
		return rVal;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop is tracked when leaving the screen, but not on rotation. Finishing is tracked in
		// onDestroy.
		if (!isChangingConfigurations() && !isFinishing()) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}

	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			finish();
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

		@Override
		public void onDispatch(Object sender) {
			// Only a change to not-playing closes fullscreen.
			if (sender == this || _videoViewModel.isPlaying()) {
				return;
			}
			_videoView.close();
			finish();
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState data) {
			// Only PLAYING and PAUSED are valid. Any other value throws.
			if (data == IPlayable.PlayState.PLAYING) {
				if (_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;

					_tracker.trackStart();
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			} else if (data == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				throw new IllegalArgumentException("Unexpected play state: " + data);
			}
		}
	};

	private void toggleControlVisibility() {
		// Every tap on the video counts as a start for the tracker.
		_tracker.trackStart();
		if (_videoControls.getVisibility() == View.VISIBLE) {
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}
}
