/*
 * Keeps the running state of ticket sales (route, trip, counters, sales and passenger totals and
 * the last ticket) in one lazily created object that copies its counters into SharedPreferences
 * and restores them when built. issueTicket() drives the main path: it builds a Ticket, lets
 * saveTicket() advance and persist the counters, then writes the ticket, the trip on its first
 * ticket, and the payment to the TicketDatabase ledger. setRoute() decides whether the next ticket
 * opens a new trip or resumes the last one, and cancelTicket() takes the most recent ticket back
 * out of the totals. Notes and expenses held by RouteData are saved to and loaded from preferences
 * as two-line entries. resetTrip() clears trip state and drops the instance, so the next
 * getInstance() rebuilds from the cleared preferences.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.util.ArrayList;

public class TicketSession {
    private static TicketSession instance;
    private final TicketDatabase ledger;
    private final RouteData routes;
    /**
     * Filled from the ledger when the session is built and appended by issueTicket();
     * deleteLastPayment() marks entries unpaid but never removes them.
     */
    public ArrayList<Payment> payments = new ArrayList<>();
    /**
     * Held only in memory, so it is null after every rebuild until the next ticket is issued.
     */
    private Ticket lastTicket;
    private final SharedPreferences prefs;
    private int tripNumber = 0;
    private int lastTripNumber = 0;
    private int ticketCount = 0;
    private int lastTicketCount = 0;
    private int passengerCount = 0;
    /**
     * Tickets issued in the current trip; zero means the next saved ticket opens a new trip.
     */
    private int tripTicketCount = 0;
    /**
     * Count of the trip left by setRoute(), restored if the same route is chosen again before
     * another ticket.
     */
    private int lastTripTicketCount = 0;
    private int routeNumber = -1;
    private String routeId = "";
    private int routeDirection = 0;
    private int stageNumber = 0;
    /**
     * Number of the last issued ticket, persisted and raised by one per ticket, so the next ticket
     * gets this value plus one.
     */
    private int ticketNumber;
    private String deviceUid = "";
    private String routeModified = "";
    private boolean firstRun = true;
    private String deviceName = "";
    private String ticketPrefix = "";
    private float lastTicketFare;
    private float totalSales;
    private int lastTicketPassengerCount;
    /**
     * Timestamp of the first ticket saved when tripNumber becomes 1.
     */
    private long dateStamp = 0;

    private TicketSession() {
        // routes must be set first, because the route selection and loadNotesAndExpenses() below
        // both act on it.
        this.routes = RouteData.getInstance();
        this.prefs = App.getInstance().getApplicationContext().getSharedPreferences(App.getInstance().getApplicationContext().getString(R.string.filename_app_state), Context.MODE_PRIVATE);
        // The stored route index, -1 when none, becomes both routeNumber and RouteData's selected
        // route.
        routes.setSelectedRoute(routeNumber = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_route_number), -1));
        routeId = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_route_id), "");
        routeDirection = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_route_direction), 0);
        stageNumber = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_stage_number), 0);
        tripNumber = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_trip_number), 0);
        lastTripNumber = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_trip_number), 0);
        ticketCount = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_count), 0);
        lastTicketCount = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_ticket_count), 0);
        // The running passenger total is stored under the last-passenger-count key; saveTicket()
        // and cancelTicket() write it back under the same key.
        passengerCount = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_passenger_count), 0);
        tripTicketCount = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_trip_ticket_count), 0);
        lastTripTicketCount = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_trip_ticket_count), 0);
        deviceUid = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_device_uid), "").trim();
        routeModified = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_route_modified), "").trim();
        firstRun = prefs.getBoolean(App.getInstance().getApplicationContext().getString(R.string.app_state_first_run), true);
        deviceName = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_device_name), "").trim();
        ticketPrefix = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_prefix), "").trim();
        dateStamp = prefs.getLong(App.getInstance().getApplicationContext().getString(R.string.app_state_date_stamp), 0L);
        lastTicketFare = prefs.getFloat(App.getInstance().getApplicationContext().getString(R.string.app_state_last_ticket_fare), 0.0f);
        lastTicketPassengerCount = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_ticket_passenger_count), 0);
        totalSales = prefs.getFloat(App.getInstance().getApplicationContext().getString(R.string.app_state_total_sales), 0.0f);
        ticketNumber = prefs.getInt(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_number), 0);
        loadNotesAndExpenses();
        ledger = TicketDatabase.getInstance();
        // The field's empty list is replaced by whatever the ledger returns for twice
        // RouteData.smsTimeoutSeconds, so findPayment() and deleteLastPayment() work on that list.
        payments = ledger.getRecentPayments(RouteData.smsTimeoutSeconds * 2L);
    }

    /**
     * Always builds a fresh session, replacing any current one and re-reading every stored value;
     * state kept only in memory, such as lastTicket, is lost.
     */
    public static TicketSession create() {
        instance = new TicketSession();
        return instance;
    }

    /**
     * Builds the shared session on first use, or again after resetTrip() has set it to null.
     */
    public static TicketSession getInstance() {
        if (instance == null)
            instance = new TicketSession();
        return instance;
    }

    /**
     * Changes only the field; the zero reaches preferences when the next saveTicket() writes the
     * ticket number, which will then be 1.
     */
    public void resetTicketNumber() {
        ticketNumber = 0;
    }

    /**
     * Writes two lines per expense: the name, then the value with |id appended when id is above 0,
     * so id 7 gives a second line ending in |7 and id 0 adds nothing. loadNotesAndExpenses() reads
     * this layout back by position.
     */
    String exportExpenses() {
        String buf = "";
        ArrayList<RouteData.Expense> expenses = routes.getExpenses();
        for (int i = 0; i < expenses.size(); i++) {
            buf += expenses.get(i).name + "\n";
            buf += expenses.get(i).value + (expenses.get(i).id > 0 ? "|" + expenses.get(i).id : "") + "\n";
        }
        return buf;
    }

    /**
     * Same layout as exportExpenses(), with the title as the first line and the label, plus |id
     * when id is above 0, as the second.
     */
    String exportNotes() {
        String buf = "";
        ArrayList<RouteData.Note> notes = routes.getNotes();
        for (int i = 0; i < notes.size(); i++) {
            buf += notes.get(i).title + "\n";
            buf += notes.get(i).label + (notes.get(i).id > 0 ? "|" + notes.get(i).id : "") + "\n";
        }
        return buf;
    }

    /**
     * apply() updates the shared preferences in memory at once and writes to disk in the
     * background, so a session built right after sees the new value.
     */
    void setDeviceName(String name) {
        deviceName = name;
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_device_name), deviceName);
        prefsEdit.apply();
    }

    void setDeviceUid(String value) {
        deviceUid = value;
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_device_uid), deviceUid);
        prefsEdit.apply();
    }

    /**
     * Only the stored flag changes; isFirstRun() on this object keeps the value loaded at
     * construction until a session is built again.
     */
    public void markNotFirstRun() {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(App.getInstance().getApplicationContext().getString(R.string.app_state_first_run), false);
        prefsEdit.apply();
    }

    public void setRouteModified(String s) {
        routeModified = s;
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_route_modified), routeModified);
        prefsEdit.apply();
    }

    void setTicketPrefix(String ticketPrefix) {
        this.ticketPrefix = ticketPrefix;
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_prefix), this.ticketPrefix);
        prefsEdit.apply();
    }

    /**
     * direction is a route index: RouteData supplies its description and flag, which are stored at
     * once, while routeNumber is left for saveTicket() to update.
     */
    public void setRoute(int direction) {
        routeId = routes.getRouteDescription(direction);
        routeDirection = routes.getRouteFlag(direction);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_route_id), routeId);
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_route_direction), routeDirection);
        prefsEdit.apply();
        // Reselecting the current route before any new ticket resumes the previous trip's count
        if (tripTicketCount == 0 && tripNumber > 0 && direction == routeNumber) {
            routes.setSelectedRoute(direction);
            tripTicketCount = lastTripTicketCount;
            return;
        }
        // Any other choice ends the current trip. With 5 tickets on route 2, choosing route 4
        // moves 5 into lastTripTicketCount and zeroes tripTicketCount, so the next ticket opens a
        // new trip; choosing route 2 again before that ticket restores the 5 through the branch
        // above, since routeNumber is still 2. These counts reach preferences with the next saved
        // ticket.
        routes.setSelectedRoute(direction);
        if (tripTicketCount != 0) {
            lastTripTicketCount = tripTicketCount;
            tripTicketCount = 0;
        }
    }

    /**
     * Stores both lists under their keys in one apply(), in the format loadNotesAndExpenses()
     * expects.
     */
    public void saveNotesAndExpenses() {
        Log.d("TicketList", "writeNotesAndExpenses()");
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_note_list), exportNotes());
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_expense_list), exportExpenses());
        prefsEdit.apply();
    }

    /**
     * payment must not be null, because its paymentIndex and amount are read before the ticket is
     * saved. Returns false only when saveTicket() throws, and then nothing reaches the ledger.
     */
    public boolean issueTicket(long timestamp, int fromIndex, int toIndex, int adultCount, int childCount, boolean luggage, int passIndex, double fare, Payment payment) {
        Ticket ticket = new Ticket();
        ticket.timestamp = timestamp;
        // Indices and counts are narrowed to byte, so they are kept as given only within -128 to
        // 127; 130 would be stored as -126.
        ticket.fromIndex = (byte) fromIndex;
        ticket.toIndex = (byte) toIndex;
        ticket.adultCount = (byte) adultCount;
        ticket.childCount = (byte) childCount;
        ticket.luggage = luggage;
        ticket.passIndex = (byte) passIndex;
        ticket.fare = (float) fare;
        ticket.cancelled = false;
        ticket.paymentIndex = (byte) payment.paymentIndex;
        ticket.paymentAmount = (float) payment.amount;
        try {
            // This must run before the ticket's trip is set, because saveTicket() may advance
            // tripNumber when a new trip starts.
            ticket.ticketNumber = saveTicket(ticket);
        } catch (Exception e) {
            return false;
        }
        // Narrowed to byte like the indices above.
        ticket.tripNumber = (byte) tripNumber;
        ledger.insertTicket(ticket.ticketNumber, ticket.timestamp, ticket.tripNumber, ticket.fromIndex, ticket.toIndex, ticket.adultCount, ticket.childCount, ticket.passIndex, ticket.luggage, ticket.fare, ticket.paymentIndex, ticket.paymentAmount);
        // A count of 1 after saveTicket() marks the trip's first ticket, so the trip row gets that
        // ticket's timestamp and the selected route.
        if (tripTicketCount == 1)
            ledger.insertTrip(ticket.tripNumber, ticket.timestamp, routes.getSelectedRoute());
        lastTicket = ticket;
        // Linking the payment to its ticket number lets findPayment(), deleteLastPayment() and
        // cancelTicket() reach it later.
        payment.ticketNumber = ticket.ticketNumber;
        payments.add(payment);
        ledger.insertPayment(payment);
        return true;
    }

    /**
     * The guard checks the session's own counter, not the argument. Sales and passenger totals are
     * reduced using the last issued ticket's figures, so only when that is the ticket cancelled.
     */
    public void cancelTicket(int ticketNumber) {
        if (this.ticketNumber < 1)
            Log.wtf("TicketList", "cancelTicket() No tickets issued");
        else {
            // These ledger updates apply to whichever ticket number is passed, even when the
            // totals below are left alone.
            ledger.cancelTicket(ticketNumber);
            ledger.deletePayment(ticketNumber);
            // lastTicket is not persisted, so after a session rebuild only the ledger rows are
            // cancelled and the totals stay as they are. So they do for an earlier ticket.
            if (lastTicket == null || lastTicket.ticketNumber != ticketNumber)
                return;
            // The flag stops a second cancel from subtracting again. With totals of 500 in sales
            // and 40 passengers and a last ticket of fare 30 for 3 passengers, the first cancel
            // leaves 470 and 37 and a repeat leaves them unchanged.
            if (!lastTicket.cancelled) {
                totalSales -= getLastTicketFare();
                passengerCount -= lastTicketPassengerCount;
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putFloat(App.getInstance().getApplicationContext().getString(R.string.app_state_total_sales), totalSales);
                prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_passenger_count), passengerCount);
                prefsEdit.apply();
            }
            lastTicket.cancelled = true;
        }
    }

    public void resetTrip() {
        // Only route, stage, trip and trip counters plus the note and expense lists are cleared
        // here. Ticket number, sales, passenger total and date stamp stay stored; the next ticket
        // opens trip 1, and then saveTicket() zeroes the ticket count, sales and passenger total
        // and takes a new date stamp.
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_route_number), -1);
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_stage_number), 0);
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_trip_number), 0);
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_count), 0);
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_trip_ticket_count), 0);
        prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_trip_ticket_count), 0);
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_note_list), "");
        prefsEdit.putString(App.getInstance().getApplicationContext().getString(R.string.app_state_expense_list), "");
        prefsEdit.apply();
        // The stored lists are now empty, so a rebuilt session's loadNotesAndExpenses() splits an
        // empty string into one element, applies no pair and leaves these cleared values in
        // RouteData.
        clearNotesAndExpenses();
        ledger.clearTicketData();
        // Dropping the instance makes the next getInstance() build from the values just applied;
        // this object keeps its old fields, so callers must fetch the session again.
        instance = null;
    }

    public void deleteLastPayment() {
        if (payments.size() < 1) {
            Log.wtf("TicketList", "deleteLastPayment(): mPaymentList is empty");
            return;
        }
        // The newest entry is marked unpaid and its ledger payment removed, but it stays in the
        // list, so a repeat call acts on the same entry.
        payments.get(payments.size() - 1).paid = 0;
        ledger.deletePayment(payments.get(payments.size() - 1).ticketNumber);
    }

    /**
     * Searches newest first, so when two entries share a ticket number the later one is returned;
     * returns null when none match.
     */
    Payment findPayment(int ticketNumber) {
        for (int i = payments.size() - 1; i >= 0; i--)
            if (payments.get(i).ticketNumber == ticketNumber) {
                Log.d("TicketList", "findPaymentTicketNumber found!");
                return payments.get(i);
            }
        return null;
    }

    long getDateStamp() {
        return dateStamp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Returns the running passenger total, not the last ticket's count, which is kept in
     * lastTicketPassengerCount.
     */
    int getLastPassengerCount() {
        return passengerCount;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public int getRouteDirection() {
        return routeDirection;
    }

    public String getRouteId() {
        return routeId;
    }

    public int getStageNumber() {
        return stageNumber;
    }

    int getLastTicketCount() {
        return lastTicketCount;
    }

    /**
     * The float is widened to double; cancelTicket() subtracts it from totalSales.
     */
    public double getLastTicketFare() {
        return lastTicketFare;
    }

    int getLastTripNumber() {
        return lastTripNumber;
    }

    public String getRouteModified() {
        return routeModified;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public int getTicketNumber() {
        return ticketNumber;
    }

    public String getTicketPrefix() {
        return ticketPrefix;
    }

    /**
     * Sums the values of RouteData's expenses; an empty list gives 0.
     */
    double getTotalExpenses() {
        double sum = 0;
        ArrayList<RouteData.Expense> expenses = routes.getExpenses();
        for (int i = 0; i < expenses.size(); i++)
            sum += expenses.get(i).value;
        return sum;
    }

    public float getTotalSales() {
        return totalSales;
    }

    public int getTripNumber() {
        return tripNumber;
    }

    public int getTripTicketCount() {
        return tripTicketCount;
    }

    /**
     * Advances every counter for one ticket, writes them all in one apply() and returns the new
     * ticket number. When tripTicketCount is 0 a trip opens, and trip 1 also restarts the ticket
     * count, passenger total and sales and takes the ticket's timestamp as the date stamp. If
     * ticketNumber was 40, the first ticket after resetTrip() gives tripNumber 1, ticketCount 1
     * and tripTicketCount 1, and returns 41.
     */
    private int saveTicket(Ticket ticket) {
        try {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (tripTicketCount == 0) {
                tripNumber++;
                lastTripNumber = tripNumber;
                if (tripNumber == 1) {
                    ticketCount = 0;
                    passengerCount = 0;
                    totalSales = 0;
                    dateStamp = ticket.timestamp;
                    prefsEdit.putLong(App.getInstance().getApplicationContext().getString(R.string.app_state_date_stamp), dateStamp);
                }
            }
            ticketCount++;
            lastTicketCount = ticketCount;

            // Luggage tickets add no passengers, but their fare still goes into totalSales. Any other
            // ticket with 2 adults, 1 child and a fare of 30 adds 3 passengers and 30 to sales.
            if (ticket.luggage)
                lastTicketPassengerCount = 0;
            else {
                lastTicketPassengerCount = ticket.adultCount + ticket.childCount;
                passengerCount += lastTicketPassengerCount;
            }
            tripTicketCount++;
            ticketNumber++;
            // routeNumber follows RouteData's selection at issue time, and setRoute() compares
            // against it when deciding whether to resume a trip.
            routeNumber = routes.getSelectedRoute();
            stageNumber = ticket.fromIndex;
            lastTicketFare = ticket.fare;
            // lastTicketFare and lastTicketPassengerCount are what cancelTicket() subtracts if
            // this ticket is the one cancelled.
            totalSales += lastTicketFare;

            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_route_number), routeNumber);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_stage_number), stageNumber);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_trip_number), tripNumber);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_trip_number), lastTripNumber);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_count), ticketCount);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_ticket_count), lastTicketCount);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_ticket_passenger_count), lastTicketPassengerCount);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_passenger_count), passengerCount);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_trip_ticket_count), tripTicketCount);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_last_trip_ticket_count), lastTripTicketCount);
            prefsEdit.putFloat(App.getInstance().getApplicationContext().getString(R.string.app_state_last_ticket_fare), lastTicketFare);
            prefsEdit.putFloat(App.getInstance().getApplicationContext().getString(R.string.app_state_total_sales), totalSales);
            prefsEdit.putInt(App.getInstance().getApplicationContext().getString(R.string.app_state_ticket_number), ticketNumber);
            prefsEdit.apply();
        } catch (Exception e) {
            // Fields changed above stay changed but are not written, since apply() was not
            // reached; rethrowing lets issueTicket() return false.
            Log.wtf("incrementTicketNumber", e.getMessage());
            throw e;
        }
        return ticketNumber;
    }

    /**
     * Values are reset inside RouteData's lists; the entries and their ids are kept.
     */
    private void clearNotesAndExpenses() {
        ArrayList<RouteData.Note> notes = routes.getNotes();
        for (int i = 0; i < notes.size(); i++) {
            // only numeric note values are cleared
            if (!notes.get(i).label.trim().matches("\\d*\\.?\\d+"))
                continue;
            // The whole trimmed label must be digits with at most one dot that has digits after
            // it: "12", "3.5" and ".5" are cleared, while "12.", "-3", "abc" and an empty label
            // are kept.
            notes.get(i).label = "";
        }
        ArrayList<RouteData.Expense> expenses = routes.getExpenses();
        for (int i = 0; i < expenses.size(); i++) {
            expenses.get(i).value = 0;
        }
    }

    private void loadNotesAndExpenses() {
        Log.d("TicketList", "readNotesAndExpenses(): " + prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_note_list), "").trim());
        // The stored string is trimmed and split into lines read as title/value pairs; length / 2
        // * 2 drops a trailing unpaired line, so three lines give one pair.
        String[] noteArray = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_note_list), "").trim().split("\n");
        ArrayList<RouteData.Note> notes = routes.getNotes();
        for (int i = 0; i < noteArray.length / 2 * 2; i += 2) {
            // Pairs beyond the number of notes are ignored, and a pair applies only when its title
            // equals the note at the same position, so a renamed or reordered list leaves
            // mismatched notes as they are.
            if (i / 2 >= notes.size())
                break;
            Log.d("TicketList", "readNotesAndExpenses() noteArray = " + noteArray[i] + " : " + noteArray[i + 1]);
            if (noteArray[i].equals(notes.get(i / 2).title)) {
                Log.d("TicketList", "noteArray[i + 1].trim()=" + noteArray[i + 1].trim());
                String[] noteAndTime = noteArray[i + 1].trim().split("[|]");
                Log.d("TicketList", "noteAndTime[0]=" + noteAndTime[0] + " noteAndTime[1]=" + (noteAndTime.length > 1 ? noteAndTime[1] : ""));
                // The part before | becomes the label and any following part the id, so "8|3"
                // gives label 8 and id 3. When the last note's label was empty with no id, the
                // outer trim removes its empty line, so that note is left unchanged.
                notes.get(i / 2).label = noteAndTime[0];
                if (noteAndTime.length > 1)
                    notes.get(i / 2).id = Long.valueOf(noteAndTime[1]);
            }
        }
        String[] expenseArray = prefs.getString(App.getInstance().getApplicationContext().getString(R.string.app_state_expense_list), "").trim().split("\n");
        ArrayList<RouteData.Expense> expenses = routes.getExpenses();
        for (int i = 0; i < expenseArray.length / 2 * 2; i += 2) {
            if (i / 2 >= expenses.size())
                break;
            if (expenseArray[i].equals(expenses.get(i / 2).name)) {
                // Double.valueOf or Long.valueOf throw NumberFormatException on a part that is not
                // a number, and the exception propagates out of the constructor.
                String[] t = expenseArray[i + 1].split("[|]");
                expenses.get(i / 2).value = Double.valueOf(t[0]);
                if (t.length > 1)
                    expenses.get(i / 2).id = Long.valueOf(t[1]);
            }
        }
    }

    /**
     * Kept both in the session list and in the ledger. ticketNumber is 0 until issueTicket() links
     * it, and deleteLastPayment() sets paid to 0.
     */
    public static class Payment {
        public int ticketNumber;
        public int paymentIndex;
        public double amount;
        public int paid;
        public String paymentId;
        public String payerName;
        public long timestamp;

        /**
         * Strings start empty rather than null.
         */
        public Payment() {
            ticketNumber = 0;
            paymentIndex = 0;
            amount = 0.0;
            paid = 0;
            payerName = "";
            paymentId = "";
            timestamp = 0;
        }

        public Payment(int ticketNumber, int paymentIndex, double amount, int paid, String payerName, String paymentId, long timestamp) {
            this.ticketNumber = ticketNumber;
            this.paymentIndex = paymentIndex;
            this.amount = amount;
            this.paid = paid;
            this.payerName = payerName;
            this.paymentId = paymentId;
            this.timestamp = timestamp;
        }
    }

    /**
     * Plain field holders; nothing in this class fills or reads TripSummary or SalesSummary.
     */
    static class TripSummary {
        int adults;
        int children;
        long dateTime;
        int tripNumber;
        double sales;
        int tickets;
        int cancelled;
        int luggage;
        int passes;
        String tripReport;
        String passStats;
        String paymentStats;
    }

    static class SalesSummary {
        long dateTime;
        double sales;
        double totalExpenses;
        int routeIndex;
        int tickets;
        int trips;
        int cancelled;
        int adults;
        int children;
        int luggage;
        int passes;
        String notes;
        String expenses;
        String dailyReport;
        String passStats;
        String paymentStats;
    }

    /**
     * Built by issueTicket(), with byte fields holding values narrowed from int; cancelled is set
     * only on lastTicket, by cancelTicket().
     */
    static class Ticket {
        int ticketNumber;
        long timestamp;
        byte tripNumber;
        byte fromIndex;
        byte toIndex;
        byte adultCount;
        byte childCount;
        boolean luggage;
        byte passIndex;
        float fare;
        boolean cancelled;
        byte paymentIndex;
        float paymentAmount;
    }
}
