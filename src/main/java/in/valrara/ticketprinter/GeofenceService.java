/*
 * Runs on the IntentService worker thread for each geofencing intent. A valid enter, exit or dwell
 * event is turned into a text message, which is sent as a local "geofencing-event" broadcast under
 * the "message" extra. Before broadcasting, it waits while the Bluetooth printer is printing and
 * has not failed, so listeners get the event after the current print job. Events that carry an
 * error are logged and not broadcast, and so are any other transitions.
 */
package in.valrara.ticketprinter;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import app.database.BluetoothPrinter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class GeofenceService extends IntentService {

    /**
     * The reference is captured when the service is constructed, so a later replacement of
     * App.bluetoothPrinter is not seen here.
     */
    private BluetoothPrinter bluetoothPrinter = App.getInstance().bluetoothPrinter;

    private static final String TAG = "GeofenceService";


    /**
     * IntentService uses this name for its worker thread.
     */
    public GeofenceService() {
        super(TAG);

    }

    /**
     * Only the three geofence status codes are named; every other code is "Unknown error."
     */
    private static String errorMessage(int errorCode) {

        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }


    /**
     * Builds the transition label followed by the triggering geofence request IDs, separated by
     * commas; for example ENTER with IDs a and b gives "enter,a,b", and an empty list gives just
     * "enter,".
     */
    private String describeEvent(int geofenceTransition, List<Geofence> triggeringGeofences) {

        ArrayList<String> triggeredGeofenceIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeredGeofenceIds.add(geofence.getRequestId());

        }

        String occurred;
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                occurred = "dwell,";
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                occurred = "enter,";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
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
        // An error event is logged with its named status, and nothing is broadcast.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, errorMessage( geofencingEvent.getErrorCode()));
            return;
        }


        int transition = geofencingEvent.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT
                || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {

            String message = describeEvent( transition , geofencingEvent.getTriggeringGeofences());
            Log.d(TAG, message);

            Log.d(TAG, "Broadcasting message");
            Intent result = new Intent("geofencing-event");
            result.putExtra("message", message);


            // Wait until the current print job has finished or failed
            while (!Thread.interrupted() && bluetoothPrinter.printing && !bluetoothPrinter.printFailed) {
                try {
                    // Polls every 250 ms; the loop ends once printing is false, printFailed is
                    // true, or the interrupted flag is seen at the loop check.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // LocalBroadcastManager delivers only to receivers registered in this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        }

        Log.d(TAG, "Exited onHandleIntent");
    }
}
