/*
 * State is kept per Article and overlay id: registrations, the last value of each property, and
 * the running event tasks. Map and task-list access happens under the service's monitor. Calls
 * into views, such as handleMatch, registerChildrenForBinding and the actions run by tasks, happen
 * after the lock is released. Each Registration hooks the view's two signals to onEvent and
 * onPropertyChange. A view registered after a property was already sent gets its match result at
 * once from the stored value.
 */
package ch.lorleto.cr7_01.content.overlays.binding;

import android.view.View;

import ch.lorleto.cr7_01.content.overlays.binding.IBindableOverlayView.Event;
import ch.lorleto.cr7_01.content.overlays.binding.IBindableOverlayView.PropertyChange;
import ch.lorleto.cr7_01.foliomodel.IOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OverlayAction;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Connects the bindable overlay views of the current folio. Views register while they are loaded;
 * an event of a view runs the actions its {@link OnEventOverlayBinding}s of that type name, on the
 * overlay (of the same article) each action targets. A property change of a view is kept and
 * passed to every view whose {@link MatchOverlayBinding} watches it.
 */
@Singleton
public class OverlayBindingActionService {

	private final Map<Article, Map<String, Registration>> _registrations = new HashMap<Article, Map<String, Registration>>();
	/** Last value of each property, keyed by overlay id + "/" + property name, per article. */
	private final Map<Article, Map<String, Object>> _properties = new HashMap<Article, Map<String, Object>>();
	private final List<OverlayActionTasks.EventTask> _tasks = new ArrayList<OverlayActionTasks.EventTask>();

	@Inject
	public OverlayBindingActionService() {
	}

	/**
	 * Drops every registration, known property and pending action of the previous folio.
	 */
	public synchronized void setCurrentFolio(Folio folio) {
		for (Map<String, Registration> registrations : _registrations.values()) {
			for (Registration registration : registrations.values()) {
				// Detaching removes the signal handlers, so views of the old folio can no longer
				// reach the service.
				registration.detach();
			}
		}
		_registrations.clear();
		_properties.clear();
		for (OverlayActionTasks.EventTask task : _tasks) {
			// A task whose action is still running may later call done or cancel. The flag makes
			// its next runNext stop instead of starting more actions.
			task._cancelled = true;
		}
		_tasks.clear();
	}

	/**
	 * Registering the same view again does nothing; a new view for the overlay replaces the old one.
	 */
	public void registerOverlay(Article article, Overlay overlay, View view) {
		if (!(view instanceof IBindableOverlayView)) {
			return;
		}
		IBindableOverlayView bindable = (IBindableOverlayView) view;
		synchronized (this) {
			Map<String, Registration> registrations = _registrations.get(article);
			if (registrations == null) {
				registrations = new HashMap<String, Registration>();
				_registrations.put(article, registrations);
			}
			Registration old = registrations.get(overlay.id);
			// The same view again returns early, so its signal handlers are not added twice.
			if (old != null && old._view == bindable) {
				return;
			}
			if (old != null) {
				old.detach();
			}
			registrations.put(overlay.id, new Registration(article, overlay, bindable));
		}
		// Nested views register outside the lock, because they call back into registerOverlay.
		bindable.registerChildrenForBinding(this);
		for (IOverlayBinding binding : overlay.bindings) {
			if (binding instanceof MatchOverlayBinding) {
				MatchOverlayBinding match = (MatchOverlayBinding) binding;
				// Same key format as onPropertyChange. Example: overlay "a", property "state"
				// gives "a/state".
				String key = match.overlayId + "/" + match.propertyName;
				Map<String, Object> properties;
				synchronized (this) {
					properties = _properties.get(article);
				}
				// Only a value already seen is applied. A property never sent produces no
				// handleMatch call.
				if (properties != null && properties.containsKey(key)) {
					bindable.handleMatch(match, match.value.equals(properties.get(key)));
				}
			}
		}
		bindable.postInitialize();
	}

	public void unregisterOverlay(Article article, Overlay overlay) {
		Registration registration;
		synchronized (this) {
			Map<String, Registration> registrations = _registrations.get(article);
			registration = registrations != null ? registrations.remove(overlay.id) : null;
		}
		if (registration != null) {
			registration.detach();
			// Child views are unregistered after this view's handlers are detached.
			registration._view.unregisterChildrenForBinding(this);
		}
	}

	/**
	 * Drops the not yet started actions of events of this type that target the overlay.
	 */
	public synchronized void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
		for (OverlayActionTasks.EventTask task : _tasks) {
			if (task._article == article && task._type == type) {
				// Walking backwards keeps remove(i) from shifting entries not yet visited.
				// Example: entries [x, y, x], target x: remove index 2, keep index 1, remove index
				// 0, leaving [y]. An action already taken by runNext is no longer in _pending and
				// is not affected.
				for (int i = task._pending.size() - 1; i >= 0; i--) {
					if (overlayId.equals(task.targetIdOf(task._pending.get(i)))) {
						task._pending.remove(i);
					}
				}
			}
		}
	}

	synchronized IOverlayActionTarget findTarget(Article article, String overlayId) {
		Map<String, Registration> registrations = _registrations.get(article);
		Registration registration = registrations != null ? registrations.get(overlayId) : null;
		// A view that is registered but cannot run actions gives null, and runNext skips the
		// action.
		return registration != null && registration._view instanceof IOverlayActionTarget ? (IOverlayActionTarget) registration._view : null;
	}

	synchronized void removeTask(OverlayActionTasks.EventTask task) {
		_tasks.remove(task);
	}

	private void onEvent(Registration source, Event event) {
		List<OverlayAction> actions = new ArrayList<OverlayAction>();
		for (IOverlayBinding binding : source._overlay.bindings) {
			// Actions are collected in the order of the bindings, so they run in that order.
			if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == event.type) {
				actions.add(((OnEventOverlayBinding) binding).action);
			}
		}
		if (!actions.isEmpty()) {
			OverlayActionTasks.EventTask task = new OverlayActionTasks.EventTask(this, source._article, source._overlay.id, event.type, actions);
			synchronized (this) {
				// The task is added before runNext, because runNext can finish the whole chain at
				// once and call removeTask.
				_tasks.add(task);
			}
			task.runNext();
		}
	}

	private void onPropertyChange(Registration source, PropertyChange change) {
		List<Registration> watchers;
		synchronized (this) {
			Map<String, Object> properties = _properties.get(source._article);
			if (properties == null) {
				properties = new HashMap<String, Object>();
				_properties.put(source._article, properties);
			}
			properties.put(source._overlay.id + "/" + change.name, change.value);
			// A snapshot, so the watchers are called outside the lock, and registration changes
			// made during handleMatch do not touch the list being walked.
			watchers = new ArrayList<Registration>(_registrations.get(source._article).values());
		}
		for (Registration watcher : watchers) {
			for (IOverlayBinding binding : watcher._overlay.bindings) {
				if (binding instanceof MatchOverlayBinding) {
					MatchOverlayBinding match = (MatchOverlayBinding) binding;
					if (source._overlay.id.equals(match.overlayId) && change.name.equals(match.propertyName)) {
						// Every watching binding is called with true or false, so a view is also
						// told when the value stops matching.
						watcher._view.handleMatch(match, match.value.equals(change.value));
					}
				}
			}
		}
	}

	/**
	 * One registered view and its signal handlers.
	 */
	private class Registration {
		final Article _article;
		final Overlay _overlay;
		final IBindableOverlayView _view;

		private final Signal.Handler<Event> _eventHandler = new Signal.Handler<Event>() {
			@Override
			public void onDispatch(Event event) {
				onEvent(Registration.this, event);
			}
		};

		private final Signal.Handler<PropertyChange> _propertyChangeHandler = new Signal.Handler<PropertyChange>() {
			@Override
			public void onDispatch(PropertyChange change) {
				onPropertyChange(Registration.this, change);
			}
		};

		Registration(Article article, Overlay overlay, IBindableOverlayView view) {
			_article = article;
			_overlay = overlay;
			_view = view;
			// The handlers are added when the Registration is created; detach() is the only place
			// they are removed.
			view.getEventSignal().add(_eventHandler);
			view.getPropertyChangeSignal().add(_propertyChangeHandler);
		}

		void detach() {
			_view.getEventSignal().remove(_eventHandler);
			_view.getPropertyChangeSignal().remove(_propertyChangeHandler);
		}
	}
}
