/*
 * Drives OverlayBindingActionService with fake overlay views that record what it does to them. A
 * view publishes events and property changes through its signals, and the service answers by
 * running bound actions on target views, reporting matches, or queuing actions. The tests cover
 * click-triggered actions, state matching including replay to a view registered later, and
 * dropping the queued enter-view actions of a cancelled sequence.
 */
package ch.lorleto.cr7_01.content.overlays.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.foliomodel.ButtonOverlay;
import ch.lorleto.cr7_01.foliomodel.ChangeStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.NextStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OverlayAction;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.PlaySlideshowOverlayAction;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayBindingActionServiceTest {
	/**
	 * A new service per test, because JUnit creates a fresh test instance for each test method.
	 */
	private final OverlayBindingActionService _service = new OverlayBindingActionService();
	private ButtonOverlay _button;
	private MultiStateOverlay _slideshow;
	private FakeView _buttonView;
	private FakeView _slideshowView;

	@Before
	public void setUp() {
		_button = new ButtonOverlay("button");
		_slideshow = new MultiStateOverlay("slideshow");
		_buttonView = new FakeView(_button);
		_slideshowView = new FakeView(_slideshow);
		// Each test runs with no current folio, and every registration below also passes null for
		// its first argument.
		_service.setCurrentFolio(null);
	}

	/**
	 * Builds an event binding of the given type whose action runs on the overlay with targetId.
	 */
	private static OnEventOverlayBinding bind(OnEventOverlayBinding.Type type, OverlayAction action, String targetId) {
		OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
		action.targetId = targetId;
		binding.action = action;
		return binding;
	}

	@Test
	public void clickRunsBoundActionOnTarget() {
		ChangeStateOverlayAction change = new ChangeStateOverlayAction();
		_button.bindings.add(bind(OnEventOverlayBinding.Type.CLICK, change, "slideshow"));
		// The target slideshow is registered, so the button's binding can reach its view.
		_service.registerOverlay(null, _slideshow, _slideshowView);
		_service.registerOverlay(null, _button, _buttonView);

		// A double click does not fire a binding made for a single click.
		_buttonView.send(OnEventOverlayBinding.Type.DOUBLECLICK);
		assertEquals(0, _slideshowView.executed.size());
		_buttonView.send(OnEventOverlayBinding.Type.CLICK);
		assertEquals(1, _slideshowView.executed.size());
		// The target gets the same action instance held by the binding.
		assertSame(change, _slideshowView.executed.get(0));
	}

	@Test
	public void matchBindingSelectsWhileStateMatches() {
		MatchOverlayBinding match = new MatchOverlayBinding();
		match.overlayId = "slideshow";
		// The button is selected while the slideshow's "state" property equals "two".
		match.propertyName = "state";
		match.value = "two";
		match.attributeToSet = "selected";
		_button.bindings.add(match);
		_service.registerOverlay(null, _slideshow, _slideshowView);
		_service.registerOverlay(null, _button, _buttonView);

		// A "state" change from the slideshow view is reported to the button as a match, and a
		// later non-matching value as a non-match.
		_slideshowView.publishState("two");
		assertEquals(Boolean.TRUE, _buttonView.matched);
		_slideshowView.publishState("one");
		assertEquals(Boolean.FALSE, _buttonView.matched);

		// A view registered later gets the state known so far.
		FakeView rebuilt = new FakeView(_button);
		_slideshowView.publishState("two");
		_service.registerOverlay(null, _button, rebuilt);
		assertEquals(Boolean.TRUE, rebuilt.matched);
	}

	@Test
	public void stoppedAutoplayDropsPendingEnterViewActions() {
		// Both actions have a null target; the assertions show they run on the slideshow's own
		// view.
		_slideshow.bindings.add(bind(OnEventOverlayBinding.Type.ENTERVIEW, new PlaySlideshowOverlayAction(), null));
		_slideshow.bindings.add(bind(OnEventOverlayBinding.Type.ENTERVIEW, new NextStateOverlayAction(), null));
		// The view holds the delegate instead of finishing, so the second enter-view action stays
		// queued behind the first.
		_slideshowView.finishAtOnce = false;
		_service.registerOverlay(null, _slideshow, _slideshowView);

		_slideshowView.send(OnEventOverlayBinding.Type.ENTERVIEW);
		// Only the first action ran; the second waits until the first reports done.
		assertEquals(1, _slideshowView.executed.size());
		_service.cancelEventTasksForOverlay(null, OnEventOverlayBinding.Type.ENTERVIEW, "slideshow");
		// Finishing the first action after the cancel runs nothing more, so the count stays at
		// one.
		_slideshowView.lastDelegate.done();
		assertEquals(1, _slideshowView.executed.size());
	}

	/** A bindable overlay view that records what the service does to it. */
	static class FakeView extends View implements IBindableOverlayView, IOverlayActionTarget {
		final Overlay overlay;
		/**
		 * Signals the service reads; send and publishState dispatch through them.
		 */
		final SignalFactory.SignalImpl<Event> events = new SignalFactory().createSignal();
		final SignalFactory.SignalImpl<PropertyChange> changes = new SignalFactory().createSignal();
		final List<OverlayAction> executed = new ArrayList<OverlayAction>();
		/**
		 * When true, each action reports done at once; when false, the test finishes it by hand
		 * through lastDelegate.
		 */
		boolean finishAtOnce = true;
		ExecutionDelegate lastDelegate;
		/**
		 * Null until the service first calls handleMatch.
		 */
		Boolean matched;

		FakeView(Overlay overlay) {
			super(RuntimeEnvironment.getApplication());
			this.overlay = overlay;
		}

		/**
		 * Dispatches an event of the given type with this view as its source.
		 */
		void send(OnEventOverlayBinding.Type type) {
			Event event = new Event();
			event.type = type;
			event.view = this;
			events.dispatch(event);
		}

		/**
		 * Publishes a change of the "state" property, the name the match binding in the test
		 * listens to.
		 */
		void publishState(String state) {
			PropertyChange change = new PropertyChange();
			change.name = "state";
			change.value = state;
			change.view = this;
			changes.dispatch(change);
		}

		/**
		 * Records the action and its delegate, and finishes at once unless finishAtOnce is false.
		 */
		@Override
		public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
			executed.add(action);
			lastDelegate = delegate;
			if (finishAtOnce) {
				delegate.done();
			}
		}

		@Override
		public void handleMatch(MatchOverlayBinding binding, boolean isMatch) {
			matched = isMatch;
		}

		@Override
		public Signal<Event> getEventSignal() {
			return events;
		}

		@Override
		public Signal<PropertyChange> getPropertyChangeSignal() {
			return changes;
		}

		/**
		 * No child overlays, so there is nothing to register with the service.
		 */
		@Override
		public void registerChildrenForBinding(OverlayBindingActionService service) {
		}

		@Override
		public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		}

		@Override
		public Overlay getData() {
			return overlay;
		}

		@Override
		public Article getArticle() {
			// The fake belongs to no article.
			return null;
		}

		@Override
		public void postInitialize() {
		}

		@Override
		public void resetToInitialState() {
		}

		@Override
		public View getView() {
			return this;
		}

		@Override
		public IContentLifecycle getLifecycleDelegate() {
			return null;
		}

		@Override
		public boolean setLayerType(int layerType) {
			return false;
		}
	}
}
