/*
 * Tracks the active network and whether it is connected, and dispatches a signal when either
 * changes. The state is first read in the constructor. It is read again each time an activity
 * resumes, and a connectivity receiver is registered while an activity is in the foreground.
 * updateNetworkInfo and the getters synchronize on this instance, so the NetworkInfo and the
 * connected flag are read and written together.
 */
package ch.lorleto.cr7_01.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal; 
    
    @Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Each resumed activity registers the receiver and unregisters it on pause, so it
                // listens only while an activity is in the foreground.
                activity.unregisterReceiver(_receiver);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activity.registerReceiver(_receiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
                ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Reading the current state on resume picks up changes that happened while no
                // receiver was registered.
                NetworkInfo currentInfo = connManager.getActiveNetworkInfo();
                updateNetworkInfo(currentInfo);
               
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                    Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        _networkChangedSignal = signalFactory.createSignal();
        ConnectivityManager connManager = (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This runs after the signal is created, because updateNetworkInfo may dispatch on
        // _networkChangedSignal.
        updateNetworkInfo(connManager.getActiveNetworkInfo());
    }
    
    synchronized void updateNetworkInfo(NetworkInfo newNetworkInfo) {
        boolean infoChanged = false;

        // This compares references, so a new NetworkInfo object counts as a change even when its
        // contents are the same. Example: null to a disconnected info sets _isConnected to false
        // and dispatches.
        if (_networkInfo != newNetworkInfo) {
            _networkInfo = newNetworkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            infoChanged = true;

        } else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            _isConnected = _networkInfo.isConnected();
            infoChanged = true;
        }

        if (infoChanged) {
           _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    public synchronized boolean isOnline() {
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }
    
    /**
     * Listeners receive the current NetworkInfo, which is null when no network is active.
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

}
