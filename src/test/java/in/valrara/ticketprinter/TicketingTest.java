/*
 * Robolectric tests that drive MainActivity through the statically imported Bench helpers and
 * check each ticket three ways: the text that reaches the printer, the ticket.db rows read back
 * through query, and the TicketSession counters, along with the dialogs and toasts shown. setUp
 * runs before every test, so each one starts from the reset route file with a Senior pass added
 * and group tickets on. issue is the shared path: it picks Hospital and the passengers, then
 * presses Print.
 */
package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.TicketSession;
import app.database.UsbPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketingTest {
    @Before
    public void setUp() throws Exception {
        // The Staff pass line is kept and a Senior pass of -5 is added after it.
        // passesReplaceDiscountOrShareTheFare picks it as pass index 3, after Student at 1 and
        // Staff at 2, where it turns 45 into 40.
        reset(ROUTES.replace("Pass,Staff,,0", "Pass,Staff,,0\nPass,Senior,SENIOR,-5"));
        pref("pref_group_tickets_enable", true);
    }

    /** Central to Hospital (fare 20) for the given adults and children, then Print. */
    private MainActivity issue(int adults, int children) throws Exception {
        MainActivity activity = startMain(0);
        select(activity, R.id.toSpinner, 1);
        select(activity, R.id.adultSpinner, adults);
        select(activity, R.id.childSpinner, children);
        print(activity);
        return activity;
    }

    /**
     * Runs sql on a separate read-only handle to ticket.db and flattens the result: columns are
     * joined by commas and each row ends with ';'. Two one-column rows give "1;1;", no rows give
     * "", and a NULL column comes out as the text null.
     */
    static String query(String sql) {
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ticket.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                for (int n = 0; n < c.getColumnCount(); n++)
                    rows.append(n == 0 ? "" : ",").append(c.getString(n));
                rows.append(';');
            }
            return rows.toString();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Two adults at 20 and one child at half fare, 10, give 50. After printing, the row holds 2
     * full, 1 half and fare 50, the session has one ticket and one trip, and the message already
     * shows the next number, 000002.
     */
    @Test
    public void ticketForTwoAdultsAndAChildPrintsAndIsCounted() throws Exception {
        pairPrinter();
        MainActivity activity = startMain(0);
        select(activity, R.id.toSpinner, 1);
        select(activity, R.id.adultSpinner, 2);
        select(activity, R.id.childSpinner, 1);
        assertEquals("Fare = 50.00", text(activity, R.id.fareView));
        print(activity);
        waitForPrinted("50.00");
        waitForPrinted("Central - Hospital");
        waitForPrinted("000001");
        assertEquals("1,0,2,2,1,50;", query("select ticketnumber, fromindex, toindex, full, half, fare from tickets"));
        TicketSession session = TicketSession.getInstance();
        assertEquals(1, session.getTicketNumber());
        assertEquals(50.0, session.getTotalSales(), 0.001);
        assertEquals(1, session.getTripNumber());
        assertEquals("Ticket: 000002", text(activity, R.id.messageView));
        assertTrue(activity.findViewById(R.id.printButton).isEnabled());
    }

    /**
     * The preference names a charset that does not exist, so the ticket must print through the
     * fallback named in the test, Cp437, and é checks that a non-ASCII letter survives it. The
     * written route file has one route of two stops, so printing without picking a destination
     * prints Café - Quay.
     */
    @Test
    public void ticketTextGoesOutInThePrintCharsetOrElseCp437() throws Exception {
        pairPrinter();
        pref("pref_print_charset", "NO-SUCH-CHARSET");
        writeRoutes("Route,Cafe Line,Back\nStop,Caf\u00e9,5\nStop,Quay\n");
        MainActivity activity = startMain(0);
        print(activity);
        waitForPrinted("Caf\u00e9 - Quay");
    }

    /**
     * With confirmation on, Print only shows the ticket text in a dialog. The ticket number stays
     * 0 until the positive button is pressed, and only then is the ticket printed and counted.
     */
    @Test
    public void confirmationShowsTheTicketAndPrintsFromTheDialog() throws Exception {
        pairPrinter();
        pref("pref_print_confirmation", true);
        MainActivity activity = issue(1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Central - Hospital"));
        assertEquals(0, TicketSession.getInstance().getTicketNumber());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        waitForPrinted("Fare: 20.00");
        assertEquals(1, TicketSession.getInstance().getTicketNumber());
        assertEquals("Ticket: 000002", text(activity, R.id.messageView));
    }

    /**
     * The adapter is on but pairPrinter is not called, so the print fails. The error dialog
     * carries the whole ticket text, including its dash line ending in CR LF, and neither the
     * session nor the tickets table gets a ticket.
     */
    @Test
    public void withNoPrinterTheErrorShowsTheTicketAndNothingIsIssued() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = issue(1, 0);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Error: No paired printer."));
        assertTrue(message, message.contains("--------------------------------\r\n") && message.contains("Central - Hospital"));
        assertEquals(0, TicketSession.getInstance().getTicketNumber());
        assertEquals("", query("select ticketnumber from tickets"));
    }

    /**
     * No printer is paired here either, yet with print errors ignored the ticket is still counted.
     */
    @Test
    public void ignoringPrintErrorsStillIssuesTheTicket() throws Exception {
        pref("pref_print_ignore_error", true);
        issue(1, 0);
        assertEquals(1, TicketSession.getInstance().getTicketNumber());
    }

    /** Records the USB connections that the app closes. */
    @Implements(UsbDeviceConnection.class)
    public static class ClosingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so the test can read it without a shadow instance; it outlives each test, so the
         * USB test clears it first.
         */
        static final List<UsbDeviceConnection> closed = new ArrayList<>();
        @RealObject
        UsbDeviceConnection connection;

        @Implementation
        protected void close() {
            // Records the real connection this shadow belongs to, without calling the superclass
            // close.
            closed.add(connection);
        }
    }

    /**
     * First, with USB printing on and no device attached, the print fails with a dialog saying so.
     * Then a printer is attached and permission is granted, a ticket to Airport is printed, and
     * the bytes sent on the connection must hold the ticket text.
     */
    @Test
    @Config(shadows = ClosingConnection.class)
    public void usbPrinterGetsTheTicketAndNoneAttachedIsNamed() throws Exception {
        ClosingConnection.closed.clear();
        pref("pref_usb_printer", true);
        MainActivity activity = issue(1, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("No USB printer attached."));

        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        // Interface class 7 is the USB printer class. Its one endpoint, address 0x01 with the
        // direction bit clear, is a bulk (type 2) OUT endpoint with 64-byte packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 2, 64, 0)});
        configuration.setInterfaces(new Parcelable[] {printerInterface});
        // UsbDevice has no public constructor, so the hidden one is fetched by reflection. Its
        // serial-reader parameter has a hidden interface type, filled by a proxy that answers
        // every call with null.
        Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Constructor<UsbDevice> constructor = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class,
                int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class, serialReader, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        constructor.setAccessible(true);
        UsbDevice device = constructor.newInstance("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[] {configuration},
                Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[] {serialReader}, (proxy, method, args) -> null), false, false, false, false, false);
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The system answers the permission request with this broadcast
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra("device", device).putExtra("permission", true));
        idle();
        select(activity, R.id.toSpinner, 2);
        print(activity);
        // The private connection field is read by reflection. Its shadow's outgoing stream holds
        // the bytes sent, and ISO-8859-1 maps each byte to one char, so the ASCII ticket text can
        // be searched.
        Field connection = UsbPrinter.class.getDeclaredField("connection");
        connection.setAccessible(true);
        InputStream out = shadowOf((UsbDeviceConnection) connection.get(App.getInstance().usbPrinter)).getOutgoingDataStream();
        String sent = new String(out.readNBytes(out.available()), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.contains("Central - Airport"));
        assertEquals(1, TicketSession.getInstance().getTicketNumber());
        // The print opened the printer again and closed the connection that the permission made
        assertEquals(1, ClosingConnection.closed.size());
        assertNotSame(connection.get(App.getInstance().usbPrinter), ClosingConnection.closed.get(0));
    }

    /**
     * Position 1 of the payment list is UPI. In the details dialog the first field is the amount,
     * 15, and the second is the payer's name. The refund title shows the 5.00 paid above the fare,
     * the payment row keeps provider 1, the amount and the name, and the button returns to Cash.
     */
    @Test
    public void nonCashPaymentAboveTheFareShowsTheRefund() throws Exception {
        pairPrinter();
        MainActivity activity = startMain(0);
        click(activity, R.id.paymentButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(details).getView();
        ((EditText) fields.getChildAt(0)).setText("15");
        ((EditText) fields.getChildAt(1)).setText("Asha");
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("UPI", ((Button) activity.findViewById(R.id.paymentButton)).getText().toString());
        print(activity);
        assertEquals("Cash refund 5.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1,1,15,Asha;", query("select ticketnumber, providerid, amount, smspayername from payment"));
        assertEquals("Cash", ((Button) activity.findViewById(R.id.paymentButton)).getText().toString());
    }

    /**
     * Two adults at 20 make 40. Cancelling the last ticket marks its row cancelled, brings the
     * total back to 0 and sends text holding CANCELLED to the printer.
     */
    @Test
    public void cancellingTheLastTicketTakesItOffTheTotals() throws Exception {
        pairPrinter();
        MainActivity activity = issue(2, 0);
        assertEquals(40.0, TicketSession.getInstance().getTotalSales(), 0.001);
        cancelLast(activity);
        assertEquals("1;", query("select cancelled from tickets"));
        assertEquals("", query("select * from payment"));
        assertEquals(0.0, TicketSession.getInstance().getTotalSales(), 0.001);
        waitForPrinted("CANCELLED");
    }

    /**
     * Ticket 1 is cancelled directly on the session, which must leave the total at 50. cancelLast
     * then removes only the last ticket's 30, leaving 20, and both rows end up cancelled.
     */
    @Test
    public void cancellingAnEarlierTicketLeavesTheTotalsToTheLastOne() throws Exception {
        pref("pref_print_ignore_error", true);
        MainActivity activity = issue(1, 0);                    // ticket 1: 20
        select(activity, R.id.toSpinner, 2);
        print(activity);                                        // ticket 2: 30
        TicketSession.getInstance().cancelTicket(1);
        assertEquals(50.0, TicketSession.getInstance().getTotalSales(), 0.001);
        cancelLast(activity);
        assertEquals(20.0, TicketSession.getInstance().getTotalSales(), 0.001);
        assertEquals("1;1;", query("select cancelled from tickets"));
    }

    /**
     * While the printer is marked busy, both waits keep waiting. Each thread is interrupted after
     * 100 ms and must have ended within the 3 s join, so the test passes only if both wait loops
     * stop on interrupt.
     */
    @Test
    public void printWaitsEndWhenTheirThreadIsInterrupted() throws Exception {
        MainActivity activity = startMain(0);
        MainActivity.getPrinter(activity).printing = true;
        Thread task = new Thread(new PrintWaitTask(activity, new AlertDialog.Builder(activity), "", new Date(), 0, 1, 0, 1, false, 0, 10, null, null, null));
        Thread job = new Thread(new PrintWaitJob(new PrintErrorDialogListener(activity, "", activity, new Date(), 0, 1, 0, 1, false, 0, 10, null, null, null),
                new AlertDialog.Builder(activity)));
        task.start();
        job.start();
        Thread.sleep(100);
        task.interrupt();
        job.interrupt();
        task.join(3000);
        job.join(3000);
        assertFalse(task.isAlive() || job.isAlive());
    }

    /**
     * Pass index 2 is Staff, whose route line has an empty third field. Picking it issues and
     * counts ticket 1 with only a toast, and nothing reaches the printer.
     */
    @Test
    public void passWithNoTextIsIssuedWithoutPrinting() throws Exception {
        pairPrinter();
        MainActivity activity = startMain(0);
        select(activity, R.id.passSpinner, 2);
        print(activity);
        assertEquals("Ticket 000001 Pass.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TicketSession.getInstance().getTicketNumber());
        assertEquals("", printed());
    }

    /**
     * Each pass acts on the whole fare, the child's half included: 50% of 45 is 22.50 and 5 off 45
     * is 40.00.
     */
    @Test
    public void passesReplaceDiscountOrShareTheFare() throws Exception {
        MainActivity activity = startMain(0);
        select(activity, R.id.toSpinner, 2);                    // Central to Airport: 30
        select(activity, R.id.childSpinner, 1);                 // plus half for a child: 45
        assertEquals("Fare = 45.00", text(activity, R.id.fareView));
        select(activity, R.id.passSpinner, 1);                  // Student pays 50%
        assertEquals("Fare = 22.50", text(activity, R.id.fareView));
        select(activity, R.id.passSpinner, 3);                  // Senior: 5 off
        assertEquals("Fare = 40.00", text(activity, R.id.fareView));
        select(activity, R.id.passSpinner, 2);                  // Staff: amount 0 replaces, as a share of 0
        assertEquals("Fare = 0.00", text(activity, R.id.fareView));
    }

    /**
     * Only the busy flag should refuse the print, so the button is enabled by hand; the flag is
     * cleared again at the end.
     */
    @Test
    public void printIsRefusedWhileThePrinterIsBusy() throws Exception {
        MainActivity activity = startMain(0);
        MainActivity.getPrinter(activity).printing = true;
        activity.findViewById(R.id.printButton).setEnabled(true);
        click(activity, R.id.printButton);
        assertEquals("The printer is busy.", ShadowToast.getTextOfLatestToast());
        MainActivity.getPrinter(activity).printing = false;
    }
}
