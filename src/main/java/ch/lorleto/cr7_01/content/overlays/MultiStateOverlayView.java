/*
 * Shows an overlay made of named states, keeping one hidden child view for each state that has
 * content in the current orientation and making the current one visible. Every state change,
 * whether from swipes, tap bindings, overlay actions or a playing slideshow, goes through
 * switchToState. That method updates the current state and index, re-windows which state views
 * stay loaded through loadStates, and finishes in didFinishLoadNewState with a fade or an
 * immediate visibility swap once the new view reports ready. The outer lifecycle delegate sets the
 * loading windows for each stage and saves the current state to the data store on exit-far.
 * PlaySlideshowTask advances states on a timer driven by the state-changed signal, while
 * SlideshowAnimator runs the fade under the shared animation lock.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.overlays.ITrackableOverlay;
import ch.lorleto.cr7_01.analytics.overlays.OverlayStartTracker;
import ch.lorleto.cr7_01.analytics.overlays.OverlayTracker;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.IScalableContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle.LifecycleState;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle.OnReadyToDisplayListener;
import ch.lorleto.cr7_01.content.overlays.binding.IBindableOverlayView;
import ch.lorleto.cr7_01.content.overlays.binding.IOverlayActionTarget;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.ChangeStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.IOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay.State;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay.SwipeBehavior;
import ch.lorleto.cr7_01.foliomodel.NextStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding.Type;
import ch.lorleto.cr7_01.foliomodel.OverlayAction;
import ch.lorleto.cr7_01.foliomodel.PlaySlideshowOverlayAction;
import ch.lorleto.cr7_01.foliomodel.ResetOverlayAction;
import ch.lorleto.cr7_01.foliomodel.StopOverlayAction;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.gesture.HasOnDoubleTapListener;
import ch.lorleto.cr7_01.folioview.gesture.HasOnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener.ScrollDescriptor;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener.SimpleOnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener.Vector2D;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.DpsIterator;
import ch.lorleto.cr7_01.utils.UiUtils;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

public class MultiStateOverlayView extends ViewGroup implements IOverlayView, IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener, HasOnDoubleTapListener, IScalableContent, ITrackableOverlay
{
	/**
	 * Values saved to the data store on exit-far and read back in restoreFromDataStore during
	 * construction, so a rebuilt view resumes at the same state without replaying ENTERVIEW or
	 * tracking the start again.
	 */
	private static final class Snapshot
	{
		String currentId;
		boolean processedEnterView;
		boolean haveTrackedOverlayStart;
	}
	private final ThreadUtils _threadUtils;
	private final OverlayFactory _overlayFactory;
	private final ActivityLifecycleService _activityLifecycleService;
	private final SignalFactory _signalFactory;
	private final OverlayBindingActionService _bindingService;
	private final OverlayStartTracker _tracker;

	private MultiStateOverlay _overlay;
	private Article _article = null;

	/**
	 * States with at least one child in this orientation, in the iteration order of the overlay's
	 * states map; their positions match those in _stateViews.
	 */
	private List<MultiStateOverlay.State> _statesInThisOrientation;
	/**
	 * States with children in the other orientation; getDefaultState uses the default state's
	 * position here to pick a substitute when that state is empty in this orientation.
	 */
	private List<MultiStateOverlay.State> _statesInOtherOrientation;
	private final Orientation _orientation;

	/**
	 * Position of the current state in _stateViews, or -1 when no state is current or the current
	 * state has no view in this orientation.
	 */
	private int _index;
	private State _currentState;

	/**
	 * Lock shared with every SlideshowAnimator; it guards _animator, changes of _currentState
	 * during a switch, and visibility changes of state views.
	 */
	private final Object _animationLock = new Object();
	private SlideshowAnimator _animator;

	/**
	 * Keyed by state id; only states with content in this orientation get an entry.
	 */
	private final Map<String, StateView> _stateViewsById;
	/**
	 * The same views in creation order; loadStates and next/previous navigation work with
	 * positions in this list.
	 */
	private final List<StateView> _stateViews;
	/**
	 * Views that the last loadStates call placed inside one of its windows; a view that drops out
	 * gets onExitFar on the next call.
	 */
	final private HashSet<StateView> _loadedStates;

	/**
	 * Set when a load finishes before the view has a handler; onAttachedToWindow then replays
	 * didFinishLoadNewState.
	 */
	private boolean _needsLoadOnAttach = false;

	/**
	 * Set when the overlay comes into view while the current state view is not ready yet, so
	 * ENTERVIEW is sent from didFinishLoadNewState instead.
	 */
	private boolean _needsDispatchEnterViewOnLoad = false;

	private final SignalFactory.SignalImpl<Event> _eventSignal;
	private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
	/**
	 * Fires after a state change is fully shown, either at the end of a fade or after an immediate
	 * swap; PlaySlideshowTask schedules its next step from it.
	 */
	private final SignalFactory.SignalImpl<StateView> _stateChangedSignal;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
	/**
	 * Replaced or cleared only by executePlayAction and stopPlayingSlideshow.
	 */
	@GuardedBy("this")
	private PlaySlideshowTask _playSlideshowTask;

	private final OnGestureListener.SimpleOnGestureListener _gestureListener;
	/**
	 * Horizontal scroll distance, in the units of the scroll deltas, that must add up within one
	 * gesture before a state change fires.
	 */
	private final int _minimumOnScrollDistanceX = 20;

	/**
	 * Set in the constructor when the overlay has a CLICK or DOUBLECLICK binding; taps are
	 * consumed only when a matching binding exists.
	 */
	private boolean _willRespondToTap = false;
	private boolean _willRespondToDoubleTap = false;

	/**
	 * True once ENTERVIEW has been dispatched for this showing; cleared by a replaying reset and
	 * persisted in the Snapshot.
	 */
	private boolean _processedEnterView = false;

	/**
	 * On activity pause the running slideshow is paused but kept, and the start flag is cleared so
	 * the next start is tracked again.
	 */
	private final Signal.Handler<Activity> _pausedHandler = new Signal.Handler<Activity>()
	{

		@Override
		public void onDispatch(Activity signaler)
		{
			if (_playSlideshowTask != null)
			{
				_playSlideshowTask.pause();
			}
			_tracker.setStartAlreadyTracked(false);
		}

	};
	/**
	 * Last scaling values and viewport, kept so that children added later through addView receive
	 * the same scale.
	 */
	private float _anchorScalingFactor = 1.0F;
	private float _currentScalingFactor = 1.0F;
	private Rect _currentViewport;

	/**
	 * Builds the state views first, then scans the bindings for tap types, then wires the gesture
	 * listener and the lifecycle delegate.
	 */
	MultiStateOverlayView(Article article, MultiStateOverlay multiStateOverlay, IOverlayDataStore dataStore, Context context, Orientation orientation, OverlayFactory overlayFactory, final ActivityLifecycleService activityLifecycleService, PlaySlideshowTaskFactory playSlideshowTaskFactory, SignalFactory signalFactory,
			ThreadUtils threadUtils, OverlayBindingActionService overlayBindingActionService, TrackerService trackerService)
	{
		super(context);
		_article = article;
		_overlay = multiStateOverlay;
		_orientation = orientation;
		_threadUtils = threadUtils;
		_overlayFactory = overlayFactory;
		_activityLifecycleService = activityLifecycleService;
		_signalFactory = signalFactory;
		_bindingService = overlayBindingActionService;
		_tracker = new OverlayStartTracker(trackerService, multiStateOverlay, article, OverlayType.SLIDESHOW);

		if (_overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		_playSlideshowTaskFactory = playSlideshowTaskFactory;

		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();
		_stateChangedSignal = _signalFactory.createSignal();

		_statesInThisOrientation = new ArrayList<MultiStateOverlay.State>();
		_statesInOtherOrientation = new ArrayList<MultiStateOverlay.State>();

		_index = -1;
		_currentState = null;
		_stateViewsById = new HashMap<String, StateView>();
		_stateViews = new ArrayList<StateView>();
		_loadedStates = new HashSet<StateView>();
		// Allocated before initializeStateViews because the load path it starts can reach
		// processAnySkippedStates, which reads these windows.
		_lastLifecycleWindows = new int[4];

		initializeStateViews(dataStore);

		if (_overlay.bindings != null)
		{
			for (IOverlayBinding binding : _overlay.bindings)
			{
				if (binding instanceof OnEventOverlayBinding)
				{
					OnEventOverlayBinding onEventOverlayBinding = (OnEventOverlayBinding) binding;
					if (onEventOverlayBinding.type == Type.CLICK)
					{
						_willRespondToTap = true;
					}
					else if (onEventOverlayBinding.type == Type.DOUBLECLICK)
					{
						_willRespondToDoubleTap = true;
					}
				}
			}
		}

		// NONE turns swiping off entirely; the two REVERSE behaviors flip the sign of the
		// accumulated scroll, so the swipe that normally goes forward goes back.
		final boolean swipeToChangeState = _overlay.swipeBehavior != SwipeBehavior.NONE;
		final boolean reverseSwipeGestures = _overlay.swipeBehavior == SwipeBehavior.HORIZONTAL_REVERSE || _overlay.swipeBehavior == SwipeBehavior.VERTICAL_REVERSE;
		// Per-gesture state: onDown resets it, canScroll decides once per gesture whether this
		// overlay takes the scroll, and doScroll fires at most one state change per gesture.
		_gestureListener = new SimpleOnGestureListener()
		{
			private boolean swipeToChangeResponded = false;
			private int cumulativeScroll = 0;
			private Boolean consumeScrolls = null;

			@Override
			public boolean onDown(MotionEvent e)
			{
				boolean handled = false;
				// Claiming the down only when a swipe or tap binding can matter lets an overlay
				// with neither leave the touch to other handlers.
				if (swipeToChangeState || _willRespondToTap || _willRespondToDoubleTap)
				{
					cumulativeScroll = 0;
					swipeToChangeResponded = false;
					consumeScrolls = null;
					handled = true;
				}
				return handled;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (_willRespondToTap)
				{
					MultiStateOverlayView.this.handleTap();
				}
				return _willRespondToTap;
			};

			@Override
			public boolean onDoubleTapEvent(MotionEvent e)
			{
				boolean handled = false;
				// Acting only on ACTION_UP of the second tap fires the double-tap binding once per
				// double tap rather than for each event in it.
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (_willRespondToDoubleTap)
					{
						MultiStateOverlayView.this.handleDoubleTap();
					}
					handled = _willRespondToDoubleTap;
				}
				return handled;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A fling is swallowed only when this gesture was already taken as a horizontal
				// swipe; null, still undecided, counts as not consumed.
				return consumeScrolls != null ? consumeScrolls : false;
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D delta)
			{
				ScrollDescriptor result = null;
				// The direction is decided from the first delta that is not diagonal: a delta of
				// (30, 5) sets consumeScrolls true and the whole delta is reported consumed so
				// parents do not scroll, while (5, 30) sets it false and the method returns null
				// for the rest of the gesture. Equal components leave it undecided until the next
				// delta.
				if (swipeToChangeState && (consumeScrolls == null || consumeScrolls == true))
				{
					ScrollDescriptor desc = new ScrollDescriptor();
					if (consumeScrolls == null)
					{
						if (Math.abs(delta.x) > Math.abs(delta.y))
						{
							consumeScrolls = true;
						}
						else if (Math.abs(delta.y) > Math.abs(delta.x))
						{
							consumeScrolls = false;
						}
					}
					if (consumeScrolls != null && consumeScrolls)
					{
						desc.delta.x = 0;
						desc.delta.y = 0;
						desc.consumed.x = delta.x;
						desc.consumed.y = delta.y;
						result = desc;
					}
				}
				return result;
			};

			@Override
			public Vector2D doScroll(Vector2D speedOfContent, Vector2D delta, ScrollDescriptor descriptor)
			{
				// Example with the threshold of 20: deltas of 8, 8 and 8 sum to 24 on the third
				// call and trigger switchToNextState; later deltas in the same gesture are ignored
				// until the next onDown.
				if (!swipeToChangeResponded)
				{
					if (reverseSwipeGestures)
					{
						cumulativeScroll -= delta.x;
					}
					else
					{
						cumulativeScroll += delta.x;
					}

					if (cumulativeScroll > _minimumOnScrollDistanceX)
					{
						swipeToChangeResponded = true;
						// Stops any running slideshow and cancels pending ENTERVIEW tasks before
						// the manual change.
						stopPlayingSlideshow();
						_tracker.trackStart();
						switchToNextState(_overlay.circularViewEnabled);
					}
					else if (cumulativeScroll < -_minimumOnScrollDistanceX)
					{
						swipeToChangeResponded = true;
						stopPlayingSlideshow();
						_tracker.trackStart();
						switchToPreviousState(_overlay.circularViewEnabled);
					}
				}
				// Returns the consumed part set in canScroll, so the parent does not scroll while
				// the gesture belongs to this overlay.
				return descriptor.consumed;
			}
		};

		// Each stage re-runs loadStates around the current index with windows matching the stage:
		// in view (1,1,1), near (0,1,1), far (0,0,1) and exit-far (0,0,0), the last of which
		// unloads every state view. Near, far and exit-far also pause a running slideshow.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService)
		{
			@Override
			public void onNear(LoadSubPriority priority)
			{
				super.onNear(priority);
				if (_playSlideshowTask != null)
				{
					_playSlideshowTask.pause();
				}
				// A displayed index of -1 means no view is exempt from getting a new stage.
				loadStates(_index, 0, 1, 1, -1);
			}

			@Override
			public void onInView()
			{
				super.onInView();
				_tracker.trackView();
				loadStates(_index, 1, 1, 1, -1);
				// Re-publishes the current state id to bindings each time the overlay comes into
				// view.
				dispatchStateChangeForBindings(_currentState);
				if (!_processedEnterView)
				{
					_processedEnterView = true;
					//dispatch the enter view immediately, or wait for next pass, if we are still loading the state
					StateView stateView = getCurrentStateView();
					// If the current state view is still loading, ENTERVIEW waits for
					// didFinishLoadNewState; with no current state it is sent at once.
					if (stateView != null && !stateView.getLifecycleDelegate().isReadyToDisplay())
					{
						_needsDispatchEnterViewOnLoad = true;
					}
					else
					{
						_needsDispatchEnterViewOnLoad = false;
						dispatchEvent(Type.ENTERVIEW);
					}
				}
			}

			@Override
			public void onFar(LoadSubPriority priority)
			{
				super.onFar(priority);
				if (_playSlideshowTask != null)
				{
					_playSlideshowTask.pause();
				}
				loadStates(_index, 0, 0, 1, -1);
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				// Saves the current state before unloading, so a view rebuilt from the same data
				// store resumes here.
				storeIntoDataStore(dataStore);
				if (_playSlideshowTask != null)
				{
					_playSlideshowTask.pause();
				}
				loadStates(_index, 0, 0, 0, -1);
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				Iterator<StateView> it = _stateViewsById.values().iterator();
				while (it.hasNext())
				{
					StateView val = it.next();
					val.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				// Losing focus resets to the initial state and, through resetToInitialState(true),
				// clears _processedEnterView so ENTERVIEW fires again on the next in-view.
				resetToInitialState();
				Iterator<StateView> it = _stateViewsById.values().iterator();
				while (it.hasNext())
				{
					StateView val = it.next();
					val.getLifecycleDelegate().onUnfocus();
				}
			}
		};
	}

	private int[] _lastLifecycleWindows;

	/**
	 * Walks _stateViews outward from currentIndex in the order the DpsIterator yields, giving each
	 * view a stage by its circular distance: below warm is in view, below warm+cool is near, below
	 * warm+cool+preload is far. Example with 5 views, current 0 and ranges (1,1,1): index 0 has
	 * distance 0 and goes in view, 1 and 4 have distance 1 and go near, 2 and 3 have distance
	 * min(3, 5-3) = 2 and go far. The walk stops at the first view already placed or outside every
	 * window.
	 */
	private void loadStates(int currentIndex, int warmRange, int coolRange, int preloadRange, int currentlyDisplayedIndex)
	{
		_lastLifecycleWindows[0] = warmRange;
		_lastLifecycleWindows[1] = coolRange;
		_lastLifecycleWindows[2] = preloadRange;
		_lastLifecycleWindows[3] = currentlyDisplayedIndex;
		// Copy of the previous set; whatever is still in it after the walk has left all windows
		// and gets onExitFar at the end.
		Set<StateView> tmpLoaded = (Set<StateView>) _loadedStates.clone();
		_loadedStates.clear();
		if (currentIndex >= 0)
		{
			DpsIterator<StateView> it = new DpsIterator<StateView>(_stateViews, currentIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
			while (it.hasNext())
			{
				final int indexToLoad = it.getIndexOfNextItem();
				int outDegree = Math.abs(currentIndex - indexToLoad);
				int distance = Math.min(outDegree, _stateViews.size() - outDegree);
				StateView state = it.next();

				if (_loadedStates.contains(state))
				{
					break;
				}
				else if (indexToLoad == currentlyDisplayedIndex) {
					_loadedStates.add(state);
					tmpLoaded.remove(state);
				}
				else if (warmRange > 0 && distance < warmRange)
				{
					_loadedStates.add(state);
					tmpLoaded.remove(state);
					state.getLifecycleDelegate().onInView();
				}
				else if (coolRange > 0 && distance < warmRange + coolRange)
				{
					_loadedStates.add(state);
					tmpLoaded.remove(state);
					state.getLifecycleDelegate().onNear(LoadSubPriority.createNearMsoNestedOverlayPriority(distance, warmRange));
				}
				else if (preloadRange > 0 && distance < warmRange + coolRange + preloadRange)
				{
					_loadedStates.add(state);
					tmpLoaded.remove(state);
					state.getLifecycleDelegate().onFar(LoadSubPriority.createFarMsoNestedOverlayPriority(distance, warmRange, coolRange));
				}
				else
				{
					break;
				}
			}
		}
		// Keeps the displayed view loaded even when the walk stopped before reaching it.
		if (currentlyDisplayedIndex > -1 && currentlyDisplayedIndex < _stateViews.size())
		{
			final StateView currentState = _stateViews.get(currentlyDisplayedIndex);
			_loadedStates.add(currentState);
			tmpLoaded.remove(currentState);
		}
		if (!tmpLoaded.isEmpty())
		{
			Iterator<StateView> it = tmpLoaded.iterator();
			while (it.hasNext())
			{
				StateView state = it.next();
				state.getLifecycleDelegate().onExitFar();
			}
		}
	}

	/**
	 * Gives the view that was displayed before the last switch the stage it was skipped for in
	 * loadStates, using the windows saved then and its circular distance from the new _index, or
	 * unloads it when it is outside every window. Example with 5 views and windows (1,1,1),
	 * switching from 4 to 0: distance is min(4, 1) = 1, so view 4 goes near. A saved displayed
	 * index of -1 makes this a no-op.
	 */
	private void processAnySkippedStates()
	{

		final int currentlyDisplayedIndex = _lastLifecycleWindows[3];
		if (currentlyDisplayedIndex > -1)
		{
			final int warmRange = _lastLifecycleWindows[0];
			final int coolRange = _lastLifecycleWindows[1];
			final int preloadRange = _lastLifecycleWindows[2];

			final StateView currentState = _stateViews.get(currentlyDisplayedIndex);

			final int outDegree = Math.abs(_index - currentlyDisplayedIndex);
			final int distance = Math.min(outDegree, _stateViews.size() - outDegree);

			if (warmRange > 0 && distance < warmRange)
			{
				currentState.getLifecycleDelegate().onInView();
			}
			else if (coolRange > 0 && distance < warmRange + coolRange)
			{
				currentState.getLifecycleDelegate().onNear(LoadSubPriority.createNearMsoNestedOverlayPriority(distance, warmRange));
			}
			else if (preloadRange > 0 && distance < warmRange + coolRange + preloadRange)
			{
				currentState.getLifecycleDelegate().onFar(LoadSubPriority.createFarMsoNestedOverlayPriority(distance, warmRange, coolRange));
			}
			else
			{
				_loadedStates.remove(currentState);
				currentState.getLifecycleDelegate().onExitFar();
			}
		}
	}

	/**
	 * Creates one hidden StateView per state with children in this orientation, in states-map
	 * order, then restores or picks the current state and starts loading it. States with children
	 * only in the other orientation are recorded for default-state mapping but get no view.
	 */
	private void initializeStateViews(IOverlayDataStore dataStore)
	{
		final Orientation otherOrientation = _orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;

		for (MultiStateOverlay.State state : _overlay.states.values())
		{
			final String name = state.id;
			if (!stateChildrenAreEmptyInOrientation(state, otherOrientation))
			{
				_statesInOtherOrientation.add(state);
			}

			if (!stateChildrenAreEmptyInOrientation(state, _orientation))
			{
				_statesInThisOrientation.add(state);
				StateView stateView = _overlayFactory.createStateView(getContext(), _article, state, dataStore, _orientation, _tracker);
				// Views start invisible; only a finished switch or fade makes one visible.
				stateView.getView().setVisibility(View.INVISIBLE);
				_stateViews.add(stateView);
				_stateViewsById.put(name, stateView);
				addView(stateView.getView());
			}
		}

		restoreFromDataStore(dataStore);
		// With no saved state the default is used, unless the overlay is hidden until triggered,
		// in which case no state is shown.
		if (_currentState == null)
		{
			_currentState = getDefaultStateForInitialization();
		}
		if (_currentState != null)
		{
			_index = _stateViews.indexOf(_stateViewsById.get(_currentState.id)); //finds -1 if state is not in this orientation.
			loadHelper();
		}

	}

	/**
	 * Builds the fade now but starts it on the UI thread through post; a running animator is
	 * cancelled first, which runs its completion handler before the new animator is installed.
	 */
	private void startAnimations(final State newState, final State oldState, int duration)
	{
		final SlideshowAnimator animator;

		animator = new SlideshowAnimator(newState != null ? _stateViewsById.get(newState.id) : null, oldState != null ? _stateViewsById.get(oldState.id) : null, duration, _signalFactory, _animationLock);
		animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
		{
			@Override
			public void onDispatch(StateView stateView)
			{

				synchronized (_animationLock)
				{
					// Hides the outgoing view only if the state has moved on from it; if a later
					// switch returned to oldState it stays visible.
					if (_currentState != oldState)
					{
						StateView oldView = oldState != null ? _stateViewsById.get(oldState.id) : null;
						if (oldView != null)
						{
							oldView.getView().setVisibility(View.INVISIBLE);
						}
					}
					// Clearing the field lets later switches see that no fade is running.
					_animator = null;
				}
				_stateChangedSignal.dispatch(stateView);
				// Now that the fade is done, the previously displayed view gets its deferred
				// stage.
				processAnySkippedStates();
			}
		});

		post(new Runnable()
		{

			@Override
			public void run()
			{
				synchronized (_animationLock)
				{
					if (_animator != null)
					{
						_animator.cancel();
					}

					StateView newStateView = newState != null ? _stateViewsById.get(newState.id) : null;

					if (newStateView != null)
					{
						// Brings the incoming view to the front so it draws over the outgoing one
						// while fading in.
						bringChildToFront(newStateView.getView());
					}
					_animator = animator;
					_animator.start();
				}
			}
		});
	}

	private void handleTap()
	{
		dispatchEvent(Type.CLICK);
	}

	private void handleDoubleTap()
	{
		dispatchEvent(Type.DOUBLECLICK);
	}

	/**
	 * Sends a binding event of the given type with this view as its source to all event-signal
	 * listeners.
	 */
	private void dispatchEvent(Type type)
	{
		Event e = new IBindableOverlayView.Event();
		e.type = type;
		e.view = this;
		_eventSignal.dispatch(e);
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	/**
	 * Runs once the new state's view is ready. Without a window handler the work waits for
	 * onAttachedToWindow. If _currentState has moved on since the switch began, the stale new view
	 * is hidden, the old view too unless it is current again, and nothing is animated. Otherwise
	 * bindings get the new state id and the change is either faded or swapped on the next UI pass.
	 */
	private synchronized void didFinishLoadNewState(final State newState, final State oldState, final boolean shouldStartAnimations, final boolean shouldSignalIfReplacedBeforeAnimationComplete)
	{
		if (getHandler() == null)
		{
			//delay until the view is actually in an activity
			_needsLoadOnAttach = true;
		}
		else
		{
			if (_needsDispatchEnterViewOnLoad)
			{
				_needsDispatchEnterViewOnLoad = false;
				dispatchEvent(Type.ENTERVIEW);
			}
			synchronized (_animationLock)
			{
				if (!_currentState.equals(newState))
				{
					StateView newView = _stateViewsById.get(newState.id);
					if (newView != null)
					{
						newView.getView().setVisibility(View.INVISIBLE);
					}
					// The old view stays visible if a later switch made it current again.
					if (!_currentState.equals(oldState))
					{
						StateView oldView = _stateViewsById.get(oldState.id);
						if (oldView != null)
						{
							oldView.getView().setVisibility(View.INVISIBLE);
						}
					}
					return;
				}

				// Bindings learn of the state only once its view is ready to show.
				dispatchStateChangeForBindings(newState);
				if (shouldStartAnimations)
				{
					startAnimations(newState, oldState, _overlay.stateTransitionDuration);
				}
				else
				{
					// Immediate swap: shows and raises the new view, hides the old one unless it
					// is current again, then applies the deferred stage.
					post(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (_animationLock)
							{
								if (_animator != null)
								{
									_animator.cancel();
								}
								StateView newView = _stateViewsById.get(newState.id);
								if (newView != null)
								{
									newView.getView().setVisibility(View.VISIBLE);
									bringChildToFront(newView.getView());
								}
								if (oldState != null && !oldState.equals(_currentState))
								{
									StateView oldView = _stateViewsById.get(oldState.id);
									if (oldView != null)
									{
										oldView.getView().setVisibility(View.INVISIBLE);
									}
								}
								processAnySkippedStates();
								// Switches pass true; the initial load from loadHelper and
								// onAttachedToWindow pass false, so showing the restored state
								// does not count as a state change.
								if (shouldSignalIfReplacedBeforeAnimationComplete)
								{
									_stateChangedSignal.dispatch(newView);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Does nothing when the requested state equals the current one, two nulls included. A switch
	 * is refused while the outgoing view is not ready to display. Otherwise the current state and
	 * index are updated, load windows are recomputed for the overlay's lifecycle stage with the
	 * old index marked as displayed, and the visual change waits until the new view reports ready.
	 */
	private synchronized void switchToState(final State newState, boolean notifyBindingOfChange, boolean shouldStartAnimations)
	{
		synchronized (_animationLock)
		{
			if ((_currentState != null || newState != null) && (_currentState == null || !_currentState.equals(newState)))
			{
				StateView newView = newState != null ? _stateViewsById.get(newState.id) : null;
				final State oldState = _currentState;
				final StateView oldView = oldState != null ? _stateViewsById.get(oldState.id) : null;

				if (oldView != null && !oldView.getLifecycleDelegate().isReadyToDisplay())
				{
					DpsLog.d(DpsLogCategory.MSO, "!!! Skipping switch of state to %s because old state is not ready", newState);
				}
				else
				{
					final int currentlyDisplayedIndex = _index;
					_currentState = newState;

					// A state with no view in this orientation gives -1.
					_index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;

					// Window sizes match those used by the lifecycle delegate for the same stage.
					switch (_lifecycleDelegate.getLifecycleState())
					{
						case IN_VIEW:
							loadStates(_index, 1, 1, 1, currentlyDisplayedIndex);
							break;
						case NEAR:
							loadStates(_index, 0, 1, 1, currentlyDisplayedIndex);
							break;
						case FAR:
							loadStates(_index, 0, 0, 1, currentlyDisplayedIndex);
							break;
						default:
							loadStates(_index, 0, 0, 0, currentlyDisplayedIndex);
							break;
					}

					if (newView != null)
					{
						synchronized (newView.getLifecycleDelegate())
						{
							if (newView.getLifecycleDelegate().isReadyToDisplay())
							{
								// Marks the overlay itself ready once the state it switches to can
								// be shown.
								getLifecycleDelegate().setReadyToDisplay(true);
								didFinishLoadNewState(newState, oldState, shouldStartAnimations, true);
							}
							else
							{
								newView.getLifecycleDelegate().setOnReadyToDisplayListener(new OnReadyToDisplayListener()
								{
									@Override
									public void onReadyToDisplay(IContent content, boolean isReady)
									{
										if (isReady)
										{
											// The listener removes itself on the first ready
											// report, so the switch finishes only once.
											content.getLifecycleDelegate().setOnReadyToDisplayListener(null);
											getLifecycleDelegate().setReadyToDisplay(true);
											didFinishLoadNewState(newState, oldState, shouldStartAnimations, true);
										}
									}
								});
							}
						}

					}
					else if (oldView != null)
					{
						if (shouldStartAnimations)
						{
							startAnimations(null, oldState, _overlay.stateTransitionDuration);
						}
						else
						{
							if (_animator != null)
							{
								_animator.cancel();
							}
							oldView.getView().setVisibility(View.INVISIBLE);
							if (notifyBindingOfChange)
							{
								dispatchStateChangeForBindings(_currentState);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Animates only while in view and only when the overlay has a positive transition duration.
	 */
	private void switchToState(final State newState)
	{
		switchToState(newState, true, _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW && _overlay.stateTransitionDuration > 0);
	}

	private void switchToFirstState()
	{
		State firstState = getFirstState();
		switchToState(firstState);
	}

	private void switchToLastState()
	{
		State lastState = getLastState();
		switchToState(lastState);
	}

	/**
	 * Out-of-range positions are ignored, such as n+1 past the last view.
	 */
	private void switchToNthState(int n)
	{
		if (n >= 0 && n < _stateViews.size())
		{
			StateView stateView = _stateViews.get(n);
			State state = _overlay.states.get(stateView.getName());
			switchToState(state);
		}
	}

	/**
	 * Publishes the initial state to bindings, then lets each state view finish its own setup.
	 */
	@Override
	public void postInitialize()
	{
		if (_currentState != null)
		{
			dispatchStateChangeForBindings(_currentState);
		}
		Iterator<StateView> it = _stateViewsById.values().iterator();
		while (it.hasNext())
		{
			it.next().postInitialize();
		}
	}

	/**
	 * Stores current state id, the enter-view flag and the start-tracked flag under this overlay's
	 * model as key.
	 */
	private void storeIntoDataStore(IOverlayDataStore dataStore)
	{
		Snapshot snapshot = new Snapshot();
		snapshot.currentId = _currentState != null ? _currentState.id : null;
		snapshot.processedEnterView = _processedEnterView;
		snapshot.haveTrackedOverlayStart = _tracker.isStartAlreadyTracked();
		dataStore.storeDataForOverlay(getData(), snapshot);
	}

	private void restoreFromDataStore(IOverlayDataStore dataStore)
	{
		Object data = dataStore.retrieveDataForOverlay(getData());
		if (data instanceof Snapshot)
		{
			Snapshot snapshot = (Snapshot) data;
			// A saved id missing from the states map gives null, and then _index becomes -1.
			_currentState = snapshot.currentId != null ? _overlay.states.get(snapshot.currentId) : null;
			_index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;
			_processedEnterView = snapshot.processedEnterView;
			_tracker.setStartAlreadyTracked(snapshot.haveTrackedOverlayStart);
		}
	}

	/**
	 * With replay, used for external resets and focus loss, the enter-view flag is cleared and
	 * tracking is stopped so the overlay acts as first seen; a reset action passes false. The
	 * switch to the initial state is never animated, and each state view then resets itself.
	 */
	private synchronized void resetToInitialState(boolean replay)
	{
		stopPlayingSlideshow();
		if (replay)
		{
			_processedEnterView = false;
			_tracker.trackStop();
		}
		switchToState(getDefaultStateForInitialization(), true, false);
		Iterator<StateView> it = _stateViewsById.values().iterator();
		while (it.hasNext())
		{
			StateView stateView = it.next();
			stateView.resetToInitialState();
		}
	}

	@Override
	public synchronized void resetToInitialState()
	{
		this.resetToInitialState(true);
	}

	public synchronized MultiStateOverlay.State getCurrentState()
	{
		return _currentState;
	}

	public synchronized void setCurrentState(MultiStateOverlay.State currentState)
	{
		switchToState(currentState);
	}

	public synchronized void setCurrentStateById(String stateId)
	{
		State state = _overlay.states.get(stateId);
		if (state != null)
		{
			switchToState(state);
		}
	}

	/**
	 * Holds _animationLock across the choice and the switch. With no current state it goes to the
	 * first state; at the first state it wraps to the last only when circular; otherwise it moves
	 * one position back.
	 */
	public void switchToPreviousState(boolean circular)
	{
		synchronized (_animationLock)
		{
			if (_currentState == null)
			{
				switchToFirstState();
			}
			else if (_currentState.equals(getFirstState()))
			{
				if (circular)
				{
					switchToLastState();
				}
			}
			else
			{
				int n = getCurrentViewIndex();
				if (n > 0)
				{
					switchToNthState(n - 1);
				}
			}
		}
	}

	/**
	 * Example with three views at position 1: next goes to 2; at position 2, the last, it goes to
	 * 0 only when circular.
	 */
	public void switchToNextState(boolean circular)
	{
		synchronized (_animationLock)
		{
			if (_currentState == null)
			{
				switchToFirstState();
			}
			else if (_currentState.equals(getLastState()))
			{
				if (circular)
				{
					switchToFirstState();
				}
			}
			else
			{
				int n = getCurrentViewIndex();
				if (n >= 0 && n < _stateViews.size())
				{
					switchToNthState(n + 1);
				}
			}
		}
	}

	/**
	 * Returns the default state according to the current orientation
	 */
	State getDefaultState()
	{
		final State defaultState;
		if (_overlay.defaultState != null)
		{
			if (!stateChildrenAreEmptyInOrientation(_overlay.defaultState, _orientation))
			{
				defaultState = _overlay.defaultState;
			}
			else
			{
				// The configured default has no content here, so its position among the other
				// orientation's states is clamped into this orientation's list: position 3 with
				// only 2 states here picks position 1, and a default not found there (-1) maps to
				// 0.
				int index = Math.max(_statesInOtherOrientation.indexOf(_overlay.defaultState), 0);
				index = Math.min(index, _statesInThisOrientation.size() - 1);
				defaultState = _statesInThisOrientation.get(index);
			}
		}
		else
		{
			defaultState = getFirstState();
		}
		return defaultState;
	}

	/**
	 * Null when the overlay is hidden until triggered, so it starts and resets with no state
	 * shown.
	 */
	State getDefaultStateForInitialization()
	{
		return _overlay.hiddenUntilTriggered ? null : getDefaultState();
	}

	/**
	 * Gets the first state shown in the current orientation
	 */
	public synchronized State getFirstState()
	{
		return _overlay.states.get(_stateViews.get(0).getName());
	}

	/**
	 * Gets the last state shown in the current orientation
	 */
	public synchronized State getLastState()
	{
		return _overlay.states.get(_stateViews.get(_stateViews.size() - 1).getName());
	}

	private synchronized StateView getCurrentStateView()
	{
		final StateView result;
		if (_currentState != null)
		{
			result = _stateViewsById.get(_currentState.id);
		}
		else
		{
			result = null;
		}
		return result;
	}

	public View getCurrentView()
	{
		return getCurrentStateView();
	}

	/**
	 * -1 when no state is current or the current state has no view here.
	 */
	public int getCurrentViewIndex()
	{
		return _index;
	}

	public int getStateCount()
	{
		return _stateViews != null ? _stateViews.size() : 0;
	}

	/**
	 * Ignored unless forced or the current factor changed, and only for positive factors; the
	 * viewport is converted to this view's coordinates and pushed to every state view, not only
	 * the visible one.
	 */
	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean force)
	{
		synchronized (MultiStateOverlayView.this)
		{
			if (force || currentScalingFactor != _currentScalingFactor)
			{
				if (currentScalingFactor > 0)
				{
					_anchorScalingFactor = anchorScalingFactor;
					_currentScalingFactor = currentScalingFactor;
					_currentViewport = UiUtils.getRelativeViewportRect(this, viewport);
					if (_stateViewsById != null)
					{
						Iterator<StateView> it = _stateViewsById.values().iterator();
						while (it.hasNext())
						{
							StateView stateView = it.next();
							stateView.setScalingFactor(anchorScalingFactor, currentScalingFactor, _currentViewport, force);
						}
					}
					requestLayout();
				}
			}
		}
	}

	/**
	 * Only the current state view gets the viewport; with no current state the viewport is stored
	 * as passed, without conversion.
	 */
	@Override
	public void setViewportWhenScaled(Rect viewport, boolean force)
	{
		synchronized (MultiStateOverlayView.this)
		{
			_currentViewport = viewport;
			StateView state = getCurrentStateView();
			if (state != null)
			{
				_currentViewport = UiUtils.getRelativeViewportRect(this, viewport);
				state.setViewportWhenScaled(_currentViewport, force);
				requestLayout();
			}
		}
	}

	/**
	 * Applies the remembered scale and viewport to scalable children before they join the group.
	 */
	@Override
	public void addView(final View child, final int index, final LayoutParams params)
	{
		if (child instanceof IScalableContent)
		{
			((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _currentScalingFactor, _currentViewport, true);
		}
		super.addView(child, index, params);
	};

	/**
	 * Takes the full size from the parent specs whatever their mode, and lets each child be at
	 * most that size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(parentWidth, parentHeight);
		for (int i = 0, count = getChildCount(); i < count; ++i)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			final int childWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
			final int childHeightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
			child.measure(childWidthSpec, childHeightSpec);
		}
	}

	/**
	 * Stacks every child that is not GONE over the whole area; visibility and child order decide
	 * which state shows.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int right = getWidth();
		final int bottom = getHeight();
		for (int i = 0, count = getChildCount(); i < count; ++i)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			child.layout(0, 0, right, bottom);
		}
	}

	/**
	 * Registers for activity pauses while attached and replays a load that finished before a
	 * handler existed.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		_activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);
		if (_needsLoadOnAttach)
		{
			_needsLoadOnAttach = false;
			didFinishLoadNewState(_currentState, null, false, false);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		_activityLifecycleService.getActivityPausedSignal().remove(_pausedHandler);
		super.onDetachedFromWindow();
	}

	/**
	 * Finishes the initial display of the current state right away if its view is ready, or from
	 * its ready listener later.
	 */
	void loadHelper()
	{
		final StateView view = getCurrentStateView();
		if (view != null)
		{
			synchronized (view.getLifecycleDelegate())
			{
				if (view.getLifecycleDelegate().isReadyToDisplay())
				{
					didFinishLoadNewState(_currentState, null, false, false);
				}
				else
				{
					view.getLifecycleDelegate().setOnReadyToDisplayListener(new OnReadyToDisplayListener()
					{
						@Override
						public void onReadyToDisplay(IContent content, boolean isReady)
						{
							if (isReady)
							{
								content.getLifecycleDelegate().setOnReadyToDisplayListener(null);
								getLifecycleDelegate().setReadyToDisplay(true);
								didFinishLoadNewState(_currentState, null, false, false);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	/**
	 * Returns true if any state view changed; each view is called even after one reports a change,
	 * because the call comes before the ||.
	 */
	@Override
	public boolean setLayerType(int type)
	{
		boolean layerTypeChanged = false;
		for (IContent state : _stateViews)
		{
			layerTypeChanged = state.setLayerType(type) || layerTypeChanged;
		}
		return layerTypeChanged;
	}

	@Override
	public void handleMatch(MatchOverlayBinding binding, boolean isMatch)
	{
		//TODO: Implement for overall overlay.
	}

	/**
	 * Navigation, change-state, stop and reset actions stop the slideshow, post the change to the
	 * UI thread and complete the delegate at once, as do unknown actions. A play action instead
	 * passes the delegate to the slideshow task, which completes it later.
	 */
	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final Type triggeringEvent)
	{
		if (action instanceof NextStateOverlayAction)
		{
			stopPlayingSlideshow();
			NextStateOverlayAction nextAction = (NextStateOverlayAction) action;

			// Without stop-at-end, navigation wraps around from the last state to the first and
			// back.
			final boolean allowCircular = !nextAction.stopAtEnd;

			if (nextAction.isForwardDirection)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_tracker.trackStart();
						switchToNextState(allowCircular);
					}
				});

			}
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_tracker.trackStart();
						switchToPreviousState(allowCircular);
					}
				});
			}
			delegate.done();
		}
		else if (action instanceof ChangeStateOverlayAction)
		{
			stopPlayingSlideshow();
			ChangeStateOverlayAction changeAction = (ChangeStateOverlayAction) action;

			final String stateId = changeAction.state;
			// Ids are looked up across all states, so a state with no view in this orientation is
			// still accepted here.
			final State state = _overlay.states.get(stateId);
			if (state != null)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_tracker.trackStart();
						switchToState(state);
					}
				});
			}
			else
			{
				DpsLog.w(DpsLogCategory.OVERLAYS, "Could not find state: " + stateId + ", for MultiStateOverlay: " + this);
			}
			delegate.done();
		}
		else if (action instanceof StopOverlayAction)
		{
			stopPlayingSlideshow();
			delegate.done();
		}
		else if (action instanceof PlaySlideshowOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					executePlayAction((PlaySlideshowOverlayAction) action, delegate, triggeringEvent);
				}
			});
		}
		else if (action instanceof ResetOverlayAction)
		{
			stopPlayingSlideshow();
			post(new Runnable()
			{
				@Override
				public void run()
				{
					resetToInitialState(false);
				}
			});
			delegate.done();
		}
		else
		{
			delegate.done();
		}
	}

	/**
	 * Publishes the current state id under the property name "state"; null means no state is
	 * shown.
	 */
	private void dispatchStateChangeForBindings(State state)
	{
		PropertyChange change = new PropertyChange();
		change.name = "state";
		change.value = state != null ? state.id : null;
		change.view = this;
		_propertyChangeSignal.dispatch(change);
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal()
	{
		return _eventSignal;
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service)
	{
		if (_stateViewsById != null)
		{
			Iterator<StateView> it = _stateViewsById.values().iterator();
			while (it.hasNext())
			{
				it.next().registerChildrenForBinding(service);
			}
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service)
	{
		Iterator<StateView> it = _stateViewsById.values().iterator();
		while (it.hasNext())
		{
			it.next().unregisterChildrenForBinding(service);
		}
	}

	/**
	 * A loop count of 0 completes at once. The new task is compared with the current one by delay,
	 * stop-at-end, direction and toggle: a different one replaces and starts, while an equal one
	 * pauses or resumes when toggle is set and otherwise changes nothing.
	 */
	synchronized void executePlayAction(final PlaySlideshowOverlayAction action, ExecutionDelegate delegate, Type triggeringEvent)
	{
		if (action.loopCount == 0)
		{
			delegate.done();
		}
		else
		{
			PlaySlideshowTask pendingTask = _playSlideshowTaskFactory.create(this, action);
			if (_playSlideshowTask == null || !_playSlideshowTask.equals(pendingTask))
			{
				stopPlayingSlideshow();
				_playSlideshowTask = pendingTask;
				_playSlideshowTask.play(delegate);
				_tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
			}
			else if (action.toggle)
			{
				if (_playSlideshowTask.isPlaying())
				{
					_playSlideshowTask.pause();
					delegate.done();
				}
				else
				{
					_playSlideshowTask.play(delegate);
					_tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
				}
			}
		}
	}

	/**
	 * With stop-at-end the end is the list's last position in the play direction, 0 in reverse and
	 * size-1 forward; otherwise a loop ends on coming back to the start, which is the current
	 * index, or the default state's index when nothing is shown. Example with 4 views at index 2
	 * looping forward: the final index is 2.
	 */
	private int getFinalIndexForSlideshowPlay(boolean stopAtEnd, boolean reverseDirection)
	{
		return stopAtEnd ? reverseDirection ? 0 : _stateViews.size() - 1 : _currentState != null ? getCurrentViewIndex() : _stateViews.indexOf(_stateViewsById.get(getDefaultState().id));
	}

	/**
	 * Cancels queued ENTERVIEW tasks for this overlay so a pending autoplay does not start after a
	 * stop.
	 */
	private void cancelPendingAutoplayTasks()
	{
		if (_bindingService != null)
		{
			_bindingService.cancelEventTasksForOverlay(_article, Type.ENTERVIEW, _overlay.id);
		}
	}

	/**
	 * Pausing cancels the task's pending delegate; the task is dropped, so a later play creates a
	 * new one.
	 */
	private synchronized void stopPlayingSlideshow()
	{
		if (_playSlideshowTask != null)
		{
			_playSlideshowTask.pause();
			_playSlideshowTask = null;
			_tracker.trackStop();
		}
		cancelPendingAutoplayTasks();
	}

	@Override
	public MultiStateOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	/**
	 * A state counts as present in an orientation only if its child list for that orientation is
	 * not empty.
	 */
	private static boolean stateChildrenAreEmptyInOrientation(State state, Orientation orientation)
	{
		List<?> childIds = orientation == Orientation.LANDSCAPE ? state.landscapeChildren : state.portraitChildren;
		return childIds.isEmpty();
	}

	/**
	 * Creates the task that executePlayAction compares with the running one.
	 */
	static class PlaySlideshowTaskFactory
	{
		public PlaySlideshowTask create(MultiStateOverlayView view, PlaySlideshowOverlayAction action)
		{
			return new PlaySlideshowTask(view, action);
		}
	}

	/**
	 * Drives automatic advancement: play subscribes to the state-changed signal and posts itself
	 * with a delay, run moves one step with wrapping, and each completed change posts the next
	 * run. A loop is counted when a change lands on _finalIndex; after the last loop the delegate
	 * is completed and the slideshow stopped.
	 */
	static class PlaySlideshowTask implements Runnable
	{
		private MultiStateOverlayView _view;
		private int _finalIndex;
		private int _loopCount;
		private final int _loopCountFromAction;
		private final int _delayInMs;
		private final boolean _stopAtEnd;
		private final boolean _reverseDirection;
		private final boolean _toggle;
		private boolean _playing;
		private boolean _isFirstSlideChange;

		private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;

		private Signal.Handler<StateView> _onSlideChangedHandler = new Signal.Handler<StateView>()
		{
			@Override
			public void onDispatch(StateView overlayView)
			{
				// Example with loopCount 2 and three views, starting at 0 forward: the final index
				// is 0, so changes to 1, 2, 0 end loop one and 1, 2, 0 end loop two, then the
				// slideshow stops. A negative count is never decremented here, so it plays until
				// paused.
				if (_loopCount > 0)
				{
					int currentIndex = _view.getCurrentViewIndex();
					// The task's own first switch to the default state is not counted, since it
					// can land on the final index before any slide has played.
					if (currentIndex == _finalIndex && !_isFirstSlideChange)
					{
						_loopCount--;
						if (_loopCount == 0)
						{
							if (_currentExecutionDelegate != null)
							{
								_currentExecutionDelegate.done();
								_currentExecutionDelegate = null;
							}
							_view.stopPlayingSlideshow();
							return;
						}
					}
				}
				_isFirstSlideChange = false;
				_view.postDelayed(PlaySlideshowTask.this, _delayInMs);
			}
		};

		public PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action)
		{
			_view = view;
			_finalIndex = view.getFinalIndexForSlideshowPlay(action.stopAtEnd, action.reverseDirection);
			_loopCountFromAction = action.loopCount;
			_loopCount = _loopCountFromAction;
			_delayInMs = action.delayInMs;
			_stopAtEnd = action.stopAtEnd;
			_reverseDirection = action.reverseDirection;
			_toggle = action.toggle;
			_playing = false;
			_isFirstSlideChange = false;
		}

		boolean isPlaying()
		{
			return _playing;
		}

		/**
		 * Does nothing while already playing. A spent task completes the delegate and resets its
		 * count so a later play starts over. Otherwise the final index is recomputed from the
		 * current position; with stop-at-end at the end already, the delegate completes at once.
		 * With no current state it first switches to the default state and lets that change start
		 * the timing.
		 */
		void play(IOverlayActionTarget.ExecutionDelegate pendingExecution)
		{
			if (!isPlaying())
			{
				if (_loopCount == 0)
				{
					if (pendingExecution != null)
					{
						pendingExecution.done();
					}
					_playing = false;
					_loopCount = _loopCountFromAction;
					return;
				}
				_finalIndex = _view.getFinalIndexForSlideshowPlay(_stopAtEnd, _reverseDirection);
				int currentIndex = _view.getCurrentViewIndex();

				if (currentIndex == _finalIndex && _stopAtEnd)
				{
					if (pendingExecution != null)
					{
						pendingExecution.done();
					}
				}
				else
				{
					// keep the delegate so it completes when the loops finish or is cancelled on pause
					_currentExecutionDelegate = pendingExecution;
					_view._stateChangedSignal.add(_onSlideChangedHandler);
					_playing = true;
					if (_view.getCurrentState() == null)
					{
						_isFirstSlideChange = true;
						_view.switchToState(_view.getDefaultState());
					}
					else
					{
						_isFirstSlideChange = false;
						_view.postDelayed(this, _delayInMs);
					}
				}
			}
		}

		/**
		 * Cancels the pending delegate and any running fade, drops the queued run and
		 * unsubscribes, so nothing advances until play is called again.
		 */
		void pause()
		{
			if (_currentExecutionDelegate != null)
			{
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			_playing = false;
			if (_view._animator != null)
			{
				_view._animator.cancel();
			}
			_view.removeCallbacks(this);
			_view._stateChangedSignal.remove(_onSlideChangedHandler);
		}

		/**
		 * Compares only action settings, not loop count or view; executePlayAction relies on this
		 * to treat a repeated play of the same action as a toggle.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof PlaySlideshowTask))
			{
				return false;
			}
			PlaySlideshowTask other = (PlaySlideshowTask) o;
			return _delayInMs == other._delayInMs && _stopAtEnd == other._stopAtEnd && _reverseDirection == other._reverseDirection && _toggle == other._toggle;
		}

		/**
		 * Each run moves one state with wrapping; the loop count is checked in the state-changed
		 * handler, not here.
		 */
		@Override
		public void run()
		{
			if (_loopCount == 0)
			{
				throw new InvalidParameterException("Cannot run a slideshow with a loop count of 0.");
			}
			if (_reverseDirection)
			{
				_view.switchToPreviousState(true);
			}
			else
			{
				_view.switchToNextState(true);
			}
		}
	}

	/**
	 * Fades one view: when an incoming view is given only it fades in, and the outgoing view is
	 * hidden at the end; with no incoming view the outgoing view fades out. Completion or
	 * cancellation ends in terminate, which runs once under the shared lock, hides the outgoing
	 * view and calls the handler.
	 */
	static class SlideshowAnimator implements Animation.AnimationListener
	{
		private final StateView _fadeInView;
		private final StateView _fadeOutView;

		private final Animation _fadeInAnimation;
		private final Animation _fadeOutAnimation;

		private final Object _synchronizer;

		private boolean _isFadeInDone;
		private boolean _isFadeOutDone;
		private boolean _isCanceled = false;
		private Signal.Handler<StateView> _handler;

		private final boolean _needsSoftwareRendering;

		public SlideshowAnimator(StateView fadeInView, StateView fadeOutView, int duration, SignalFactory signalFactory, Object synchronizer)
		{
			_fadeInView = fadeInView;
			_fadeOutView = fadeOutView;
			if (fadeInView != null)
			{
				_fadeInAnimation = new AlphaAnimation(0, 1);
				_fadeInAnimation.setDuration(duration);
				_fadeInAnimation.setAnimationListener(this);
				_fadeOutAnimation = null;
			}
			else if (fadeOutView != null)
			{
				_fadeInAnimation = null;
				_fadeOutAnimation = new AlphaAnimation(1, 0);
				_fadeOutAnimation.setDuration(duration);
				_fadeOutAnimation.setAnimationListener(this);
			}
			else
			{
				throw new InvalidParameterException("Cannot create a crossfade animation without view objects");
			}

			_synchronizer = synchronizer;

			// A missing animation counts as done, so the end of the single real animation
			// completes the pair.
			_isFadeInDone = _fadeInAnimation == null;
			_isFadeOutDone = _fadeOutAnimation == null;
			// Software layers are used only on the ICE_CREAM_SANDWICH_MR1 SDK level and set back
			// to hardware on cancel.
			_needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
		}

		public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
		{
			_handler = handler;
		}

		public void start()
		{
			synchronized (_synchronizer)
			{
				if (!_isCanceled)
				{
					if (_fadeInAnimation != null)
					{
						if (_needsSoftwareRendering)
						{
							_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
						}
						// The incoming view is made visible here, since state views are kept
						// invisible until shown.
						_fadeInView.getView().setVisibility(View.VISIBLE);
						_fadeInView.getView().startAnimation(_fadeInAnimation);
					}
					if (_fadeOutAnimation != null)
					{
						if (_needsSoftwareRendering)
						{
							_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
						}
						_fadeOutView.getView().startAnimation(_fadeOutAnimation);
					}
				}
			}
		}

		public void cancel()
		{
			terminate(false);
		}

		@Override
		public void onAnimationStart(Animation animation)
		{}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (animation == _fadeInAnimation)
			{
				_isFadeInDone = true;
			}
			else if (animation == _fadeOutAnimation)
			{
				_isFadeOutDone = true;
			}
			else
			{
				throw new InvalidParameterException("Animation unrecognized");
			}
			if (_isFadeInDone && _isFadeOutDone)
			{
				terminate(true);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{}

		/**
		 * The _isCanceled flag makes this run once, whether reached from a cancel or from the end
		 * of the animation; only a cancel clears the running animations.
		 */
		private void terminate(boolean fromAnimationEnd)
		{
			synchronized (_synchronizer)
			{
				if (!_isCanceled)
				{
					_isCanceled = true;
					if (!fromAnimationEnd)
					{
						if (_fadeInAnimation != null)
						{
							_fadeInView.getView().clearAnimation();
							_fadeInAnimation.cancel();
							if (_needsSoftwareRendering)
							{
								_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
							}
						}
						if (_fadeOutAnimation != null)
						{
							_fadeOutView.getView().clearAnimation();
							_fadeOutAnimation.cancel();
							if (_needsSoftwareRendering)
							{
								_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
							}
						}
					}
					if (_fadeOutView != null)
					{
						_fadeOutView.getView().setVisibility(View.INVISIBLE);
					}
					if (_handler != null)
					{
						// The handler receives the incoming view, which is null when fading out to
						// no state.
						_handler.onDispatch(_fadeInView);
					}
				}
			}
		}

	}

}
