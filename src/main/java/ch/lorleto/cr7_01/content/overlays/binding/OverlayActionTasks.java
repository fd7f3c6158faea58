/*
 * Runs the actions that one overlay event triggered. An EventTask walks its own copy of the action
 * list one action at a time. It reads and changes that list and its cancel flag only while holding
 * the service's lock, because the service also edits both. Link actions are opened directly and
 * the chain moves on at once. Every other action goes to the view that the service finds for its
 * target id, and that view advances the chain through the ExecutionDelegate. When the list is
 * empty or the task is cancelled, the task removes itself from the service.
 */
package ch.lorleto.cr7_01.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OpenLinkAction;
import ch.lorleto.cr7_01.foliomodel.OverlayAction;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The tasks the binding service runs for an event.
 */
public class OverlayActionTasks {

	/**
	 * The actions one event triggered, run one after the other: each starts when the previous one
	 * is done. A cancelled action drops the rest.
	 */
	static class EventTask {
		final OverlayBindingActionService _service;
		final Article _article;
		final String _sourceId;
		final OnEventOverlayBinding.Type _type;
		final List<OverlayAction> _pending;
		boolean _cancelled;

		EventTask(OverlayBindingActionService service, Article article, String sourceId, OnEventOverlayBinding.Type type, List<OverlayAction> actions) {
			_service = service;
			_article = article;
			_sourceId = sourceId;
			_type = type;
			// A private copy, so cancelEventTasksForOverlay can remove entries without changing
			// the overlay's binding list.
			_pending = new ArrayList<OverlayAction>(actions);
		}

		/**
		 * The id of the overlay an action runs on: its target, or the overlay that sent the event.
		 */
		String targetIdOf(OverlayAction action) {
			return action.targetId != null ? action.targetId : _sourceId;
		}

		void runNext() {
			final OverlayAction action;
			// Synchronized on the service, because the service changes _pending and _cancelled
			// under that same lock (cancelEventTasksForOverlay, setCurrentFolio).
			synchronized (_service) {
				if (_cancelled || _pending.isEmpty()) {
					_service.removeTask(this);
					return;
				}
				action = _pending.remove(0);
			}
			if (action instanceof OpenLinkAction) {
				// The chain goes on right after run() returns. With a confirmation dialog, the
				// next action can start before the user answers.
				new OpenLinkActionTask((OpenLinkAction) action, _sourceId).run();
				runNext();
				return;
			}
			IOverlayActionTarget target = _service.findTarget(_article, targetIdOf(action));
			// A target that is not registered, or not an action target, is skipped rather than
			// cancelling the rest of the chain.
			if (target == null) {
				DpsLog.w(DpsLogCategory.OVERLAYS, "No action target %s for %s", targetIdOf(action), action);
				runNext();
				return;
			}
			// The action runs outside the lock. A target that calls done() at once re-enters
			// runNext, so the chain recurses once for each action completed that way.
			target.executeAction(action, new IOverlayActionTarget.ExecutionDelegate() {
				private boolean _finished;

				@Override
				public void done() {
					if (finish()) {
						runNext();
					}
				}

				@Override
				public void cancel() {
					if (finish()) {
						synchronized (_service) {
							// The flag is set under the service lock. The following runNext call
							// then removes the task and drops every pending action.
							_cancelled = true;
						}
						runNext();
					}
				}

				// Only the first call returns true. If a target calls done() twice, or cancel()
				// after done(), the chain still advances only once.
				private synchronized boolean finish() {
					boolean first = !_finished;
					_finished = true;
					return first;
				}
			}, _type);
		}
	}

	/**
	 * Opens a link: navto:// and goto:// navigate inside the folio, anything else goes to an
	 * outside app. With requestNavigationConfirmation the user is asked first.
	 */
	public static class OpenLinkActionTask implements Runnable {
		@Inject
		NavigationController _navigationController;
		@Inject
		ExternalIntentHandler _externalIntentHandler;

		private final OpenLinkAction _action;
		private final String _overlayId;

		public OpenLinkActionTask(OpenLinkAction action, String overlayId) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_action = action;
			_overlayId = overlayId;
		}

		@Override
		public void run() {
			Activity activity = MainApplication.getCurrentActivity();
			// With no current activity, there is nothing to show a dialog on, so the link opens
			// without asking.
			if (_action.requestNavigationConfirmation && activity != null) {
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.open_link_confirmation, _action.uri))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openLink();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			} else {
				openLink();
			}
		}

		private void openLink() {
			Uri uri = _action.uri;
			DpsLog.d(DpsLogCategory.HYPERLINKS, "Opening link %s", uri);
			if ("navto".equalsIgnoreCase(uri.getScheme())) {
				_navigationController.handleNavToUri(uri);
			} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
				_navigationController.handleGoToUri(uri);
			} else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _overlayId, OverlayType.HYPERLINK)) {
				// A false result from the handler means no app took the URI; the failure is only
				// logged.
				DpsLog.e(DpsLogCategory.HYPERLINKS, "No available activity for %s", uri);
			}
		}
	}
}
