/*
 * Drives the Bluetooth printer through the main screen on Robolectric's Bluetooth shadows. The
 * tests choose a paired printer from the picker dialog and check that its address is kept for
 * later prints. They run a test print and check its result dialog, and check that the adapter is
 * turned on at start-up. They also cover the text helpers that center lines and turn backslash
 * escapes into printer bytes. Each test starts from Bench.reset, so the route file and the app
 * singletons are fresh.
 */
package app.database;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    @Before
    public void setUp() throws Exception {
        reset(ROUTES);
    }

    /** The printer menu item power-cycles the adapter; the system reports it going off and on. */
    private static AlertDialog openPrinterDialog(MainActivity activity) {
        // Opening the printer menu item leaves the adapter off until the state-change broadcast
        // arrives, which the next assert checks.
        shadowOf(activity).clickMenuItem(R.id.action_printer);
        idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Reporting STATE_OFF lets the app switch the adapter back on, as the following assert
        // expects.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // What the receiver does on STATE_ON; Android hands it the activity that registered it
        BluetoothPrinter.setupAdapterFor(App.getInstance().bluetoothPrinter, activity, false);
        idle();
        // The picker is the most recent dialog once the looper has run.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pickingAPrinterSavesItForTheNextPrint() throws Exception {
        pairPrinter();
        // A second bonded device goes after Bench's printer in a LinkedHashSet, so the list keeps
        // this order and shows it as item 1.
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(second).setName("Second");
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        devices.add(printerDevice);
        devices.add(second);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        MainActivity activity = startMain(0);
        AlertDialog dialog = openPrinterDialog(activity);
        // Items are numbered from 1 and show the name, then the address in brackets.
        assertEquals(" 2. Second (66:77:88:99:AA:BB)", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();
        // The chosen address is stored under app_state_bluetooth_address in the filename_app_state
        // preferences.
        assertEquals("66:77:88:99:AA:BB", activity.getSharedPreferences("filename_app_state", Context.MODE_PRIVATE)
                .getString("app_state_bluetooth_address", ""));
        print(activity);
        // After a print, the printer object resolves the saved address to the second device, and
        // the ticket for the Central to Market stage of Bench.ROUTES reaches the sink.
        assertEquals("66:77:88:99:AA:BB", BluetoothPrinter.getSelectedDevice(App.getInstance().bluetoothPrinter).getAddress());
        waitForPrinted("Central - Market");
    }

    @Test
    public void testPrintShowsThePageOrTheError() throws Exception {
        pairPrinter();
        MainActivity activity = startMain(0);
        // The picker's neutral button sends a test page, and the result dialog's message names the
        // printer's address.
        openPrinterDialog(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "Printed to Printer".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Test page printed:\n") && message.contains("Address: 00:11:22:33:44:55"));
        waitForPrinted("END OF TEST");

        AlertDialog picker = openPrinterDialog(activity);
        // The adapter is disabled only after the picker is open, because opening it asserts that
        // the adapter is on; the next test print must then fail with the disabled message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Print error"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Bluetooth is disabled."));
    }

    @Test
    public void bluetoothOffIsTurnedOnAndNoAdapterIsSaid() throws Exception {
        // Route index −1 skips choosing a trip, and no printer is paired; the app is expected to
        // switch the adapter on and say so in a snackbar.
        MainActivity activity = startMain(-1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Enabling Bluetooth…", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        reset(ROUTES);
        // With Bluetooth reported as unsupported, a fresh main screen shows the not-available
        // snackbar instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = startMain(-1);
        assertEquals("Bluetooth is not available.", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void padCenterStripEscapesAndPrintBytes() throws Exception {
        // TOTAL leaves 27 of the 32 columns: 13 dashes go in front and 14 after, so the odd column
        // falls to the right.
        assertEquals("-------------TOTAL--------------", BluetoothPrinter.padCenter("TOTAL", 32, '-'));
        // Each line of a multi-line text is centered on its own.
        assertEquals("  AB  \n  CD  ", BluetoothPrinter.padCenter("AB\nCD", 6, ' '));
        // The ESC ! sequence takes no width here: only BOLD is measured, and the text gets three
        // leading spaces and nothing after it.
        assertEquals("   \u001b!\u0010BOLD", BluetoothPrinter.padCenter("\u001b!\u0010BOLD", 10, ' '));
        // Text wider than the width comes back unchanged.
        assertEquals("LONGER", BluetoothPrinter.padCenter("LONGER", 4, ' '));
        assertEquals("BOLD\nx\t", BluetoothPrinter.stripEscapes("\u001b@\\u001B\\u0045BOLD\\x1b\\nx\\t"));

        // Each character, é included, becomes one byte; the private result field is read by
        // reflection.
        BluetoothPrinter.setPrintBytes("A\\x1B\\n\\u0041\\\\\u00e9");
        Field bytes = BluetoothPrinter.class.getDeclaredField("printBytes");
        bytes.setAccessible(true);
        assertArrayEquals(new byte[] {'A', 0x1b, '\n', 0x41, '\\', (byte) 0xe9}, (byte[]) bytes.get(null));
        // A \x followed by fewer than two hex digits empties the whole byte array.
        BluetoothPrinter.setPrintBytes("\\x4");
        assertArrayEquals(new byte[0], (byte[]) bytes.get(null));

        // TextFormatter keeps an unknown escape such as \q as written and leaves a real ESC
        // character untouched.
        assertEquals("A\u001bA\n\r\t\f\\\\q\u001b@", text.TextFormatter.format("A\\x1B\\u0041\\n\\r\\t\\f\\\\\\q\u001b@"));
        assertEquals("\\xZZ", text.TextFormatter.format("\\xZZ"));

        // For the USB header, \0 gives a zero byte, and so does an unknown escape such as \q.
        UsbPrinter.setHeader("A\\x1B\\0\\r\\q\\u0042");
        Field header = UsbPrinter.class.getDeclaredField("header");
        header.setAccessible(true);
        assertArrayEquals(new byte[] {'A', 0x1b, 0, '\r', 0, 'B'}, (byte[]) header.get(null));
    }
}
