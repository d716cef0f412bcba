/*
 * Robolectric tests of the settings screen opened from the main screen's menu. They cover the PIN,
 * preference edits reaching the main screen, remote registration against a local RemoteServer, and
 * the link to the route editor. openSettings() checks that the main screen asked for
 * SettingsActivity for a result, then builds the activity from that intent. change() stands in for
 * a user edit: it runs the preference's change listener and writes the value only when the
 * listener accepts it. Results go back to the main screen through receiveResult, after which
 * RouteData and the route list reflect the changes.
 */
package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import app.database.ActionThrottle;
import app.database.Md5Hasher;
import app.database.RouteData;
import app.database.TicketSession;
import remote.RemoteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset(ROUTES);
        ActionThrottle.getInstance().reset();
        main = startMain(-1);
    }

    private SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The main screen starts settings for a result, so the intent comes from the
        // started-for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private static Preference preference(Activity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    private static boolean change(Activity settings, String key, String value) {
        Preference preference = preference(settings, key);
        // With no listener, the preference takes any value. Otherwise the listener's verdict
        // decides whether the value is stored, and that verdict is returned.
        boolean keep = preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (keep)
            PreferenceManager.getDefaultSharedPreferences(settings).edit().putString(key, value).commit();
        idle();
        return keep;
    }

    private static SharedPreferences prefs() {
        // This is the default preference file, the same one the settings screen writes through
        // change().
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The snackbar's text once it is on screen: it may come after the first look, since a snackbar
     *  left from an earlier test can hold Material's shared SnackbarManager until it is dismissed. */
    private static String snackbar(Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void pinIsStoredHashedAndAnEmptyPinClearsIt() throws Exception {
        SettingsActivity settings = openSettings();
        change(settings, "pref_pin", "2468");
        // The stored value is the device-bound hash of the PIN, not the digits.
        assertEquals(Md5Hasher.hashWithDeviceId("2468"), prefs().getString("pref_pin", null));
        change(settings, "pref_pin", "");
        // An empty PIN is stored as an empty string rather than hashed.
        assertEquals("", prefs().getString("pref_pin", null));
        assertEquals("PIN cleared.", snackbar(settings));
    }

    @Test
    public void storedPinIsAskedForOnOpening() {
        prefs().edit().putString("pref_pin", Md5Hasher.hashWithDeviceId("2468")).commit();
        SettingsActivity settings = openSettings();
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the PIN", shadowOf(pinDialog).getMessage().toString());
        EditText pin = (EditText) shadowOf(pinDialog).getView();
        pin.setText("1111");
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong PIN shows an error dialog while the PIN dialog stays open for another try.
        assertEquals("Wrong PIN.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(pinDialog.isShowing());
        pin.setText("2468");
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pinDialog.isShowing());

        SettingsActivity again = openSettings();     // within 5 s of leaving: no PIN asked
        // The latest dialog is not the PIN dialog, so the second opening asked for nothing.
        assertNotSame(pinDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.isFinishing());
    }

    @Test
    public void cancelAtThePinLeavesSettings() {
        prefs().edit().putString("pref_pin", Md5Hasher.hashWithDeviceId("2468")).commit();
        SettingsActivity settings = openSettings();
        // Cancelling the PIN dialog closes settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void legacyPinEnableIsRemovedAndADisabledPinCleared() {
        // A stored PIN with the old pref_pin_enable flag set to false: opening settings removes
        // the flag and empties the PIN.
        prefs().edit().putString("pref_pin", Md5Hasher.hashWithDeviceId("2468")).putBoolean("pref_pin_enable", false).commit();
        openSettings();
        assertFalse(prefs().contains("pref_pin_enable"));
        assertEquals("", prefs().getString("pref_pin", null));
    }

    @Test
    public void editedPreferencesReachTheMainScreenAfterGoingBack() {
        SettingsActivity settings = openSettings();
        change(settings, "pref_print_width", "42");
        change(settings, "pref_child_rate", "40");
        change(settings, "pref_currency_decimal_places", "1");
        change(settings, "pref_currency_rounding", "0.5");
        settings.onBackPressed();
        // Even with RESULT_CANCELED, the main screen reloads preferences. Width 42 is read as a
        // number, and a child rate of 40 becomes 0.4.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(42, RouteData.printWidth);
        assertEquals(0.4, RouteData.childRate, 1e-9);
        shadowOf(main).clickMenuItem(R.id.action_trip);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        idle();
        select(main, R.id.childSpinner, 1);
        // One decimal place makes the fare read 14.0 rather than 14.00.
        assertEquals("Fare = 14.0", ((TextView) main.findViewById(R.id.fareView)).getText().toString());
    }

    @Test
    public void deviceKeyRegistersFetchesRoutesAndAnEmptyKeyUnregisters() throws Exception {
        File served = File.createTempFile("served", ".csv");
        served.deleteOnExit();
        Files.write(served.toPath(), "Route,Ring Road,Ring Road Back\nStop,North,7\nStop,South\n".getBytes());
        File settingsLines = File.createTempFile("settings", ".txt");
        settingsLines.deleteOnExit();
        Files.write(settingsLines.toPath(), "app_state_ticket_prefix,B\npref_print_width,40\n".getBytes());
        // The server listens on port 18089 and serves the route file. Its last argument joins the
        // key ABC123 and the settings file path with colons.
        RemoteServer server = new RemoteServer(18089, served, "ABC123:1:" + settingsLines);
        try {
            SettingsActivity settings = openSettings();
            // The listener rejects a five-character key, so nothing is stored.
            assertFalse(change(settings, "pref_remote_management", "ABC12"));
            assertEquals("The device key must have 6 characters.", snackbar(settings));

            change(settings, "pref_remote_management", "ABC123");
            // An accepted key starts registration behind a progress dialog. Its message changes
            // once the routes arrive.
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(progress).getMessage().toString().contains("Registering"));
            waitFor(() -> shadowOf(progress).getMessage().toString().contains("Registered and routes fetched."));
            // The server's settings lines are applied: the ticket prefix becomes B and the print
            // width 40. The route stamp equals the served file's modification time.
            assertEquals("B", TicketSession.getInstance().getTicketPrefix());
            assertEquals(Long.toString(served.lastModified()), TicketSession.getInstance().getRouteModified());
            assertEquals("40", prefs().getString("pref_print_width", null));

            settings.onBackPressed();
            // Result code 1 tells the main screen to reload its routes.
            assertEquals(1, shadowOf(settings).getResultCode());
            shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), 1, null);
            idle();
            assertEquals("Ring Road", RouteData.getInstance().getRouteNames()[0]);

            SettingsActivity again = openSettings();
            // An empty key unregisters the device and clears its stored uid.
            change(again, "pref_remote_management", "");
            assertFalse(App.getInstance().remoteClient.isRegistered);
            assertEquals("", TicketSession.getInstance().getDeviceUid());
            assertEquals("Device unregistered.", snackbar(again));
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void editRoutesOpensTheEditorAndBackReloadsTheRoutes() throws Exception {
        SettingsActivity settings = openSettings();
        Preference edit = preference(settings, "pref_route_edit");
        // The click listener is called directly, as a tap would call it.
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        assertEquals(EditRoutesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The route file is rewritten while the editor would be open. Going back still returns 1,
        // and the main screen reloads the new routes.
        writeRoutes("Route,Ring Road,Ring Road Back\nStop,North,7\nStop,South\n");
        settings.onBackPressed();
        assertEquals(1, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), 1, null);
        idle();
        assertEquals("Ring Road", RouteData.getInstance().getRouteNames()[0]);
    }
}
