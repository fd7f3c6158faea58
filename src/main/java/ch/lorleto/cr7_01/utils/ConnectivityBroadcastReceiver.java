package ch.lorleto.cr7_01.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ch.lorleto.cr7_01.MainApplication;

import javax.inject.Inject;

/**
 * Hands each connectivity change to {@link NetworkUtils}.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @Inject
    NetworkUtils _networkUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injected here, not in the constructor: NetworkUtils builds its receiver while it is
        // itself being built.
        if (_networkUtils == null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _networkUtils.updateNetworkInfo(connManager.getActiveNetworkInfo());
    }
}
