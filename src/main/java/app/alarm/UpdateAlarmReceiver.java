/*
 * Broadcast receiver that starts a route fetch from the remote client only when the device is
 * enabled, a Wi-Fi or mobile network is active, and at least an hour has passed since lastUpdate.
 * A static AtomicBoolean keeps runs from overlapping: it is claimed on entry and released on each
 * early return or once the background fetch returns. The fetch runs on a new thread after a
 * ten-second pause and passes the session's route-modified value.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.database.TicketSession;

import in.valrara.ticketprinter.App;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateAlarmReceiver extends BroadcastReceiver {
    private static String TAG = "AlarmReceiver";
    public static volatile Date lastUpdate = new Date(0);
    private static AtomicBoolean updating = new AtomicBoolean(false);

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // getAndSet claims the flag atomically, so a broadcast that arrives while a run is pending
        // returns at once; every later exit must reset the flag or no further updates will start.
        if (updating.getAndSet(true)) return;
        if (App.getInstance().remoteClient == null || !App.getInstance().remoteClient.mDeviceEnabled) {
            updating.set(false);
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (cm == null) ? null : cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);

        if (isConnected) {
            Log.d(TAG, "Connected to " + activeNetwork.getTypeName());
        } else {
            Log.d(TAG, "No Internet.");
            updating.set(false);
            return;
        }

        // With the initial lastUpdate of epoch 0, nextUpdate is one hour after the epoch, so the
        // first broadcast passes this check.
        Date nextUpdate = new Date(lastUpdate.getTime() + 3600 * 1000);
        Date now = new Date();

        if (now.before(nextUpdate)) {
            Log.d(TAG, "Less than one hour since last update " + lastUpdate);
            updating.set(false);
            return;
        }

        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is only printed, and the fetch still runs.
                    Thread.sleep(10 * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                App.getInstance().remoteClient.fetchRoutes(
                        TicketSession.getInstance().getRouteModified());
                Log.d(TAG, "Server updated at " + lastUpdate);
                updating.set(false);
            }
        };
        th.start();
    }
}
