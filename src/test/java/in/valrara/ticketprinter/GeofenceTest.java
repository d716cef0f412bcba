/*
 * Robolectric tests that feed GeofenceService intents shaped like those from Play services and
 * check what reaches the main screen. setUp starts the main screen on route 0 and records, in
 * order, the "message" extra of every local "geofencing-event" broadcast. event() builds a
 * geofence, marshals it to bytes and puts it under the extra keys the location library reads,
 * together with the transition code. handle() runs the service synchronously on that intent. The
 * stage spinners show what the service changed.
 */
package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * The receiver fills this list on the main thread when idle() delivers the broadcasts. Its
     * toString gives "[a, b]" for the assertions.
     */
    private final List<String> messages = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(ROUTES);
        activity = startMain(0);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("geofencing-event"));
    }

    /** The Intent Play services starts GeofenceService with. */
    private static Intent event(int transition, String stop) {
        // The stop name goes in as the request id, which the broadcast message echoes back.
        Geofence geofence = new Geofence.Builder().setRequestId(stop).setCircularRegion(1, 2, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(1000).setTransitionTypes(transition).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        // The geofence list extra holds each geofence as marshalled parcel bytes.
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    private static void handle(Intent intent) {
        // handleIntent runs the service's work on the test thread, so this call returns only once
        // the service is done.
        Robolectric.buildIntentService(GeofenceService.class, intent).handleIntent();
    }

    @Test
    public void enteringAStopMakesItTheFromStageAfterThePrintInProgress() throws Exception {
        // This marks a print as in progress. The background thread clears the flag after 600 ms.
        MainActivity.getPrinter(activity).printing = true;
        new Thread(() -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException ignored) {
            }
            MainActivity.getPrinter(activity).printing = false;
        }).start();
        long start = System.currentTimeMillis();
        handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "Market"));
        // The service waited for the print flag to clear before acting, so at least 600 ms passed.
        assertTrue(System.currentTimeMillis() - start >= 600);
        idle();
        // The message is the transition name, a comma, then the stop name.
        assertEquals("[enter,Market]", messages.toString());
        assertEquals("Market", ((Spinner) activity.findViewById(R.id.fromSpinner)).getSelectedItem());
        assertEquals("Hospital", ((Spinner) activity.findViewById(R.id.toSpinner)).getSelectedItem());
    }

    @Test
    public void errorsAreLoggedAndExitAndDwellAreNamed() {
        // The gms_error_code extra marks the event as failed. The service logs it and broadcasts
        // nothing.
        handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "Market").putExtra("gms_error_code", 1000));
        idle();
        assertTrue(messages.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GeofenceService").stream().anyMatch(log -> log.msg.equals("GeoFence not available")));
        handle(event(Geofence.GEOFENCE_TRANSITION_EXIT, "Central"));
        handle(event(Geofence.GEOFENCE_TRANSITION_DWELL, "Airport"));
        idle();
        assertEquals("[exit,Central, dwell,Airport]", messages.toString());
        // Both events are named in the messages. The from stage reads Central, not Airport, so the
        // dwell event did not move it.
        assertEquals("Central", ((Spinner) activity.findViewById(R.id.fromSpinner)).getSelectedItem());
    }
}
