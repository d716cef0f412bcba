/*
 * Robolectric tests of the route editor activity. Each test resets the route file to ROUTES,
 * starts the main screen and opens the editor. The tests cover saving, marking an invalid line and
 * the comment lines, the help text, the unsaved-changes prompt, and the two locks that disable
 * editing. open() and markup() run the main looper through idle(), because the editor's markup
 * runs on a separate thread and posts its colours and cursor moves back to the main thread. The
 * first test follows a saved file through to the main screen's trip list.
 */
package in.valrara.ticketprinter;

import static in.valrara.ticketprinter.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.database.RouteData;
import app.database.TicketSession;

import in.valrara.common.LinedEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditRoutesTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from the same route file, so a save made by one test does not leak into
        // the next.
        reset(ROUTES);
    }

    private EditRoutesActivity open() {
        // setup() takes the activity through create, start and resume. idle() then runs the tasks
        // posted during startup, so the text and any lock dialog are in place before the test
        // looks.
        EditRoutesActivity editor = Robolectric.buildActivity(EditRoutesActivity.class).setup().get();
        idle();
        return editor;
    }

    private static LinedEditText text(EditRoutesActivity editor) {
        return editor.findViewById(R.id.routesEditText);
    }

    /** Runs the LinedEditText's markup thread and the tasks it posts. */
    private static void markup() throws Exception {
        // Twenty rounds of 20 ms give the markup thread about 400 ms to post its work, and each
        // round runs whatever has arrived so far.
        for (int n = 0; n < 20; n++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void saveWritesTheFileStampsItAndTheMainScreenOffersTheNewRoutes() throws Exception {
        MainActivity main = startMain(-1);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        EditRoutesActivity editor = open();
        assertEquals(ROUTES, text(editor).getText().toString());
        text(editor).setText("Route,Ring Road,Ring Road Back\nStop,North,7\nStop,South\n");
        // The time is taken before the save, so the stamped modification time, a millisecond
        // count, must be equal or later.
        long before = System.currentTimeMillis();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        markup();
        assertTrue(Long.parseLong(TicketSession.getInstance().getRouteModified()) >= before);
        // An empty error log shows that the new text parsed without complaint.
        assertEquals("", RouteData.errorLog);
        assertArrayEqualsNames(new String[] {"Ring Road", "Ring Road Back"}, RouteData.getInstance().getRouteNames());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Result code 1 is the code the settings screen returns after routes change. It makes the
        // main screen reload, so the trip list then starts with the new first route.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), 1, null);
        idle();
        shadowOf(main).clickMenuItem(R.id.action_trip);
        idle();
        assertEquals("Ring Road", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    /**
     * Both arrays are joined with "|" so a mismatch prints as one readable string, for example
     * "Ring Road|Ring Road Back".
     */
    private static void assertArrayEqualsNames(String[] expected, String[] actual) {
        assertEquals(String.join("|", expected), String.join("|", actual));
    }

    @Test
    public void invalidFileShowsTheErrorAndMarksTheLineAndComments() throws Exception {
        startMain(-1);
        EditRoutesActivity editor = open();
        // The first line starts with a quote, which marks a comment. The fourth line holds the
        // unknown keyword.
        String routes = "' my routes\nRoute,Ring Road,Ring Road Back\nStop,North,7\nBogus,1\n";
        text(editor).setText(routes);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The markup thread posts the comment's colour and then the cursor
        waitFor(() -> text(editor).getSelectionStart() == routes.indexOf("Bogus"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid route file", shadowOf(alert).getTitle().toString());
        assertEquals("Line 4\nUnknown keyword: Bogus\n", shadowOf(alert).getMessage().toString());
        assertEquals(routes.indexOf("Bogus"), text(editor).getSelectionStart());
        ForegroundColorSpan[] spans = ((Spanned) text(editor).getText()).getSpans(0, routes.length(), ForegroundColorSpan.class);
        // Only the comment is coloured. Its span runs from 0 to just past its newline: "' my
        // routes" is 11 characters, so the span ends at 12.
        assertEquals(1, spans.length);
        assertEquals(0, ((Spanned) text(editor).getText()).getSpanStart(spans[0]));
        assertEquals(routes.indexOf('\n') + 1, ((Spanned) text(editor).getText()).getSpanEnd(spans[0]));
    }

    @Test
    public void helpAndUnsavedChangesAsk() {
        startMain(-1);
        EditRoutesActivity editor = open();
        shadowOf(editor).clickMenuItem(R.id.action_help);
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("One entry a line"));
        text(editor).append("Note,Conductor\n");
        // A save that can't be written keeps the editor and its text
        File file = new File(editor.getDir("routes", Context.MODE_PRIVATE), "routes.csv");
        // Replacing routes.csv with a directory of the same name makes the save fail. Both the
        // delete and the mkdir must succeed for the test to go on.
        assertTrue(file.delete() && file.mkdir());
        editor.onBackPressed();
        idle();
        // Confirming the save at the prompt fails to write, so the editor stays open with its
        // text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(editor.isFinishing());
        // The text is still unsaved, so a second back press asks again.
        editor.onBackPressed();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save the changes?", shadowOf(ask).getMessage().toString());
        assertFalse(editor.isFinishing());
        // Declining discards the changes and closes the editor.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editingIsLockedWhileRegisteredOrWhileTheDayIsOpen() throws Exception {
        // With print errors ignored, print() records a ticket without a working printer, which
        // leaves the day open.
        pref("pref_print_ignore_error", true);
        MainActivity main = startMain(0);
        print(main);
        EditRoutesActivity editor = open();
        // Either lock disables the text field and explains the reason in a dialog.
        assertFalse(text(editor).isEnabled());
        assertEquals("The day is still open. Close the day before editing routes.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        App.getInstance().remoteClient.isRegistered = true;
        editor = open();
        assertFalse(text(editor).isEnabled());
        assertEquals("Routes are managed remotely.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        App.getInstance().remoteClient.isRegistered = false;
    }
}
