package ch.lorleto.cr7_01.folioview.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.utils.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single entry point for both single touch and scale gestures.
 *
 * On a down event the view hierarchy below the root is hit-tested to find the
 * target view and its {@link ViewGroup} ancestors. Every following gesture event
 * is passed to the target first and then up through its ancestors until one of
 * them handles it.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener {
	
	/**
	 * An enum representing each type of GestureDetector.
	 * It is used by the FolioViewGestureListener to maintain which type of gesture is
	 * currently in process. Once a scale gesture has begun, normal gestures are
	 * ignored until the next down event.
	 */
	public enum GestureDetectorType {NORMAL, SCALE}	

	// Reference to the root view of the activity's view hierarchy.
	private View _root;
	
	// Receives tap events that no view in the hierarchy handled
	private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener;
	
	// The hit-tested target of a touch event (obtained by ACTION_DOWN)
	private View _target = null;
	
	// A list of all ViewGroup objects that are ancestors of the target object, nearest first
	private List<ViewGroup> _targetAncestors = null;
	
	// Used to prevent the wrong gesture from interfering 
	private GestureDetectorType _activeDetector = GestureDetectorType.NORMAL;
	
	// Set once a root view is given; no gesture is handled before that
	private boolean _gesturesEnabled = false;
	
	// Accumulated absolute scroll distance since the last down event
	private PointF _gestureMagnitude = new PointF();
	
	/**
	 * Accumulated scroll in pixels, on either axis, above which onScaleBegin refuses to start a
	 * scale gesture.
	 */
	private float _gestureHandoffThreshold;
	
	// Whether or not a gesture that is able to be recognised as a double tap
	// has been consumed by a child or not. 
	private boolean _doubleTapEligibleGestureConsumed = false;
	
	/**
	 * Reads the scroll distance beyond which a scale gesture may no longer
	 * take over from a normal gesture.
	 */
	@Inject
	public FolioViewGestureListener(Context context) {
		// getDimension returns pixels for the current display, so the threshold is compared
		// directly with the scroll distances accumulated in _gestureMagnitude.
		_gestureHandoffThreshold = context.getResources().getDimension(R.dimen.scale_threshold);
	}

	/**
	 * A null root leaves _gesturesEnabled as it was. Once enabled, it is never cleared here.
	 */
	public void setRoot(View root) {
		_root = root;
		
		if (_root != null)
			_gesturesEnabled = true;
	}
	
	public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		_unhandledOnDoubleTapListener = listener;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onDown");
		
		if (!_gesturesEnabled) {
			return false;
		}
		
		// Every gesture starts from a clean state. If no target is found, _target stays null and
		// all later events return false until the next down.
		_target = null;
		_activeDetector = GestureDetectorType.NORMAL;
		_gestureMagnitude.set(0, 0);
		
		// Ancestors are prepended, so after the search the list runs from the nearest parent to
		// the root.
		_targetAncestors = new ArrayList<ViewGroup>();
		
		if (_root instanceof ViewGroup) {
			_targetAncestors.add(0, (ViewGroup)_root);
			
			// The subtree is searched before the root is offered the down event itself. The root
			// only becomes the target when no descendant accepts.
			if (recursiveOnDownTargetFinder(event, (ViewGroup) _root)) {
				callOnDowns(event);
				return true;
			}
			else
				_targetAncestors.clear();
		}
		
		if (_root instanceof OnGestureListener) {
			if (((OnGestureListener) _root).onDown(event)) {
				_target = _root;
				return true;
			}
			else {
				return false;
			}
		} else if (_root instanceof HasOnGestureListener) {
			if (((HasOnGestureListener) _root).getOnGestureListener().onDown(event)) {
				_target = _root;
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * Every ancestor gets onDown whatever it returns, so any of them can later take over scroll,
	 * fling or tap events. The target has already received its onDown during the search.
	 */
	private void callOnDowns(MotionEvent event) {
		for (ViewGroup group : _targetAncestors) {
			if (group instanceof OnGestureListener) {
				((OnGestureListener) group).onDown(event);
			} else if (group instanceof HasOnGestureListener) {
				((HasOnGestureListener) group).getOnGestureListener().onDown(event);
			}
		}
	}
	
	private boolean recursiveOnDownTargetFinder(MotionEvent event, ViewGroup group) {
		// Children are walked from last to first, so the child drawn on top is hit-tested first.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			
			View child = group.getChildAt(i);
			
			if (childViewVisibilityTest(child)) {
				if (UiUtils.childViewHitTest(child, event.getRawX(), event.getRawY())) {
					if (child instanceof ViewGroup) {
						// The group is pushed before its children are searched. It is popped again
						// if none of them accepts, so the list only ever holds the chain to the
						// target.
						_targetAncestors.add(0, (ViewGroup)child);
						
						if (recursiveOnDownTargetFinder(event, (ViewGroup) child)) {
							return true;
						} else {
							_targetAncestors.remove(0);
						}
					}
					
					// A group whose children all declined can still be the target itself, in which
					// case it is not in the ancestor list.
					if (child instanceof OnGestureListener) {
						if (((OnGestureListener) child).onDown(event)) {
							_target = child;	
							return true;
						}										
					} else if (child instanceof HasOnGestureListener) {
						if (((HasOnGestureListener) child).getOnGestureListener().onDown(event)) {
							_target = child;
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * @param event
	 *            The final event associated with this gesture.
	 */
	public boolean onUp(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onUp");
		if (!_gesturesEnabled) {
			return false;
		}
		
		if (_target != null) {
			View target = _target;

			boolean handled = false;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();
			
			// The event bubbles from the target through its ancestors, nearest first, until one
			// returns true.
			while (true) {
				if (target instanceof OnGestureListener) {
					if (((OnGestureListener) target).onUp(event)) {
						handled = true;
						break;
					}
				} else if (target instanceof HasOnGestureListener) {
					if (((HasOnGestureListener) target).getOnGestureListener().onUp(event)) {
						handled = true;
						break;
					}
				}

				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}

			// Every ancestor above the one that handled it still gets onUp, so each view in the
			// chain sees the gesture end. Views already visited above have had it once.
			while (handled && ancestors.hasNext()) {
				ViewGroup ancestor = ancestors.next();
				if (ancestor instanceof OnGestureListener) {
					((OnGestureListener) ancestor).onUp(event);
				} else if (ancestor instanceof HasOnGestureListener) {
					((HasOnGestureListener) ancestor).getOnGestureListener().onUp(event);
				}
			}
			
			return handled;
		}
		
		return false;
	}

	/**
	 * Offers the scroll distance to the target and then to its ancestors. Whatever
	 * part a view scrolls is subtracted, and the remainder is offered again starting
	 * from the target, until nothing is left or no view takes any of it.
	 */
	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		DpsLog.d(DpsLogCategory.GESTURE, "onScroll");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			return false;
		}
		
		if (_target == null) {
			return false;
		}
		
		updateGestureMagnitude(distanceX, distanceY);
		
		// Distances are rounded to whole pixels, for example 3.6 becomes 4 and -2.4 becomes -2.
		OnGestureListener.Vector2D distance = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
		
		View view = _target;

		ListIterator<ViewGroup> ancestors = _targetAncestors.listIterator();

		OnGestureListener.Vector2D variation;
		
		do {
			if (view instanceof OnGestureListener) {
				if ((variation = handleScroll((OnGestureListener) view, distance, ancestors)) != null) {
					distance.x -= variation.x;
					distance.y -= variation.y;
					// handleScroll rewinds the ancestor iterator to its start with previous().
					// Restarting at _target therefore restarts the whole walk on the remaining
					// distance. Example: distance 10 with the target scrolling 4 leaves 6, which
					// is offered to the target again.
					view = _target;
					continue;
				}
			} else if (view instanceof HasOnGestureListener) {
				if ((variation = handleScroll(((HasOnGestureListener) view).getOnGestureListener(), distance, ancestors)) != null) {
					distance.x -= variation.x;
					distance.y -= variation.y;
					view = _target;
					continue;
				}
			}
			
			view = ancestors.hasNext() ? ancestors.next() : null;
		} while (!distance.equals(0, 0) && view != null);

		// Once a target exists, the scroll is reported as handled even if no view moved.
		return true;
	}
	
	/**
	 * Lets the listener scroll if it can, after every ancestor already visited
	 * (and the target) had the chance to limit the scroll delta.
	 *
	 * @return the amount scrolled, or null if the listener cannot scroll
	 */
	private OnGestureListener.Vector2D handleScroll(OnGestureListener listener, OnGestureListener.Vector2D distance,
			ListIterator<ViewGroup> ancestors) {

		OnGestureListener.Vector2D scrollResult = null;
		
		// A null descriptor means this listener cannot scroll, and the walk moves on to the next
		// ancestor.
		OnGestureListener.ScrollDescriptor scroll = listener.canScroll(distance);
		if (scroll != null) {
			OnGestureListener.Vector2D scrollTest = scroll.delta;

			// This walks back over the ancestors already visited, from the listener's position
			// towards the target. Each one may shrink the delta. It also leaves the iterator at
			// its start.
			while (ancestors.hasPrevious()) {
				View ancestor = ancestors.previous();

				// Identity check against the view and its exposed listener, so the listener's own
				// view does not limit its own scroll.
				if (ancestor != listener && !(ancestor instanceof HasOnGestureListener
						&& ((HasOnGestureListener) ancestor).getOnGestureListener() == listener)) {
					if (ancestor instanceof OnGestureListener) {
						scrollTest = ((OnGestureListener) ancestor).allowScroll(scrollTest);
					} else if (ancestor instanceof HasOnGestureListener) {
						scrollTest = ((HasOnGestureListener) ancestor).getOnGestureListener().allowScroll(scrollTest);
					}
				}
			}
			
			// The target sits outside the ancestor list, so it is consulted separately. This only
			// happens when it implements OnGestureListener directly.
			if (listener != _target && _target instanceof OnGestureListener) {
				scrollTest = ((OnGestureListener) _target).allowScroll(scrollTest);
			}
			
			scrollResult = listener.doScroll(scrollTest, distance, scroll);
		}
		
		return scrollResult;
	}
	
	private void updateGestureMagnitude(float distanceX, float distanceY) {
		// Absolute values, so scrolling back and forth still counts. For example, +5 then -5 on x
		// gives 10, not 0.
		_gestureMagnitude.x += Math.abs(distanceX);
		_gestureMagnitude.y += Math.abs(distanceY);
	}
	
	/**
	 * @param event1
	 *            The event at the start of this fling gesture.
	 * @param event2
	 *            The event at the end of this fling gesture.
	 * @param velocityX
	 *            The speed of the fling on the x axis.
	 * @param velocityY
	 *            The speed of the fling on the y axis.
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		DpsLog.d(DpsLogCategory.GESTURE, "onFling");
		
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			return false;
		}
		
		if (_target == null) {
			return false;
		}
		
		View ancestor = _target;

		Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

		while (true) {
			if (ancestor instanceof OnGestureListener) {
				// The first view in the chain that accepts the fling ends the dispatch.
				if (((OnGestureListener) ancestor).onFling(event1, event2, velocityX, velocityY)) {
					return true;
				}
			} else if (ancestor instanceof HasOnGestureListener) {
				if (((HasOnGestureListener) ancestor).getOnGestureListener().onFling(event1, event2, velocityX, velocityY)) {
					return true;
				}
			}

			ancestor = ancestors.hasNext() ? ancestors.next() : null;

			if (ancestor == null) {
				break;
			}
		}

		return false;
	}

	/**
	 * 
	 * @param event
	 *            The initial on down motion event that is a part of the gesture.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onLongPress");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			return;
		}
		
		if (_target != null) {
			View target = _target;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				// Only the nearest view able to listen receives the long press. Its return value
				// is not consulted.
				if (target instanceof OnGestureListener) {
					((OnGestureListener) target).onLongPress(event);
					break;
				} else if (target instanceof HasOnGestureListener) {
					((HasOnGestureListener) target).getOnGestureListener().onLongPress(event);
					break;
				}
				
				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
		}
	}
	
	/**
	 * 
	 * @param event
	 *            The initial on down motion event that is a part of the gesture.
	 */
	@Override
	public void onShowPress(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onShowPress");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			return;
		}
		
		if (_target != null) {
			View target = _target;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				// As with long press, only the nearest listening view is told.
				if (target instanceof OnGestureListener) {
					((OnGestureListener) target).onShowPress(event);
					break;
				} else if (target instanceof HasOnGestureListener) {
					((HasOnGestureListener) target).getOnGestureListener().onShowPress(event);
					break;
				}
				
				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
		}
	}
	
	/**
	 * @param event
	 *            The up motion event that completed the first tap
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapUp");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			return false;
		}
		
		if (_target != null && !_doubleTapEligibleGestureConsumed) {
			View target = _target;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				if (target instanceof OnGestureListener) {
					if (((OnGestureListener) target).onSingleTapUp(event)) {
						// Marks the tap as used, so the following onSingleTapConfirmed or
						// onDoubleTap is not dispatched again. Those methods clear the flag.
						_doubleTapEligibleGestureConsumed = true;
						return true;
					}
				} else if (target instanceof HasOnGestureListener) {
					if (((HasOnGestureListener) target).getOnGestureListener().onSingleTapUp(event)) {
						_doubleTapEligibleGestureConsumed = true;
						return true;
					}
				}
				
				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
		}
	
		return false;
	}

	/**
	 * @param event
	 *            The down motion event of the single tap.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapConfirmed");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			// The flag is reset here as well, so a tap consumed during a scale gesture does not
			// block the next one.
			_doubleTapEligibleGestureConsumed = false;
			return false;
		}
		
		if (_target != null && !_doubleTapEligibleGestureConsumed) {
			View target = _target;
			
			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				if (target instanceof GestureDetector.OnDoubleTapListener) {
					if (((GestureDetector.OnDoubleTapListener) target).onSingleTapConfirmed(event)) {
						return true;
					}
				} else if (target instanceof HasOnDoubleTapListener) {
					if (((HasOnDoubleTapListener) target).getOnDoubleTapListener().onSingleTapConfirmed(event)) {
						return true;
					}
				}

				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
			
			// Reached when no view in the chain accepted the confirmed tap.
			if (_unhandledOnDoubleTapListener != null) {
				return _unhandledOnDoubleTapListener.onSingleTapConfirmed(event);
			}
		} else if (!_doubleTapEligibleGestureConsumed) {
			if (_unhandledOnDoubleTapListener != null) {
				return _unhandledOnDoubleTapListener.onSingleTapConfirmed(event);
			}
		} else {
			// The single tap was already handled in onSingleTapUp. Clearing the flag re-arms
			// dispatch for the next tap.
			_doubleTapEligibleGestureConsumed = false;
		}
	
		return false;
	}

	/**
	 * @param event
	 *            The first down motion event of the two-tap
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTap");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			_doubleTapEligibleGestureConsumed = false;
			return false;
		}
		
		if (_target != null && !_doubleTapEligibleGestureConsumed) {
			View target = _target;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				if (target instanceof GestureDetector.OnDoubleTapListener) {
					if (((GestureDetector.OnDoubleTapListener) target).onDoubleTap(event)) {
						return true;
					}
				} else if (target instanceof HasOnDoubleTapListener) {
					if (((HasOnDoubleTapListener) target).getOnDoubleTapListener().onDoubleTap(event)) {
						return true;
					}
				}

				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
			
			if (_unhandledOnDoubleTapListener != null) {
				return _unhandledOnDoubleTapListener.onDoubleTap(event);
			}
		} else if (!_doubleTapEligibleGestureConsumed) {
			if (_unhandledOnDoubleTapListener != null) {
				return _unhandledOnDoubleTapListener.onDoubleTap(event);
			}
		} else {
			_doubleTapEligibleGestureConsumed = false;
		}
		
		return false;
	}

	/**
	 * @param event
	 *            The motion event that occurred during the double-tap gesture.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTapEvent");
		if (_activeDetector != GestureDetectorType.NORMAL || !_gesturesEnabled) {
			return false;
		}
		
		// Unlike onSingleTapConfirmed and onDoubleTap, this ignores
		// _doubleTapEligibleGestureConsumed.
		if (_target != null) {
			View target = _target;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				if (target instanceof GestureDetector.OnDoubleTapListener) {
					if (((GestureDetector.OnDoubleTapListener) target).onDoubleTapEvent(event)) {
						return true;
					}
				} else if (target instanceof HasOnDoubleTapListener) {
					if (((HasOnDoubleTapListener) target).getOnDoubleTapListener().onDoubleTapEvent(event)) {
						return true;
					}
				}

				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
			
			if (_unhandledOnDoubleTapListener != null) {
				return _unhandledOnDoubleTapListener.onDoubleTapEvent(event);
			}
		} else if (_unhandledOnDoubleTapListener != null) {
			return _unhandledOnDoubleTapListener.onDoubleTapEvent(event);
		} 
		
		return false;
	}

	/**
	 * @param detector scale gesture detector the event originates from
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		DpsLog.d(DpsLogCategory.GESTURE, "onScale");
		// This does not check _activeDetector. Scale updates reach the chain even while a normal
		// gesture is active.
		if (!_gesturesEnabled) {
			return false;
		}
		
		if (_target == null) {
			return false;
		}
		
		View target = _target;

		Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

		while (true) {
			if (target instanceof ScaleGestureDetector.OnScaleGestureListener) {
				if (((ScaleGestureDetector.OnScaleGestureListener) target).onScale(detector)) {
					return true;
				}
			} else if (target instanceof HasOnScaleGestureListener) {
				if (((HasOnScaleGestureListener) target).getOnScaleGestureListener().onScale(detector)) {
					return true;
				}
			}

			target = ancestors.hasNext() ? ancestors.next() : null;

			if (target == null) {
				break;
			}
		}

		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		DpsLog.d(DpsLogCategory.GESTURE, "onScaleBegin");
		if (!_gesturesEnabled) {
			return false;
		}
		
		if (_target == null) {
			return false;
		}

		// Too much scrolling has already happened for a scale gesture to take over
		if (_activeDetector != GestureDetectorType.SCALE && _gestureMagnitude.x > _gestureHandoffThreshold
				|| _gestureMagnitude.y > _gestureHandoffThreshold) {
			return false;
		}
		
		View target = _target;

		Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

		while (true) {
			if (target instanceof ScaleGestureDetector.OnScaleGestureListener) {
				if (((ScaleGestureDetector.OnScaleGestureListener) target).onScaleBegin(detector)){
					// On the first acceptance, normal gestures are switched off and every other
					// view in the chain is told to cancel. A repeated begin in the same gesture
					// skips this.
					if (_activeDetector != GestureDetectorType.SCALE) {
						_activeDetector = GestureDetectorType.SCALE;
						cancelPreviousTargetGestures(target);
					}
					
					return true;
				}
			} else if (target instanceof HasOnScaleGestureListener) {
				if (((HasOnScaleGestureListener) target).getOnScaleGestureListener().onScaleBegin(detector)){
					if (_activeDetector != GestureDetectorType.SCALE) {
						_activeDetector = GestureDetectorType.SCALE;
						cancelPreviousTargetGestures(target);
					}

					return true;
				}
			}

			target = ancestors.hasNext() ? ancestors.next() : null;

			if (target == null) {
				break;
			}
		}

		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		DpsLog.d(DpsLogCategory.GESTURE, "onScaleEnd");
		// Every view in the chain gets onScaleEnd, not only the one that accepted onScaleBegin.
		if (_gesturesEnabled && _target != null) {
			View target = _target;

			Iterator<ViewGroup> ancestors = _targetAncestors.iterator();

			while (true) {
				if (target instanceof ScaleGestureDetector.OnScaleGestureListener) {
					((ScaleGestureDetector.OnScaleGestureListener) target).onScaleEnd(detector);
				} else if (target instanceof HasOnScaleGestureListener) {
					((HasOnScaleGestureListener) target).getOnScaleGestureListener().onScaleEnd(detector);
				}
				
				target = ancestors.hasNext() ? ancestors.next() : null;

				if (target == null) {
					break;
				}
			}
		}
	}	
		
	/**
	 * Cancels the current gesture on the target and its ancestors, except on the
	 * given view.
	 */
	private void cancelPreviousTargetGestures(View exception) {
		// exception is matched by identity against the target and each ancestor.
		if (_target != null) {
			if (_target != exception) {
				if (_target instanceof OnGestureListener) {
					((OnGestureListener) _target).onCancel();
				} else if (_target instanceof HasOnGestureListener) {
					((HasOnGestureListener) _target).getOnGestureListener().onCancel();
				}
			}
			
			for (ViewGroup target : _targetAncestors) {
				if (target != exception) {
					if (target instanceof OnGestureListener) {
						((OnGestureListener) target).onCancel();
					} else if (target instanceof HasOnGestureListener) {
						((HasOnGestureListener) target).getOnGestureListener().onCancel();
					}
				}
			}
		}
	}
	
	/**
	 * Hidden or gone children can still receive touches if they implement VisibilityOverrider and
	 * report themselves as acting visible.
	 */
	private boolean childViewVisibilityTest(View child) {
		return child.getVisibility() == View.VISIBLE
			   || (child instanceof VisibilityOverrider 
			   && ((VisibilityOverrider)child).actingVisible());	
	}
}
