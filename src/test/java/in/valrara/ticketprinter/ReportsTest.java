/*
 * Robolectric tests of the day, trip and last-tickets reports opened from the main screen's menu.
 * setUp enables group tickets and ignores print errors, so printing records tickets without a
 * printer, and starts on route 0. ticket() sets the spinners and prints. pickRoute() chooses from
 * the trip dialog, which starts a new trip. report() opens a report and returns its dialog text.
 * The expected strings are fixed-width report lines, so the padding inside them matters.
 */
package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(ROUTES);
        pref("pref_group_tickets_enable", true);
        pref("pref_print_ignore_error", true);
        activity = startMain(0);
    }

    /**
     * The number arguments are spinner positions. luggage toggles the checkbox once before
     * printing.
     */
    private void ticket(int to, int adults, int children, boolean luggage, int pass) throws Exception {
        select(activity, R.id.toSpinner, to);
        select(activity, R.id.adultSpinner, adults);
        select(activity, R.id.childSpinner, children);
        select(activity, R.id.passSpinner, pass);
        if (luggage)
            click(activity, R.id.luggageCheck);
        print(activity);
    }

    private void pickRoute(int index) {
        shadowOf(activity).clickMenuItem(R.id.action_trip);
        idle();
        // Picks the route at that position in the trip dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
        idle();
    }

    private String report(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void dayReportHasEachTripAndTheTotal() throws Exception {
        ticket(0, 1, 0, false, 0);                    // trip 1, City Line: 10
        pickRoute(2);                                 // Hill Road closes trip 1
        ticket(1, 1, 0, false, 0);                    // trip 2, Depot to Summit: 25
        String report = report(R.id.action_report_day);
        // Each trip line shows its number, the route name padded to a fixed width, and the sales
        // with two decimals. The total of 35.00 is 10 + 25.
        assertTrue(report, report.contains("1: City Line               10.00"));
        assertTrue(report, report.contains("2: Hill Road               25.00"));
        assertTrue(report, report.contains("TOTAL SALES                35.00"));
        assertTrue(report, report.contains("TRIPS: 2"));
    }

    @Test
    public void tripReportListsFromToLines() throws Exception {
        ticket(1, 2, 1, false, 0);                    // Central-Hospital, 2 adults 1 child: 50
        String report = report(R.id.action_report_trip);
        // The from and to names are cut to five letters each, so Central becomes Centr and
        // Hospital becomes Hospi. The counts 2 1 0 0 and the 50.00 fare follow.
        assertTrue(report, report.contains("Centr-Hospi  2  1  0  0    50.00"));
        assertTrue(report, report.contains("TRIP SALES                 50.00"));
    }

    @Test
    public void lastTicketsMarksTheCancelledOne() throws Exception {
        ticket(0, 1, 0, false, 0);
        ticket(2, 1, 0, false, 0);
        cancelLast(activity);
        String report = report(R.id.action_report_last);
        // The cancelled ticket is prefixed with X. The earlier ticket starts a line with no mark.
        assertTrue(report, report.contains("X Central-Airport"));
        assertTrue(report, report.contains("\nCentral-Market"));
        assertTrue(report, report.contains("LAST 20 TICKETS"));
    }

    @Test
    public void lastTicketsNameTheCurrentTripWhenAnEarlierTripHasNoTickets() throws Exception {
        ticket(0, 1, 0, false, 0);                    // trip 1, City Line
        pickRoute(2);
        ticket(0, 1, 0, false, 0);                    // trip 2, Hill Road
        pickRoute(1);
        ticket(0, 1, 0, false, 0);                    // trip 3, City Line Return from Airport
        // Deleting trip 2's rows leaves a trip with no tickets between trips 1 and 3.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("ticket.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.delete("tickets", "tripnumber = ?", new String[] {"2"});
        }
        String report = report(R.id.action_report_last);
        assertTrue(report, report.contains("TRIP 3: City Line Return"));
        assertTrue(report, report.contains("ONBOARD NOW: *Airport"));
    }

    @Test
    public void withNoTicketsTheAppSaysSo() {
        shadowOf(activity).clickMenuItem(R.id.action_report_day);
        idle();
        // With no tickets, a toast takes the place of the report dialog.
        assertEquals("No tickets issued.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printButtonSendsTheReportToThePrinter() throws Exception {
        ticket(0, 1, 0, false, 0);
        // The printer is paired before the report opens, so the dialog's print button has a device
        // to send to.
        pairPrinter();
        report(R.id.action_report_day);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        // The printed output must contain the total line, and the report dialog must have closed.
        waitForPrinted("TOTAL SALES");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedReportPrintShowsTheError() throws Exception {
        ticket(0, 1, 0, false, 0);
        pref("pref_print_ignore_error", false);
        pref("pref_usb_printer", true);
        // Preferences are reloaded so RouteData sees the USB choice. The print then fails and an
        // error dialog replaces the report.
        app.database.RouteData.loadPreferences();
        report(R.id.action_report_day);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("Error: No USB printer attached.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void reportsAreStoredForTheServer() throws Exception {
        ticket(0, 1, 0, false, 0);
        ticket(1, 1, 0, false, 0);
        report(R.id.action_report_day);
        // Opening the day report stores its totals. Sales are 30 (10 + 20) over 2 tickets, and
        // tripsales holds one row, for trip 1.
        assertTrue(TicketingTest.query("select sales, tickets from sales").contains("30,2;"));
        assertEquals("1,30,2;", TicketingTest.query("select tripnumber, sales, tickets from tripsales"));
    }

    @Test
    public void countsPassesLuggageRefundsExpensesAndCancellations() throws Exception {
        ticket(1, 1, 1, false, 0);                    // adult and child: 30
        ticket(0, 2, 0, true, 0);                     // luggage of 2: 20
        pay(activity, 1, "10");                       // UPI 10 for the Student pass below
        ticket(2, 1, 0, false, 1);                    // Student pass: 15, 5 to recover in cash
        ticket(0, 1, 0, false, 0);                    // cancelled below
        cancelLast(activity);
        String report = report(R.id.action_report_day);
        assertTrue(report, report.contains("ADULTS: 2 CHILDREN: 1"));
        assertTrue(report, report.contains("LUGGAGE: 2 PASSES: 1"));
        assertTrue(report, report.contains("TICKETS: 4 CANCELLED: 1"));
        assertTrue(report, report.contains("Student               1    15.00"));
        assertTrue(report, report.contains("Luggage               1    20.00"));
        assertTrue(report, report.contains("UPI                   1    10.00"));
        // The pass costs 15. 10 came by UPI, so 5 is recovered in cash.
        assertTrue(report, report.contains("UPI recovery          1     5.00"));
        // The total is 30 + 20 + 15 = 65. The cancelled ticket is left out.
        assertTrue(report, report.contains("TOTAL SALES                65.00"));
        // Toll is 5% of the session's sales
        assertTrue(report, report.contains("Toll                        3.25"));
        // Net sales are 65.00 − 3.25 = 61.75.
        assertTrue(report, report.contains("NET SALES                  61.75"));
    }
}
