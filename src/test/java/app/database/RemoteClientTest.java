/*
 * Runs RemoteClient against a local RemoteServer on port 18089, which serves a small route file
 * and, for the device key ABC123, a settings file. The tests cover registration and its refusals,
 * route fetching with its modified stamp, and clearing a stale device id on a 401. They also cover
 * the update alarm's network and one-hour checks, posting ticket statistics with rows deleted only
 * when a post succeeds, and posting GPS locations. The client works off the main thread, so each
 * test waits on its isBusy and message fields through Bench.waitFor.
 */
package app.database;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.alarm.UpdateAlarmReceiver;
import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;
import remote.RemoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest {
    /**
     * The fetch test expects routes.csv to hold exactly this text after a download.
     */
    private static final String SERVED = "Route,Ring Road,Ring Road Back\nStop,North,7\nStop,South";
    private RemoteServer server;
    private File served;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = reset(ROUTES);
        served = File.createTempFile("served", ".csv");
        served.deleteOnExit();
        Files.write(served.toPath(), SERVED.getBytes());
        File lines = File.createTempFile("settings", ".txt");
        lines.deleteOnExit();
        // The settings hold a line starting with ', an unknown key and a non-number for
        // pref_child_rate; the fetch test expects only the valid, known entries to reach the
        // preferences and the session.
        Files.write(lines.toPath(), ("pref_print_width,42\napp_state_device_name,Bus 7\napp_state_ticket_prefix,B\n"
                + "'pref_beep_enable,true\npref_unknown_setting,1\npref_child_rate,many\n").getBytes());
        // ABC123 comes with the settings file; ONE111 with 0 is the key refused with the
        // device-limit message; any other key is unknown to the server.
        server = new RemoteServer(18089, served, "ABC123:1:" + lines, "ONE111:0");
        // A last update at the epoch means the alarm sees more than an hour gone, unless a test
        // sets the time.
        UpdateAlarmReceiver.lastUpdate = new Date(0);
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's server.
        server.stop();
    }

    private RemoteClient client(boolean gps) {
        // Gives each client empty route data and a new session, so nothing from an earlier test is
        // read.
        RouteData.load(new ByteArrayInputStream(new byte[0]));
        TicketSession.create();
        return new RemoteClient(app, gps);
    }

    private String routeFile() throws Exception {
        // Reads the routes.csv that fetches write into the app's private routes directory.
        return new String(Files.readAllBytes(new File(app.getDir("routes", Context.MODE_PRIVATE), "routes.csv").toPath()), StandardCharsets.UTF_8);
    }

    private static void register(RemoteClient client) throws Exception {
        client.registerDevice("ABC123");
        // Registration is over once the client is registered and no longer busy.
        waitFor(() -> client.isRegistered && !client.isBusy);
    }

    @Test
    public void registrationThenFetchWritesRoutesSettingsAndTheStamp() throws Exception {
        RemoteClient client = client(false);
        register(client);
        assertFalse(TicketSession.getInstance().getDeviceUid().isEmpty());
        // The fetch passes the session's stored stamp; afterwards the stamp equals the served
        // file's modification time.
        client.fetchRoutes(TicketSession.getInstance().getRouteModified());
        waitFor(() -> client.isFileSaved && !client.isBusy);
        assertEquals(SERVED, routeFile());
        assertEquals("42", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_print_width", null));
        // The beep line starting with ' and the unreadable child rate are skipped, while the
        // device name and ticket prefix go to the session.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("pref_beep_enable"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("pref_child_rate"));
        assertEquals("Bus 7", TicketSession.getInstance().getDeviceName());
        assertEquals("B", TicketSession.getInstance().getTicketPrefix());
        assertEquals(Long.toString(served.lastModified()), TicketSession.getInstance().getRouteModified());

        // 410: the routes are kept as they are
        Files.write(new File(app.getDir("routes", Context.MODE_PRIVATE), "routes.csv").toPath(), "kept".getBytes());
        // The file was overwritten first, so "kept" surviving shows that nothing was downloaded
        // over it.
        client.fetchRoutes(TicketSession.getInstance().getRouteModified());
        waitFor(() -> !client.isBusy && client.message.equals("Route file not modified."));
        assertEquals("kept", routeFile());
    }

    @Test
    public void refusedKeysSayWhy() throws Exception {
        RemoteClient client = client(false);
        // Each refusal sets its own message: unknown key, device limit, and the six-character
        // check for SHORT; none of them registers the device.
        client.registerDevice("XYZ999");
        waitFor(() -> !client.isBusy && !client.message.isEmpty());
        assertEquals("Invalid device key.", client.message);
        client.registerDevice("ONE111");
        waitFor(() -> !client.isBusy && !client.message.isEmpty());
        assertEquals("Device limit for this key exceeded.", client.message);
        client.registerDevice("SHORT");
        waitFor(() -> !client.isBusy && !client.message.isEmpty());
        assertEquals("The device key must have 6 characters.", client.message);
        assertFalse(client.isRegistered);
    }

    @Test
    public void anUnknownUidIsClearedByA401() throws Exception {
        client(false);
        // A device id the server does not know.
        TicketSession.getInstance().setDeviceUid("stale");
        RemoteClient client = new RemoteClient(app, false);
        // A client built after the id is set counts as registered from the session alone.
        assertTrue(client.isRegistered);
        client.fetchRoutes("");
        // The server's 401 clears both the client's flag and the stored id.
        waitFor(() -> !client.isRegistered && !client.isBusy);
        assertEquals("", TicketSession.getInstance().getDeviceUid());
    }

    @Test
    public void alarmFetchesOnlyWithANetworkAndAfterAnHour() throws Exception {
        RemoteClient client = client(false);
        // The alarm receiver uses the client held by App, so the test puts its own client there.
        App.getInstance().remoteClient = client;
        register(client);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the receiver fetches nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new UpdateAlarmReceiver().onReceive(app, new Intent());
        assertFalse(client.isFileSaved);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With a network but an update just now, the hour has not passed.
        UpdateAlarmReceiver.lastUpdate = new Date();
        new UpdateAlarmReceiver().onReceive(app, new Intent());
        assertFalse(client.isFileSaved);

        // 3601 seconds is one second past the hour, so this call fetches.
        UpdateAlarmReceiver.lastUpdate = new Date(System.currentTimeMillis() - 3601 * 1000L);
        new UpdateAlarmReceiver().onReceive(app, new Intent());
        Thread.sleep(10000);    // the receiver waits 10 s before it fetches
        waitFor(() -> client.isFileSaved);
        assertEquals(SERVED, routeFile());
    }

    @Test
    public void ticketStatsArePostedAndTheirRowsDeleted() throws Exception {
        // With print errors ignored, a ticket is issued even though no printer is paired.
        pref("pref_print_ignore_error", true);
        // The first main screen registers through App's client with no trip chosen; the second
        // picks route 0 and prints.
        MainActivity activity = startMain(-1);
        register(App.getInstance().remoteClient);
        activity = startMain(0);
        print(activity);
        // Rows are deleted only after a post, so both sale lookups return null once it lands.
        waitFor(() -> server.posted.size() >= 1 && TicketDatabase.getInstance().getLatestSale() == null
                && TicketDatabase.getInstance().getLatestTripSale() == null);
        Map<String, String> stats = server.posted.get(0);
        assertEquals("ticket-stats", stats.get("fun"));
        // tto is the posted total, 10.0 being the Central to Market fare in Bench.ROUTES; trn is
        // the ticket count.
        assertEquals("10.0", stats.get("tto"));
        assertEquals("1", stats.get("trn"));
    }

    @Test
    public void statsRowsStayWhenTheServerRefuses() throws Exception {
        RemoteClient client = client(false);
        // One sale row, then a stale id, so the server refuses the post.
        TicketDatabase.getInstance().insertSale(5L, 0, 1, 10, 1, 0, 1, 0, 0, 0, 0, "", "", "report", "", "");
        TicketSession.getInstance().setDeviceUid("stale");
        client = new RemoteClient(app, false);
        client.postTicketStats();
        final RemoteClient posting = client;
        // The pause lets the post start before the test waits for isBusy to clear.
        Thread.sleep(300);
        waitFor(() -> !posting.isBusy);
        // A refused post leaves the row in place.
        assertNotNull(TicketDatabase.getInstance().getLatestSale());
    }

    @Test
    public void statsStayBusyWhileTheNextRecordIsSent() throws Exception {
        RemoteClient client = client(false);
        register(client);
        // Three rows, dated 5 to 7, are expected to go as three separate posts.
        for (long date = 5; date <= 7; date++)
            TicketDatabase.getInstance().insertSale(date, 0, 1, 10, 1, 0, 1, 0, 0, 0, 0, "", "", "report", "", "");
        long end = System.currentTimeMillis() + 10000;
        synchronized (server.posted) {
            // The server records a post only while it holds the list, and the test lets go of it only
            // in short waits: once a record is in, the next record's request waits at the server.
            client.postTicketStats();
            while (server.posted.isEmpty() && System.currentTimeMillis() < end)
                server.posted.wait(5);
            assertFalse("timed out", server.posted.isEmpty());
            Thread.sleep(500);
            // Half a second after the first record arrived, the second is held at the server, so
            // the client must still count as busy.
            assertTrue(client.isBusy);
        }
        // Once the lock is released, the remaining posts land.
        waitFor(() -> !client.isBusy && server.posted.size() == 3);
    }

    /** A GPS fix from the location manager, as GpsTracker gets it. */
    private Map<String, String> postedFix(float accuracy) throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RemoteClient client = client(true);
        register(client);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // The tracker's time is a static field, so resetting it keeps an earlier test's location
        // from carrying into this one.
        GpsTracker.lastUpdateTime = 0;
        shadowOf(locations).simulateLocation(fix);
        // Exactly one location post is expected for the simulated location.
        waitFor(() -> server.posted.size() == 1);
        assertEquals("location", server.posted.get(0).get("fun"));
        return server.posted.get(0);
    }

    @Test
    public void aGpsFixIsPostedWithItsLocation() throws Exception {
        Map<String, String> posted = postedFix(20);
        assertEquals("12.5", posted.get("lat"));
        assertEquals("77.25", posted.get("lon"));
    }

    @Test
    public void aFixLessAccurateThan1000mIsLeftOut() throws Exception {
        // An accuracy of 1500 m is still posted, but without lat.
        assertNull(postedFix(1500).get("lat"));
    }
}
