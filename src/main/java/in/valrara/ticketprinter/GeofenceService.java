package in.valrara.ticketprinter;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.database.BluetoothPrinter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class GeofenceService extends IntentService {

    /**
     * The reference is captured when the service is constructed, so a later replacement of
     * App.appState is not seen here.
     */
    private BluetoothPrinter appState = App.getInstance().appState;

    private static final String TAG = "GeofenceService";


    public GeofenceService() {
        super(TAG);

    }

    /**
     * Only codes 1000 to 1002 are named. Every other code is reported as "Unknown error."
     */
    private static String errorMessage(int errorCode) {

        switch (errorCode) {
            case 1000:
                return "GeoFence not available";
            case 1001:
                return "Too many GeoFences";
            case 1002:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }


    /**
     * For example, entering fences "a" and "b" gives "enter,a,b". An empty list still leaves the
     * trailing comma, as in "enter,".
     */
    private String describeEvent(int geofenceTransition, List<Geofence> triggeringGeofences) {

        ArrayList<String> triggeredGeofenceIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeredGeofenceIds.add(geofence.getRequestId());

        }

        String occurred;
        switch (geofenceTransition) {
            case 4:
                occurred = "dwell,";
                break;
            case 1:
                occurred = "enter,";
                break;
            case 2:
                occurred = "exit,";
                break;
            default:
                occurred = "unknown,";
                break;
        }

        return occurred + TextUtils.join(",", triggeredGeofenceIds);

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Entered onHandleIntent");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error events are logged and dropped without broadcasting.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, errorMessage( geofencingEvent.getErrorCode()));
            return;
        }


        int transition = geofencingEvent.getGeofenceTransition();
        // 1 = enter, 2 = exit, 4 = dwell
        if (transition == 1 || transition == 2 || transition == 4) {

            String message = describeEvent( transition , geofencingEvent.getTriggeringGeofences());
            Log.d(TAG, message);

            Log.d(TAG, "Broadcasting message");
            Intent result = new Intent("geofencing-event");
            result.putExtra("message", message);


            // Wait until the current print job has finished or failed
            while (!Thread.interrupted() && appState.printing && !appState.printFailed) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        }

        Log.d(TAG, "Exited onHandleIntent");
    }
}
