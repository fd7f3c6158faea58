package ch.lorleto.cr7_01.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.model.Orientation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Helper class to deal with notification needs.
 * 
 * Provides two functions:
 * a) Notification image dimensions calculator
 * b) Notification sender
 * 
 */
@Singleton
public class NotificationHelper {

	// ------------------------- LIFECYCLE ------------------------- /

	@Inject
	public NotificationHelper() {
		super();

		// NO-OP
	}

	// ---------------------------- METHODS ------------------------ /
	/**
	 * Get the preferred width for notification icons.
	 * 
	 * @return	preferred width
	 */
	public int getNotificationIconWidth() {
		// The pixel size of the dimension resource, scaled to the display density.
		return MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.notification_icon_width);
	}

	/**
	 * Get the preferred height for notification icons.
	 * 
	 * @return	preferred height
	 */
	public int getNotificationIconHeight() {
		return MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.notification_icon_width);
	}

	/**
	 * Create and send a notification to the notification system.
	 * 
	 * This is handled through the {@link NotificationManager#notify(int, Notification)} function.
	 * 
	 * @param folioTitle			folio title
	 * @param message					message to display
	 * @param icon						large notification icon
	 * @param smallIconResource small icon resource
	 * @param notificationId			notification identifier to utilize
	 */
	@SuppressLint("NewApi")
	public void sendNotification(String folioTitle, String message, Bitmap icon, int smallIconResource, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		Notification.Builder notificationBuilder;

		// Three paths by API level: Builder.build() from 16, Builder.getNotification() on 11 to
		// 15, and the legacy fields below 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notificationBuilder = new Notification.Builder(MainApplication.getAppContext());

			notificationBuilder.setContentTitle(folioTitle);
			notificationBuilder.setContentText(message);
			notificationBuilder.setLargeIcon(icon);
			notificationBuilder.setSmallIcon(smallIconResource);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Build using JellyBean's Notification.Builder
				notification = notificationBuilder.build();
			} else {
				// Build using Honeycomb's Notification.Builder
				notification = notificationBuilder.getNotification();
			}
		} else {
			// Build using the legacy Notification class
			notification = new Notification();

			// The legacy path sets only the icon and event info, so the large icon bitmap is not
			// used.
			notification.icon = smallIconResource;
			// Null content intent: tapping the notification opens nothing.
			notification.setLatestEventInfo(MainApplication.getAppContext(), folioTitle, message, null);
		}

		// everything set up, send notification to system UI
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Obtain the correct dimensions of the to-be notification preview based on the notification icon.
	 * 
	 * The function will calculate the correct bitmap dimensions for the notification picture that will
	 * be displayed to the left of the notification, depending on the target notification dimensions.
	 * 
	 * In portrait orientation the height is derived from the icon width,
	 * otherwise the width is derived from the icon height.
	 * 
	 * @param notificationDimensions	dimensions of notification icon
	 * @param orientation							icon orientation
	 * @return														dimensions of the Bitmap
	 */
	public Dimension getNotificationPreviewDimensions(TargetDimension notificationDimensions, Orientation orientation) {
		int notificationIconWidth = getNotificationIconWidth();
		int notificationIconHeight = getNotificationIconHeight();

		// Wide over narrow, e.g. 1024 / 768 = 1.333. A narrow value of 0 gives an infinite ratio,
		// which casts to Integer.MAX_VALUE.
		float aspectRatio = (float) notificationDimensions.wideDimension / notificationDimensions.narrowDimension;
		
		// final dimensions will be overwritten depending on the correct orientation
		int finalWidth = notificationIconWidth;
		int finalHeight = notificationIconHeight;
		
		// Portrait keeps the icon width and scales the height, e.g. 64 * 1.333 = 85. Otherwise the
		// height is kept and the width scaled the same way. The casts truncate.
		if (orientation == Orientation.PORTRAIT) {
			// fill space horizontally
			finalHeight = (int) (finalWidth * aspectRatio);
		} else {
			// fill space vertically
			finalWidth = (int) (finalHeight * aspectRatio);
		}

		return new Dimension(finalWidth, finalHeight);
	}
}
