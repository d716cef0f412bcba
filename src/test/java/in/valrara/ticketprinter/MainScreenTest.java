/*
 * Robolectric tests of the main screen's startup, the notes dialog and closing the day. setUp
 * inserts a "Note,Weather,Dry,Rain" line after the driver note, so the notes dialog shows a driver
 * text field, a weather spinner and an expense field, in that order. The tests check the objects
 * the App instance shares with the activity, the scheduled update alarm, notes that persist across
 * a rebuilt session, and the reset that follows the day report.
 */
package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.alarm.UpdateAlarmReceiver;
import app.database.RouteData;
import app.database.TicketSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        reset(ROUTES.replace("Note,Driver", "Note,Driver\nNote,Weather,Dry,Rain"));
    }

    @Test
    public void startSetsTheAppGoingAndSchedulesUpdates() {
        MainActivity activity = startMain(-1);
        // The activity's printers are the same objects the App instance holds.
        assertSame(MainActivity.getPrinter(activity), App.getInstance().bluetoothPrinter);
        assertSame(MainActivity.getUsbPrinter(activity), App.getInstance().usbPrinter);
        assertNotNull(App.getInstance().remoteClient);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's pending intent is aimed at UpdateAlarmReceiver.
        assertEquals(UpdateAlarmReceiver.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // startMain(-1) leaves no route selected, so the screen asks for one and the print button
        // stays disabled.
        assertEquals("Route?", ((TextView) activity.findViewById(R.id.messageView)).getText().toString());
        assertFalse(activity.findViewById(R.id.printButton).isEnabled());
    }

    @Test
    public void notesOpenOnStartAndAreSaved() {
        pref("pref_notes_on_open", true);
        startMain(-1);
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog view's children are, in order, the driver text, the weather spinner and the
        // expense amount.
        LinearLayout fields = (LinearLayout) shadowOf(notes).getView();
        ((EditText) fields.getChildAt(0)).setText("Ravi");
        ((Spinner) fields.getChildAt(1)).setSelection(1);
        ((EditText) fields.getChildAt(2)).setText("250");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ravi", RouteData.getInstance().getNotes().get(0).label);
        // Position 1 of the choices Dry,Rain is Rain.
        assertEquals("Rain", RouteData.getInstance().getNotes().get(1).label);
        assertEquals(250.0, RouteData.getInstance().getExpenses().get(0).value, 0);
        // A rebuilt session reads them back
        TicketSession.create();
        assertEquals("Ravi", RouteData.getInstance().getNotes().get(0).label);
    }

    @Test
    public void closingTheDayShowsTheDayReportAndStartsAfresh() throws Exception {
        // Print errors are ignored so that print() records a ticket without a paired printer.
        pref("pref_print_ignore_error", true);
        MainActivity activity = startMain(0);
        print(activity);
        shadowOf(activity).clickMenuItem(R.id.action_close_day);
        idle();
        // Confirming the close prompt brings up the daily report dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("DAILY REPORT"));
        // After the close, the route selection is cleared, the trip counter is back at 0 and the
        // tickets table is empty.
        assertEquals(-1, RouteData.getInstance().getSelectedRoute());
        assertEquals(0, TicketSession.getInstance().getTripNumber());
        assertEquals("", TicketingTest.query("select * from tickets"));
        assertEquals("Route?", ((TextView) activity.findViewById(R.id.messageView)).getText().toString());
    }
}
