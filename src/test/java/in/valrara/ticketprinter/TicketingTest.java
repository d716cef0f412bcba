package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;

import app.database.TicketSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketingTest {
    @Before
    public void setUp() throws Exception {
        reset(ROUTES);
        pairPrinter();
    }

    @Test
    public void ticketForTwoAdultsAndAChildPrintsAndIsCounted() throws Exception {
        pref("pref_group_tickets_enable", true);
        MainActivity activity = startMain(0);
        select(activity, R.id.fromSpinner, 0);          // Central
        select(activity, R.id.toSpinner, 1);            // Hospital: fare 20
        select(activity, R.id.adultSpinner, 2);
        select(activity, R.id.childSpinner, 1);
        assertEquals("Fare = 50.00", ((TextView) activity.findViewById(R.id.fareView)).getText().toString());
        click(activity, R.id.printButton);
        settle(activity);
        waitFor(() -> { try { return printed().contains("50.00"); } catch (Exception e) { return false; } });
        String bytes = printed();
        assertTrue(bytes, bytes.contains("Central - Hospital"));
        assertTrue(bytes, bytes.contains("000001"));
        TicketSession session = TicketSession.getInstance();
        assertEquals(1, session.getTicketNumber());
        assertEquals(50.0, session.getTotalSales(), 0.001);
        assertEquals(1, session.getTripNumber());
        assertEquals("Ticket: 000002", ((TextView) activity.findViewById(R.id.messageView)).getText().toString());
        assertTrue(((Button) activity.findViewById(R.id.printButton)).isEnabled());
    }
}
