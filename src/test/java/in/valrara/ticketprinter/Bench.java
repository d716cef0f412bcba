/*
 * Static helpers shared by the Robolectric tests. reset clears the app singletons and writes the
 * route file before each test, pairPrinter sets up one bonded device, and startMain, click and the
 * dialog helpers drive the main screen on the main looper. waitFor and settle keep turning the
 * looper while they poll, and each turn also calls drain. drain attaches a daemon reader to the
 * current Bluetooth socket, which copies what the app writes into the buffer that printed() reads.
 */
package in.valrara.ticketprinter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.content.DialogInterface;
import android.widget.Spinner;


import app.database.BluetoothPrinter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the Robolectric tests: a route file, a paired printer from Robolectric's
 * Bluetooth shadows, the main screen, and waits for the app's printing threads.
 */
public class Bench {
    /**
     * City Line has a named return route, an id, a description, a location on Central and two
     * passes; Hill Road has an empty return name. The expense, note and payment lines come after
     * Hill Road.
     */
    public static final String ROUTES = "Version,2.0\n"
            + "Route,City Line,City Line Return,CL1,City Line via Market\n"
            + "Stop,Central,10,20,30\nLocation,12.9716,77.5946,150\nStop,Market,10,20\nStop,Hospital,10\nStop,Airport\n"
            + "Pass,Student,STUDENT PASS,50%\nPass,Staff,,0\n"
            + "Route,Hill Road,,HR2\nStop,Depot,15,25\nStop,Temple,12\nStop,Summit\n"
            + "Expense,Fuel\nExpense,Toll,5%\nNote,Driver\nPayment,UPI\n";

    /**
     * The bonded printer from the last pairPrinter call.
     */
    public static BluetoothDevice printerDevice;
    /**
     * Bytes the reader thread copies from the socket's sink; it is volatile because the reader
     * compares it with its own target to know when its test is over.
     */
    private static volatile ByteArrayOutputStream printed;
    /**
     * The socket whose sink already has a reader, so each socket gets only one.
     */
    private static Object drainedSocket;

    /** Clears the app's singletons that outlive one test, and writes the route file. */
    public static Application reset(String routes) throws Exception {
        // Nulling these static instance fields keeps one test's objects from carrying into the
        // next.
        for (String[] field : new String[][] {{"app.database.TicketDatabase", "instance"}, {"app.database.TicketSession", "instance"},
                {"app.database.BluetoothPrinter", "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth scan, Bluetooth connect and fine location are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        writeRoutes(routes);
        // A new buffer ends the reader threads of earlier tests, whose loops stop once printed is
        // no longer their target.
        printed = new ByteArrayOutputStream();
        // Forgetting the socket lets drain attach a reader to the next one.
        drainedSocket = null;
        return app;
    }

    public static void writeRoutes(String routes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("routes", Context.MODE_PRIVATE), "routes.csv"))) {
            out.write(routes.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void pref(String key, Object value) {
        Context app = RuntimeEnvironment.getApplication();
        // Booleans are stored as booleans and anything else by its toString, with commit so the
        // value is written before the caller goes on.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value.toString()).commit();
    }

    /** A bonded, enabled printer on Robolectric's Bluetooth adapter. */
    public static BluetoothDevice pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printerDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printerDevice).setName("Printer");
        // Only this device is bonded; a test that needs more devices replaces the set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printerDevice));
        return printerDevice;
    }

    /** Starts the main screen and picks the route at the given index. */
    public static MainActivity startMain(int routeIndex) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // A negative index skips the trip dialog; otherwise the list item at that index is clicked
        // in the trip menu's dialog.
        if (routeIndex >= 0) {
            shadowOf(activity).clickMenuItem(R.id.action_trip);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog.getListView()).performItemClick(routeIndex);
            idle();
        }
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // A ten-second deadline, after which an AssertionError ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            pump();
        }
        // After the condition holds, one more looper turn and drain finish the work it triggered.
        idle();
        drain();
    }

    /** One turn of the main looper and the printer's sink. */
    private static void pump() throws Exception {
        idle();
        drain();
        // The pause lets the app's background threads and the reader thread run.
        Thread.sleep(20);
    }

    /** Waits until no print job is running, then gives the result jobs time to post. */
    public static void settle(MainActivity activity) throws Exception {
        // The wait also ends when printFailed is set, whether or not printing has cleared.
        waitFor(() -> !MainActivity.getPrinter(activity).printing || MainActivity.getPrinter(activity).printFailed);
        // Then 900 ms more of looper turns let the result jobs post.
        long end = System.currentTimeMillis() + 900;
        while (System.currentTimeMillis() < end)
            pump();
        idle();
    }

    /** Print on the main screen, then wait until the ticket is issued or its error shown. */
    public static void print(MainActivity activity) throws Exception {
        click(activity, R.id.printButton);
        settle(activity);
    }

    /** What the paired printer has received so far, read from the socket's output sink. */
    public static String printed() throws Exception {
        drain();
        // CP437 turns each received byte into one character.
        return new String(printed.toByteArray(), "CP437");
    }

    /** Waits until the paired printer has received the text; its sink is read on another thread. */
    public static void waitForPrinted(String text) throws Exception {
        // An error while reading counts as not printed yet.
        waitFor(() -> { try { return printed().contains(text); } catch (Exception e) { return false; } });
    }

    private static void drain() throws Exception {
        // There is nothing to drain before the App exists or while it has no Bluetooth printer.
        BluetoothPrinter printer = App.getInstance() == null ? null : App.getInstance().bluetoothPrinter;
        if (printer == null)
            return;
        // The service and its socket are private fields, so they are read by reflection.
        Field serviceField = BluetoothPrinter.class.getDeclaredField("service");
        serviceField.setAccessible(true);
        Object service = serviceField.get(printer);
        Field socketField = service.getClass().getDeclaredField("socket");
        socketField.setAccessible(true);
        Object socket = socketField.get(service);
        // No socket exists until a connection is made.
        if (socket == null)
            return;
        if (socket != drainedSocket) {
            drainedSocket = socket;
            final InputStream sink = shadowOf((BluetoothSocket) socket).getOutputStreamSink();
            // The reader copies into the buffer that is current when it starts, and stops when
            // reset swaps in a new one.
            final ByteArrayOutputStream target = printed;
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                // The sink throws while no print thread writes to it; the reader ends with its test
                while (target == printed) {
                    try {
                        // A negative count means the sink is closed, which ends the reader.
                        int n = sink.read(buffer);
                        if (n < 0)
                            return;
                        // ByteArrayOutputStream's methods lock on the stream itself, so this write
                        // cannot interleave with printed() reading it.
                        synchronized (target) {
                            target.write(buffer, 0, n);
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            });
            // Daemon, so a reader blocked on the sink cannot keep the JVM running.
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Picks a payment method other than cash, with the amount received. */
    public static void pay(MainActivity activity, int method, String amount) {
        click(activity, R.id.paymentButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(method);
        idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(details).getView()).getChildAt(0)).setText(amount);
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Cancel, confirmed. */
    public static void cancelLast(MainActivity activity) {
        click(activity, R.id.cancelButton);
        // The positive button confirms the cancellation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void select(MainActivity activity, int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        // idle lets the selection listener run before the caller checks the screen.
        spinner.setSelection(position);
        idle();
    }

    public static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
