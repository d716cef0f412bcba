/*
 * Loads route text through RouteData.load and checks what the parsed data returns: the routes and
 * their generated return route, fares, locations, passes, expenses, notes and payments. For bad
 * input it checks the line number and message kept in the static errorLine and errorLog. It also
 * checks preference defaults and CsvReader's row handling.
 */
package app.database;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest {
    private static RouteData load(String text) {
        return RouteData.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsEachKeywordAndAddsTheReversedRoute() {
        // Keywords match in any case, and a line starting with ' is a comment; Stop A lists fares
        // to the stops after it, so 9 is the fare from A to C.
        RouteData data = load("Version,2.1\n' a comment\nROUTE,Up,Down,U1,Up line\nStop,A,5,9\nLocation,1.5,2.5,80\nStop,B,6\nStop,C\n"
                + "Pass,Half,HALF,50%\nPass,Minus,,-2\nPass,Flat,FLAT,3\nExpense,Fuel\nExpense,Toll,4\nExpense,Cut,10%\n"
                + "Note,Driver\nNote,Weather,Dry,Rain\nPayment,UPI,a,b\n");
        assertEquals("", RouteData.errorLog);
        assertEquals("Up|Down", String.join("|", data.getRouteNames()));
        // Route 1 is the generated return route, flagged 1.
        assertEquals(1, (int) data.getRouteFlag(1));
        data.setSelectedRoute(0);
        assertEquals(9.0, data.getFare("A", "C"), 0);
        assertEquals("U1", data.getRouteId());
        assertEquals(80f, data.getRouteLocations().get(0).getAccuracy(), 0);
        assertEquals(1.5, data.getRouteLocations().get(0).getLatitude(), 0);
        RouteData.Pass[] passes = data.getPasses();
        // 50% is read as a 0.5 share, a negative number as a discount of 2, and a plain number as
        // a fixed amount.
        assertEquals(0.5, passes[0].percent, 1e-9);
        assertEquals(2.0, passes[1].discount, 1e-9);
        assertEquals(3.0, passes[2].amount, 1e-9);
        ArrayList<RouteData.Expense> expenses = data.getExpenses();
        assertEquals(4.0, expenses.get(1).amount, 0);
        // An expense of 10% becomes 0.1.
        assertEquals(0.1, expenses.get(2).percentage, 1e-9);
        assertEquals("Rain", data.getNotes().get(1).lines[1]);
        // Cash comes first, ahead of the payments in the file.
        assertEquals("Cash|UPI", data.getPayments().get(0).name + "|" + data.getPayments().get(1).name);
        assertEquals("a", data.getPayments().get(1).option1);
        // The reversed route runs backwards with the same fares and locations
        data.setSelectedRoute(1);
        // Boarding on the return route starts from C; the last stop, A, is not offered.
        assertEquals("C|B", String.join("|", data.getRouteFrom("")));
        assertEquals(9.0, data.getFare("C", "A"), 0);
        // C to B takes B's own fare to C, which is 6.
        assertEquals(6.0, data.getFare("C", "B"), 0);
        assertEquals("Up line", data.getRouteDescription(1));
    }

    @Test
    public void errorsNameTheLine() {
        load("Route,Empty,\nRoute,Next,\n");
        assertEquals("Line 1\nInvalid route entry\n", RouteData.errorLog);
        load("Route,Empty,Back\nRoute,Next,Back2\nStop,A\n");
        // A route with no stops is caught when the next Route line starts, and the error names
        // that line, 2.
        assertEquals(2, RouteData.errorLine);
        assertTrue(RouteData.errorLog.startsWith("Line 2\nRoute \"Empty\" has no stages or stops defined\n"));
        load("Route,R,,C\nStop,A,1\nStop,B\n");
        // A blank return name followed by a fourth field is accepted.
        assertEquals(0, RouteData.errorLine);
        load("Route,R,S\nStop,A,1\nStop,B\nWhat,1\n");
        assertEquals("Line 4\nUnknown keyword: What\n", RouteData.errorLog);
        load("Route,R,S\nStop,A\nLocation,north,2\n");
        assertEquals("Line 3\nLocation gps-coordinate/radius number format error\n", RouteData.errorLog);
        load("Route,R,S\nStop,A\nPass,P,T,lots\n");
        assertEquals("Line 3\nInvalid pass entry\n", RouteData.errorLog);
        load("Route,R,S\nStop,A\nStop,B\n");
        // Stops without fares are rejected.
        assertTrue(RouteData.errorLog.contains("has too few entries"));
        load("Version,two\n");
        assertEquals("Line 1\nInvalid version number\n", RouteData.errorLog);
    }

    @Test
    public void aBlankNumberReadsAsItsDefaultAndTheLaterPreferencesStillLoad() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_print_width", "").putString("pref_print_charset", "UTF-8").commit();
        load("");
        // A blank stored print width reads as 32, and the charset stored after it still loads.
        assertEquals(32, RouteData.printWidth);
        assertEquals("UTF-8", RouteData.printCharset);
    }

    @Test
    public void csvReaderKeepsLineNumbersAndTrimsFields() {
        // Fields are trimmed, no-break spaces included, and trailing empty fields are dropped;
        // blank lines and comment lines stay as empty rows, so row indexes follow line numbers.
        ArrayList<String[]> rows = new CsvReader(new ByteArrayInputStream("a , b,,\n\n' note\n\u00a0c\u00a0,d\n".getBytes(StandardCharsets.UTF_8))).readRows();
        assertEquals(4, rows.size());
        assertEquals("a|b", String.join("|", rows.get(0)));
        assertEquals("", String.join("|", rows.get(1)));
        assertEquals("", String.join("|", rows.get(2)));
        assertEquals("c|d", String.join("|", rows.get(3)));
    }
}
