/*
 * Item click handler that starts SdcardBrowserActivity for a result with request code 0, whichever
 * item was tapped. On Jelly Bean and later the new screen scales up from the tapped view's bounds;
 * older versions start it without that animation.
 */
package ch.lorleto.cr7_01.placeholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

public final class SdCardBrowserClickListener implements AdapterView.OnItemClickListener {

	private Activity _activity = null;

	private SdCardBrowserClickListener(Activity aActivity) {
		_activity = aActivity;
	}

	public static SdCardBrowserClickListener newInstance(Activity aActivity) {
		return new SdCardBrowserClickListener(aActivity);
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
		Intent intent = new Intent(_activity, SdcardBrowserActivity.class);
		// ActivityOptions and the Bundle overload of startActivityForResult exist only from Jelly
		// Bean on, which is why the NewApi lint check is suppressed above.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityOptions activityOptions =
					ActivityOptions.makeScaleUpAnimation(aView, 0, 0, aView.getWidth(), aView.getHeight());
			Bundle bundle = activityOptions.toBundle();
			_activity.startActivityForResult(intent, 0, bundle);
		}
		else {
			_activity.startActivityForResult(intent, 0);
		}
	}
}
