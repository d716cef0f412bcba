/*
 * Builds a text report of stored tickets, laid out to RouteData.printWidth columns, and shows it
 * in a dialog with a print button. The trip argument picks the kind of report. 0 gives a day
 * report with a line per trip, notes and expenses. A positive value gives one trip's sales per
 * from-to pair. A negative value gives onboard counts for the first ticket's trip, a destination
 * breakdown and a list of -trip tickets. buildReport reads the tickets once into counters and
 * TreeMaps, then writes each section from them. When the remote client is enabled, day reports and
 * current-trip reports are also saved through TicketDatabase.
 */
package app.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ReportPrinter {
    /**
     * Shared formatters, created once at class load with the default locale of that moment.
     * timeFormat gives 24-hour times such as 07:45, and dayFormat gives the abbreviated weekday
     * name.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    /**
     * Formats the counts in the summary lines using the default locale's digit grouping, so 1234
     * may print as 1,234.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Adds one non-cancelled ticket to its payment method's Tally, creating the Tally when it is
     * null, and returns it for the caller to put back in the map. Cash adds the fare. Other
     * methods add the amount actually paid and book the difference: paying 60 for a fare of 50
     * puts -10 into refunds, and paying 45 adds 5 to recoveries. refunds and recoveries are read
     * only when paymentIndex > 0, where buildReport has pre-created them, so they may be null for
     * cash.
     */
    private static Tally accumulatePayment(Tally tally, Tally refunds, Tally recoveries, TicketSession.Ticket ticket) {
        if (tally == null) {
            tally = new Tally();
        }
        if (ticket.paymentIndex > 0) { // Non-cash payment
            tally.amount += ticket.paymentAmount;
            if (ticket.paymentAmount > ticket.fare) { // Refund
                refunds.amount -= (ticket.paymentAmount - ticket.fare);
                ++refunds.count;
            }
            else if (ticket.paymentAmount < ticket.fare ) { // Recovery
                recoveries.amount += (ticket.fare - ticket.paymentAmount);
                ++recoveries.count;
            }
        }
        else { // Cash
            tally.amount += ticket.fare;
        }
        ++tally.count;
        return tally;
    }

    /**
     * Counts one ticket and adds its full fare, creating the Tally on first use. It is used for
     * the ticket-details categories.
     */
    private static Tally accumulate(Tally tally, TicketSession.Ticket ticket) {
        if (tally == null) {
            tally = new Tally();
        }
        tally.amount += ticket.fare;
        ++tally.count;
        return tally;
    }

    /**
     * Adds one ticket's passenger counts to a route bucket, creating the bucket when null. A luggage
     * ticket counts all its people as luggage. Any ticket with passIndex >= 0 also counts them
     * as passes, so one ticket can add to both. The counts are shorts and wrap past 32767.
     */
    static RouteStats accumulateRoute(RouteStats routeStats, TicketSession.Ticket ticket) {
        if (routeStats == null) {
            routeStats = new RouteStats();
            routeStats.count = 1;
            // Holds the ticket's total people. That number fills either the luggage count or the
            // adult and child counts, and also the passes count when the ticket has a pass.
            final short luggage = (short)(ticket.adultCount + ticket.childCount);
            if (ticket.luggage) {
                routeStats.adults = 0;
                routeStats.children = 0;
                routeStats.luggage = luggage;
            }
            else {
                routeStats.adults = ticket.adultCount;
                routeStats.children = ticket.childCount;
                routeStats.luggage = 0;
            }
            routeStats.passes = 0;
            if (ticket.passIndex >= 0) {
                routeStats.passes = luggage;
            }
            routeStats.fare = ticket.fare;
        }
        else {
            ++routeStats.count;
            final byte adults = ticket.adultCount;
            final byte children = ticket.childCount;
            final short luggage = (short)(adults + children);
            if (ticket.luggage) {
                routeStats.luggage += luggage;
            }
            else {
                routeStats.adults += adults;
                routeStats.children += children;
            }
            if (ticket.passIndex >= 0) {
                routeStats.passes += luggage;
            }
            routeStats.fare += ticket.fare;
        }
        return routeStats;
    }

    /**
     * Running ticket count and float money total for one entry of passStats or paymentStats.
     */
    static class Tally {
        int count = 0;
        float amount = 0;
    }

    /**
     * Totals for one route bucket. count is tickets, the four other short fields are people, and
     * fare is the float sum of fares.
     */
    static class RouteStats {
        short count;
        short adults;
        short children;
        short luggage;
        short passes;
        float fare;
    }

    /**
     * Returns the report text. When getTicketsForTrip(trip) yields no tickets it returns an empty
     * string, which printReport treats as no tickets. The text may hold printer escape codes, so
     * the dialog and the stored copies pass it through stripEscapes first.
     */
    public static String buildReport(Context context, String title, int trip) {
        RouteData routeData = RouteData.getInstance();
        // The from-to column is nameWidth * 2 + 1 wide, and the numeric columns after it take 21.
        // A width of 32 therefore gives 5 characters per stage name, 48 gives 13, and narrower
        // widths still get 3.
        int nameWidth = (RouteData.printWidth - 21) / 2;
        if (nameWidth < 3) {
            nameWidth = 3;
        }
        TicketDatabase database = TicketDatabase.getInstance();
        // printHeader is only what the catch returns if building fails early. Once tickets exist,
        // the report is rebuilt from ticketHeadingStart and this value is dropped.
        String report = RouteData.printHeader;
        // All three start as the current time and are overwritten from ticket timestamps.
        // ticketDate is reused for each ticket's own time.
        Date ticketDate = new Date();
        Date firstDate = new Date();
        Date lastDate = new Date();
        try {
            // The TreeMaps keep their keys sorted. Route buckets therefore come out by trip, then
            // by stage, and pass and payment names come out in string order.
            Map<Integer, RouteStats> routeStats = new TreeMap<Integer, RouteStats>();
            Map<Integer, RouteStats> netRouteStats = new TreeMap<Integer, RouteStats>();
            Map<String, Tally> passStats = new TreeMap<String, Tally>();
            Map<String, Tally> paymentStats = new TreeMap<String, Tally>();
            int index = 0;
            // Pre-creates refund and recovery tallies for every payment method except index 0,
            // which the code treats as cash. This way accumulatePayment finds them for every
            // non-cash ticket. Methods with the same name share one pair of tallies.
            for (Iterator<RouteData.Payment> iterator = routeData.getPayments().iterator(); iterator.hasNext(); ++index) {
                RouteData.Payment payment = iterator.next();
                if (index > 0) {
                    paymentStats.put(payment.name + " " + context.getString(R.string.main_refund), new Tally());
                    paymentStats.put(payment.name + " " + context.getString(R.string.main_recovery), new Tally());
                }
            }
            // Route index per trip, read as tripRoutes.get(tripNumber - 1). A trip number outside
            // the list throws, and building ends in the catch.
            final ArrayList<Integer> tripRoutes = database.getTripRouteIndexes();
            String separator;
            // Below 48 columns, several rows are split at this point onto a second printed line.
            // At 48 columns or more, the two halves share a line, joined by a space.
            if (RouteData.printWidth < 48) {
                separator = BluetoothPrinter.newline;
            }
            else {
                separator = " ";
            }
            double saleAmount = 0;
            // The value -1 makes the first ticket always count as a new trip, because trip numbers
            // index tripRoutes from 1.
            byte previousTrip = (byte)-1;
            int ticketCount = 0;
            int cancelledCount = 0;
            int adultTickets = 0;
            int childTickets = 0;
            int passTicketCount = 0;
            int luggageCount = 0;
            byte firstTrip = 0;
            int firstNumber = 0;
            int lastNumber = 0;
            byte firstStage = 0;
            String tickets = "";
            int tripCount = 0;
            // The first ticket read is taken as the latest (lastNumber, lastDate, firstTrip,
            // firstStage), and the last one read as the earliest (firstNumber, firstDate). The
            // first and last labels in the summary follow that reading order.
            for (TicketSession.Ticket ticket : database.getTicketsForTrip(trip)) {
                if (ticketCount == 0) { // First ticket iterated
                    firstTrip = ticket.tripNumber;
                    firstStage = ticket.fromIndex;
                    lastNumber = ticket.ticketNumber;
                    lastDate.setTime(ticket.timestamp);
                }
                ticketDate.setTime(ticket.timestamp);
                String paymentName;
                String paidAmount;
                String payerName;
                String paymentId;
                String paidTime;
                TicketSession.Payment payment;
                // Payment details are filled only for a non-cash ticket whose payment record
                // TicketSession can find. Otherwise all five fields stay empty, and the rows below
                // then show the ticket as cash.
                if (ticket.paymentIndex > 0 && (payment = TicketSession.getInstance().findPayment(ticket.ticketNumber)) != null) { // Payment details if not cash
                    paymentName = routeData.getPayments().get(ticket.paymentIndex).name;
                    paidAmount = RouteData.formatCurrency(payment.amount);
                    payerName = payment.payerName;
                    paymentId = payment.paymentId;
                    paidTime = timeFormat.format(new Date(payment.timestamp));
                }
                else {
                    paidAmount = "";
                    paidTime = "";
                    payerName = "";
                    paymentId = "";
                    paymentName = "";
                }
                // Route report only. The first -trip tickets read are listed, appended in reading
                // order: trip -5 lists five.
                if (ticketCount < -trip && trip < 0) {
                    // tripNumber is 1-based, while tripRoutes is indexed from 0.
                    String stageNames = RouteData.getStageName(ticket.fromIndex, tripRoutes.get(ticket.tripNumber - 1)) + "-"
                            + RouteData.getStageName(ticket.toIndex, tripRoutes.get(ticket.tripNumber - 1));
                    if (ticket.cancelled) {
                        tickets += BluetoothPrinter.newline + "X " + String.format(Locale.getDefault(), "%-29s ", stageNames);
                    }
                    else {
                        tickets += BluetoothPrinter.newline + String.format(Locale.getDefault(), "%-31s ", stageNames);
                    }
                    // The payment part is left out for cash, or when only one payment method
                    // exists. The columns are: ticket number padded to six digits, trip, time,
                    // adults (0 for luggage), children, luggage (the adult count of a luggage
                    // ticket), the 1-based pass number or '-', then the fare in 8 columns.
                    tickets += (paymentName.isEmpty() || routeData.getPayments().size() == 1 ? "" : separator +
                            String.format(Locale.getDefault(), "%s|%s|%s|%s|%s", paymentName, paidAmount, payerName, paymentId, paidTime)) + separator +
                            String.format(Locale.getDefault(), "%06d", ticket.ticketNumber) +  " " +
                            String.format(Locale.getDefault(), "%2d", ticket.tripNumber) + " " + timeFormat.format(ticketDate) +
                            String.format(Locale.getDefault(), "%3d", ticket.luggage ? 0 : ticket.adultCount) + String.format(Locale.getDefault(), "%2d", ticket.childCount) +
                            String.format(Locale.getDefault(), "%2d", ticket.luggage ? ticket.adultCount : 0) + (ticket.passIndex < 0 ? " -" :
                            String.format(Locale.getDefault(), "%2d", ticket.passIndex + 1)) + RouteData.formatCurrencyWidth(ticket.fare, 8);
                }
                else if (trip > 0) {
                    // Trip report. Every ticket is listed, and each new row goes in front of the
                    // earlier ones, so the list comes out in reverse reading order. Cash shows as
                    // 'Cash||||' so the row keeps its five payment fields.
                    String stageNames = RouteData.getStageName(ticket.fromIndex, tripRoutes.get(ticket.tripNumber - 1)) + "-"
                            + RouteData.getStageName(ticket.toIndex, tripRoutes.get(ticket.tripNumber - 1));
                    tickets = BluetoothPrinter.newline + (ticket.cancelled ? "X " + String.format(Locale.getDefault(), "%-29s ", stageNames) :
                            String.format(Locale.getDefault(), "%-31s ", stageNames)) +
                            separator + (paymentName.isEmpty() ? "Cash||||" : String.format(Locale.getDefault(), "%s|%s|%s|%s|%s", paymentName, paidAmount, payerName, paymentId, paidTime))
                            + separator + String.format(Locale.getDefault(), "%06d", ticket.ticketNumber) +  " " +
                            String.format(Locale.getDefault(), "%2d", ticket.tripNumber) + " " + timeFormat.format(ticketDate) +
                            String.format(Locale.getDefault(), "%3d", ticket.luggage ? 0 : ticket.adultCount) + String.format(Locale.getDefault(), "%2d", ticket.childCount) +
                            String.format(Locale.getDefault(), "%2d", ticket.luggage ? ticket.adultCount : 0) + (ticket.passIndex < 0 ? " -" :
                            String.format(Locale.getDefault(), "%2d", ticket.passIndex + 1)) +
                            RouteData.formatCurrencyWidth(ticket.fare, 8) + tickets;
                }
                // Cancelled tickets still count in ticketCount and cancelledCount and appear in
                // the list marked 'X'. They add nothing to the route, pass, payment or sales
                // totals.
                if (!ticket.cancelled) {
                    // Trip, from-stage and, for a trip report only, to-stage each take 8 bits.
                    // Trip 2 from stage 3 to stage 5 gives 131072 + 768 + 5 = 131845. Day and
                    // route reports leave out the to-stage, so one bucket covers every ticket
                    // boarding at a given stage.
                    int mapKey = (ticket.tripNumber << 16) + (ticket.fromIndex << 8);
                    if (trip > 0) {
                        mapKey += ticket.toIndex;
                    }
                    routeStats.put(mapKey, accumulateRoute(routeStats.get(mapKey), ticket));
                    // Only the first ticket's trip feeds netRouteStats. Its keys put the to-stage
                    // before the from-stage, so the route report can look tickets up by where they
                    // leave.
                    if (ticket.tripNumber == firstTrip) {
                        int netKey = (ticket.tripNumber << 16) + (ticket.toIndex << 8) + ticket.fromIndex;
                        netRouteStats.put(netKey, accumulateRoute(netRouteStats.get(netKey), ticket));
                    }
                }
                ++ticketCount;
                // This counts changes of tripNumber between consecutive tickets. It equals the
                // number of trips only if each trip's tickets come together.
                if (previousTrip != ticket.tripNumber) {
                    ++tripCount;
                }
                if (ticket.cancelled) {
                    ++cancelledCount;
                }
                else {
                    // Cash tickets go into the tally named after payment 0. No refund or recovery
                    // tallies exist for that name, and accumulatePayment reads those only for
                    // non-cash tickets.
                    String paymentKey = routeData.getPayments().get(ticket.paymentIndex).name;
                    paymentStats.put(paymentKey, accumulatePayment(paymentStats.get(paymentKey),
                            paymentStats.get(paymentKey + " " + context.getString(R.string.main_refund)),
                            paymentStats.get(paymentKey + " " + context.getString(R.string.main_recovery)),
                            ticket));
                    // saleAmount sums fares, not amounts paid. Over- and under-payments therefore
                    // change the payment details but not the sales total.
                    saleAmount += ticket.fare;
                    String passName;
                    // A luggage ticket adds all its people to luggageCount and nothing to
                    // adultTickets or childTickets.
                    if (ticket.luggage) {
                        luggageCount += (ticket.adultCount + ticket.childCount);
                    } else {
                        adultTickets = (adultTickets + ticket.adultCount);
                        childTickets = (childTickets + ticket.childCount);
                    }
                    // Each non-cancelled ticket goes into exactly one ticket-details category: its
                    // pass name, else luggage, else adult, child or group according to its counts.
                    passName = context.getString(R.string.main_adult);
                    if (ticket.passIndex >= 0) {
                        passTicketCount += ticket.adultCount + ticket.childCount;
                        passName = RouteData.getPass(tripRoutes.get(ticket.tripNumber - 1), ticket.passIndex).name;
                        passStats.put(passName, accumulate(passStats.get(passName), ticket));
                    } else {
                        if (ticket.luggage) {
                            passName = context.getString(R.string.main_luggage);
                            passStats.put(passName, accumulate(passStats.get(passName), ticket));
                        } else if (RouteData.groupTicketsEnable) {
                            // In group mode, only a lone child or a lone adult keeps that label. A
                            // ticket with 2 adults, or with 1 adult and 1 child, goes to group.
                            if (ticket.adultCount == 0 && ticket.childCount == 1) {
                                passName = context.getString(R.string.main_child);
                            } else if (ticket.adultCount == 1 && ticket.childCount == 0) {
                                passName = context.getString(R.string.main_adult);
                            } else {
                                passName = context.getString(R.string.main_group);
                            }
                            passStats.put(passName, accumulate(passStats.get(passName), ticket));
                        } else {
                            // Without group mode, any ticket that includes a child (for example 2
                            // adults and 1 child) is filed whole under child, fare included.
                            if (ticket.childCount > 0) {
                                passName = context.getString(R.string.main_child);
                            }
                            passStats.put(passName, accumulate(passStats.get(passName), ticket));
                        }
                    }
                }
                // These are overwritten on every ticket, so they end on the last ticket read.
                firstNumber = ticket.ticketNumber;
                firstDate.setTime(ticket.timestamp);
                previousTrip = ticket.tripNumber;
            }
            // With no tickets, the empty string is returned, not the header.
            if (ticketCount == 0) {
                return "";
            }
            Date timestampDate = new Date();
            final String newline = BluetoothPrinter.newline;
            final String spaceString = " ";
            String routeNameBlock = "";
            // The centered route id and its blank line appear only when a route id is set.
            if (!routeData.getRouteId().isEmpty()) {
                routeNameBlock = BluetoothPrinter.padCenter(routeData.getRouteId(), RouteData.printWidth, ' ') + newline + newline;
            }
            // The heading is the centered, uppercased title, a dashed rule, the current date,
            // weekday and time, then the device id and the device name when each is enabled in
            // RouteData.
            report = RouteData.ticketHeadingStart + routeNameBlock
                    + BluetoothPrinter.padCenter(title.toUpperCase(), RouteData.printWidth, ' ') + newline
                    + RouteData.ticketHeadingEnd + BluetoothPrinter.padCenter("", RouteData.printWidth, '-') + newline +
                    DateFormat.getDateFormat(context).format(timestampDate) + spaceString + dayFormat.format(timestampDate) +
                    spaceString + timeFormat.format(timestampDate) +
                    (RouteData.printId ? newline + context.getString(R.string.main_device) + context.getString(R.string.main_hyphen) +
                            context.getString(R.string.main_id) + context.getString(R.string.main_colon) + context.getString(R.string.main_space) +
                            DeviceId.getDeviceId() : "") + newline +
                    (RouteData.printDeviceName ? context.getString(R.string.main_device) +
                            context.getString(R.string.main_hyphen) + context.getString(R.string.main_name) +
                            context.getString(R.string.main_colon) + context.getString(R.string.main_space) +
                            TicketSession.getInstance().getDeviceName() + newline : "");

            // Summary
            String summary = "";
            ArrayList<RouteData.Note> notes = routeData.getNotes();
            // Notes appear only in the day report, and only those with a non-empty label.
            if (trip == 0 && notes != null && !notes.isEmpty()) {
                for (RouteData.Note note : notes) {
                    if (!note.label.isEmpty()) {
                        summary += newline + note.title + ": " + note.label;
                    }
                }
            }
            // Route reports (negative trip) skip the summary. A trip report names the first
            // ticket's route, while the day report shows the trip count from tripCount instead.
            if (trip >= 0) {
                summary += (trip == 0 ? "" : newline + context.getString(R.string.main_route).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space)
                        + routeData.getRouteName(tripRoutes.get(firstTrip - 1))) +
                        (trip == 0 ? newline + context.getString(R.string.main_trips).toUpperCase() + context.getString(R.string.main_colon)
                        + context.getString(R.string.main_space) + numberFormat.format(tripCount) + spaceString : "");
                // Adult, child, luggage and pass counts are shown only when group tickets are
                // enabled. The passes figure counts people, not tickets.
                if (RouteData.groupTicketsEnable) {
                    summary += newline + context.getString(R.string.main_adults).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space)
                            + numberFormat.format(adultTickets) + spaceString +
                            context.getString(R.string.main_children).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space)
                            + numberFormat.format(childTickets) +
                            separator + context.getString(R.string.main_luggage).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space)
                            + numberFormat.format(luggageCount) + spaceString + context.getString(R.string.main_passes).toUpperCase() + context.getString(R.string.main_colon)
                            + context.getString(R.string.main_space) + numberFormat.format(passTicketCount);
                }
                // Ticket numbers run from firstNumber to lastNumber, both with the session's
                // ticket prefix, followed by the times of the earliest and latest tickets read.
                summary += newline + context.getString(R.string.main_tickets).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space) +
                        numberFormat.format(ticketCount) + spaceString +
                        context.getString(R.string.main_cancelled).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space) + numberFormat.format(cancelledCount) +
                        separator + context.getString(R.string.main_numbers).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space) +
                        String.format(Locale.getDefault(), "%s%06d-%s%06d", TicketSession.getInstance().getTicketPrefix(), firstNumber, TicketSession.getInstance().getTicketPrefix(), lastNumber) + newline +
                        context.getString(R.string.main_first).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space) +
                        timeFormat.format(firstDate) + spaceString + DateFormat.getDateFormat(context).format(firstDate) + spaceString + dayFormat.format(firstDate) + newline +
                        context.getString(R.string.main_last).toUpperCase() + context.getString(R.string.main_colon) + context.getString(R.string.main_space) +
                        timeFormat.format(lastDate) + spaceString + DateFormat.getDateFormat(context).format(lastDate) + spaceString + dayFormat.format(lastDate);
            }
            report += summary;

            // Ticket and payment details
            String passStatsDetails = "";
            String paymentStatsDetails = "";
            // Ticket details give one row per category. The header is written just before the
            // first row, so it is left out when passStats is empty.
            if (trip >= 0) {
                int count = 0;
                for (String key : passStats.keySet()) {
                    if (count == 0) {
                        report += newline + newline + BluetoothPrinter.padCenter(context.getString(R.string.report_ticket_details).toUpperCase(),
                                RouteData.printWidth, ' ');
                        report += newline + String.format("%-" + (RouteData.printWidth - 15) + "s%6s%9s", context.getString(R.string.main_tickets).toUpperCase(),
                                context.getString(R.string.main_count).toUpperCase(), context.getString(R.string.report_amount).toUpperCase());
                    }
                    ++count;
                    // Names longer than the label column are cut to fit it. At a width of 32, the
                    // label takes 17 columns, the count 6 and the amount 9.
                    if (key.length() > RouteData.printWidth - 15) {
                        report += newline + key.substring(0, RouteData.printWidth - 15);
                    } else {
                        report += newline + String.format("%-" + (RouteData.printWidth - 15) + "s", key);
                    }
                    Tally passTally = passStats.get(key);
                    report += String.format(Locale.getDefault(), "%6d", passTally.count);
                    report += RouteData.formatCurrencyWidth(passTally.amount, 9);
                    // Each category is serialised as name, count and amount on three lines, for
                    // the stored sale record.
                    passStatsDetails += key + "\n" + passTally.count + "\n" + passTally.amount + "\n";
                    Log.d("Reports", "serialisedPassStats: " + key + ", " + passTally.count + ", " + passTally.amount);
                }
                int paymentCount = 0;
                // Payment details use the same layout and include the refund and recovery tallies
                // created up front.
                for (String key : paymentStats.keySet()) {
                    if (paymentCount == 0) {
                        report += newline + newline + BluetoothPrinter.padCenter(context.getString(R.string.report_payment_details).toUpperCase(),
                                RouteData.printWidth, ' ');
                        report += newline + String.format("%-" + (RouteData.printWidth - 15) + "s%6s%9s", context.getString(R.string.main_payment).toUpperCase(),
                                context.getString(R.string.main_count).toUpperCase(), context.getString(R.string.report_amount).toUpperCase());
                    }
                    // paymentCount is raised before the zero-count skip, so the header prints once
                    // whenever the map has entries, even if every entry is then skipped.
                    ++paymentCount;
                    Tally tally = paymentStats.get(key);
                    // Methods, refunds and recoveries with no tickets are neither printed nor
                    // serialised.
                    if (tally.count == 0) {
                        continue;
                    }
                    if (key.length() > RouteData.printWidth - 15) {
                        report += newline + key.substring(0, RouteData.printWidth - 15);
                    } else {
                        report += newline + String.format("%-" + (RouteData.printWidth - 15) + "s", key);
                    }
                    report += String.format(Locale.getDefault(), "%6d", tally.count);
                    report += RouteData.formatCurrencyWidth(tally.amount, 9);
                    paymentStatsDetails += key + "\n" + tally.count + "\n" + tally.amount + "\n";
                    Log.d("Reports", "serialisedPaymentStats: " + key + ", " + tally.count + ", " + tally.amount);
                }
            }

            // The section title reads TRIP SALES for the day report and TRIP n SALES for trip n.
            // For trip reports the legend follows it.
            if (trip >= 0) { // Sales report
                report += newline + newline + BluetoothPrinter.padCenter(" " + context.getString(R.string.main_trip).toUpperCase() + (trip > 0 ?
                        (spaceString + trip) : "") + spaceString + context.getString(R.string.main_sales).toUpperCase() + spaceString,
                        RouteData.printWidth, ' ') +
                        (trip > 0 ? newline + context.getString(R.string.report_legend) : "");
                if (trip > 0) {
                    // The column header is sized to match the rows below: a from-to column of
                    // nameWidth * 2 + 1, four counts 3 wide, and an amount 9 wide.
                    report += newline + String.format("%-" + (nameWidth * 2 + 1) + "s%3s%3s%3s%3s%9s",
                            context.getString(R.string.report_from_to).toUpperCase(), context.getString(R.string.report_adult).toUpperCase(),
                            context.getString(R.string.report_child).toUpperCase(), context.getString(R.string.report_luggage).toUpperCase(),
                            context.getString(R.string.report_pass).toUpperCase(), context.getString(R.string.report_amount).toUpperCase());
                }
                int count = 0;
                // Day report: the keys are sorted by trip, so fares are summed while the trip
                // stays the same, and a line for the previous trip is written when it changes. The
                // last key forces out the pending line; if that key starts a new trip, that trip
                // gets one more line. currentTrip starts at the trip of the first key.
                int currentTrip = 1;
                double fareSum = 0;
                // Example with keys for trip 1 (fares 10 and 20), then trip 2 (fare 30). The first
                // two keys add to fareSum and continue. The trip 2 key writes trip 1 at 30, seeds
                // fareSum with 30 and, being the last key, also writes trip 2 at 30.
                for (Integer key : routeStats.keySet()) {
                    ++count;
                    int keyTrip = (key & 0xFF0000) >> 16;
                    if (count == 1) {
                        currentTrip = keyTrip;
                    }
                    int routeIndex = tripRoutes.get(keyTrip - 1);
                    int fromStage = (key & 0xFF00) >> 8;
                    int toStage = key & 0xFF;
                    RouteStats stats = routeStats.get(key);
                    if (trip == 0) { // One line per trip
                        if (keyTrip == currentTrip) {
                            // A key that starts a new trip is not added here. Its fare seeds the
                            // next sum below.
                            fareSum += stats.fare;
                        }
                        if (keyTrip == currentTrip && count != routeStats.size()) {
                            continue;
                        }
                        String amount = RouteData.formatCurrencyWidth(fareSum, 7);
                        String tripName = currentTrip + ": " + routeData.getRouteName(tripRoutes.get(currentTrip - 1));
                        // When the name and amount together exceed the width, the name is cut so
                        // the line is exactly printWidth. Otherwise the amount is right-aligned
                        // after the name.
                        if ((amount + tripName).length() > RouteData.printWidth) {
                            report += newline + tripName.substring(0, RouteData.printWidth - amount.length()) + amount;
                        } else {
                            report += newline + String.format("%s%" + (RouteData.printWidth - tripName.length()) + "s", tripName, amount);
                        }
                        fareSum = stats.fare;
                        if (keyTrip != currentTrip && count == routeStats.size()) { // Last trip has its own line
                            amount = RouteData.formatCurrencyWidth(fareSum, 7);
                            tripName = keyTrip + ": " + routeData.getRouteName(tripRoutes.get(keyTrip - 1));
                            if ((amount + tripName).length() > RouteData.printWidth) {
                                report += newline + tripName.substring(0, RouteData.printWidth - amount.length()) + amount;
                            } else {
                                report += newline + String.format("%s%" + (RouteData.printWidth - tripName.length()) + "s", tripName, amount);
                            }
                        }
                        currentTrip = keyTrip;
                    } else if (trip > 0) {
                        // Each name gets nameWidth, but a short partner name lends its spare
                        // columns. With nameWidth 5, 'Central' and 'Pier' give 'Centra-Pier', 11
                        // columns. The to-name check uses the from-name after it has been trimmed.
                        String fromName = RouteData.getStageName(fromStage, routeIndex);
                        String toName = RouteData.getStageName(toStage, routeIndex);
                        if (fromName.length() > nameWidth) {
                            int end;
                            if (toName.length() < nameWidth) { // Use the width the other name leaves
                                end = nameWidth - toName.length() + nameWidth;
                            } else {
                                end = nameWidth;
                            }
                            if (end > fromName.length()) {
                                end = fromName.length();
                            }
                            fromName = fromName.substring(0, end);
                        }
                        if (toName.length() > nameWidth) {
                            int end;
                            if (fromName.length() < nameWidth) { // Use the width the other name leaves
                                end = nameWidth - fromName.length() + nameWidth;
                            } else {
                                end = nameWidth;
                            }
                            if (end > toName.length()) {
                                end = toName.length();
                            }
                            toName = toName.substring(0, end);
                        }
                        // One row per from-to bucket, in key order, that is by boarding stage,
                        // then by alighting stage.
                        report += newline + String.format("%-" + (nameWidth * 2 + 1) + "s%3d%3d%3d%3d", fromName + "-" +
                                toName, stats.adults, stats.children, stats.luggage, stats.passes) +
                                RouteData.formatCurrencyWidth(stats.fare, 9);
                    }
                }
                report += newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');

                String totalLabel  = (trip == 0 ? context.getString(R.string.report_total_sales) :
                        context.getString(R.string.report_trip_sales)).toUpperCase();
                // The sales total is right-aligned to fill the rest of the line after its label.
                report += newline + totalLabel + RouteData.formatCurrencyWidth(saleAmount, RouteData.printWidth - totalLabel.length());
                final ArrayList<RouteData.Expense> expenses = routeData.getExpenses();
                // Expenses appear only in the day report.
                if (trip == 0 && expenses.size() != 0) { // Expenses
                    String expenseLines = newline + newline + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_expenses).toUpperCase() + " ", RouteData.printWidth, ' ');
                    double expensesTotal = 0;
                    for (final RouteData.Expense expense : expenses) {
                        // A fixed amount takes precedence over a percentage. The percentage
                        // multiplies TicketSession's total sales, not this report's saleAmount, so
                        // 0.1 on 2000 gives 200. When both are zero, value keeps whatever the
                        // Expense already holds. The result is written back onto each Expense
                        // object in the list.
                        if (expense.amount != 0) {
                            expense.value = expense.amount;
                        }
                        else if (expense.percentage != 0) {
                            expense.value = expense.percentage * TicketSession.getInstance().getTotalSales();
                        }
                        if (expense.value != 0) {
                            String expenseDate = "";
                            // Expense ids above zero are read as millisecond timestamps and
                            // printed as HH:mm after the name.
                            if (RouteData.printExpenseTime && expense.id > 0) {
                                expenseDate = spaceString + timeFormat.format(new Date(expense.id));
                            }
                            final String display = expense.name + expenseDate;
                            expenseLines += newline + display + RouteData.formatCurrencyWidth(expense.value, RouteData.printWidth - display.length());
                            expensesTotal += expense.value;
                        }
                    }
                    // The expense lines, their total and the net line appear only when the
                    // expenses add up to non-zero. Net sales is saleAmount minus that total.
                    if (expensesTotal != 0) {
                        report += expenseLines;
                        String amount = RouteData.formatCurrency(expensesTotal);
                        report += newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
                        String expensesLabel = context.getString(R.string.report_total_expenses).toUpperCase();
                        report += newline + String.format("%s%" + (RouteData.printWidth - expensesLabel.length()) + "s", expensesLabel, amount);
                        report += newline + newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
                        String netLabel = context.getString(R.string.report_net_sales).toUpperCase();
                        report += newline + netLabel + RouteData.formatCurrencyWidth(saleAmount - expensesTotal, RouteData.printWidth - netLabel.length());
                    }
                }
            }
            else { // Route report details
                // Route report. It starts with the first ticket's trip and route, then the sales
                // total of all tickets read.
                report += newline + context.getString(R.string.main_trip).toUpperCase() + spaceString + numberFormat.format(firstTrip) + ": " + routeData.getRouteName(tripRoutes.get(firstTrip - 1));
                report += newline + context.getString(R.string.report_total_sales).toUpperCase() + ": " + RouteData.formatCurrencyWidth(saleAmount, 8);
                int nameColumn = nameWidth * 2 + 1;
                String destinationDetails = "" + newline + newline + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_destination_details).toUpperCase() + " ",
                        RouteData.printWidth, ' ') +
                        newline + String.format("%-" + nameColumn + "s%4s%3s%3s%3s%8s", context.getString(R.string.report_from_to).toUpperCase(),
                        context.getString(R.string.report_adult).toUpperCase(), context.getString(R.string.report_child).toUpperCase(),
                        context.getString(R.string.report_luggage).toUpperCase(), context.getString(R.string.report_pass).toUpperCase(),
                        context.getString(R.string.report_amount).toUpperCase());
                // Stage names of that trip's route. Each index serves as both a boarding stage and
                // an alighting stage in the loop below.
                ArrayList<String> stages = RouteData.getRouteStages(tripRoutes.get(firstTrip - 1));
                double tripFare = 0;
                int adults = 0;
                int children = 0;
                int luggage = 0;
                int passes = 0;
                int onboardTickets = 0;
                int tripTickets = 0;
                // Walks the stages in order, adding those who board at each stage and then
                // removing those who leave there, so the running counts are the people still
                // aboard. Example on stages A, B and C, with tickets A to C for 2 adults, B to C
                // for 1 and A to B for 1: after A there are 3, after B 4 - 1 = 3, and after C 0.
                for (int toIndex = 0; toIndex < stages.size(); ++toIndex) {
                    int key = (firstTrip << 16) + (toIndex << 8);
                    RouteStats stats = routeStats.get(key);
                    // Here routeStats holds boarding buckets for this trip, because route reports
                    // key them without a to-stage.
                    if (stats != null) { // Boarded up to this stage
                        adults += stats.adults;
                        children += stats.children;
                        luggage += stats.luggage;
                        passes += stats.passes;
                        onboardTickets += stats.count;
                        tripTickets += stats.count;
                        tripFare += stats.fare;
                    }
                    // Only pairs with fromIndex <= toIndex are visited. Entries whose to-stage
                    // comes before their from-stage are therefore neither subtracted nor listed.
                    for (int fromIndex = 0; fromIndex <= toIndex; ++fromIndex) {
                        RouteStats netStats = netRouteStats.get(key + fromIndex);
                        short netAdults;
                        short netChildren;
                        short netLuggage;
                        short netPasses;
                        short netCount;
                        double netFare;
                        if (netStats != null) { // Already left at this stage
                            netAdults = netStats.adults;
                            adults -= netAdults;
                            netChildren = netStats.children;
                            children -= netChildren;
                            netLuggage = netStats.luggage;
                            luggage -= netLuggage;
                            netPasses = netStats.passes;
                            passes -= netPasses;
                            netCount = netStats.count;
                            onboardTickets -= netCount;
                            netFare = netStats.fare;
                        }
                        else {
                            netFare = 0;
                            netAdults = 0;
                            netChildren = 0;
                            netLuggage = 0;
                            netPasses = 0;
                            netCount = 0;
                        }
                        String fromName = stages.get(fromIndex);
                        String toName = stages.get(toIndex);
                        // Rows ending at firstStage, the first ticket's boarding stage, get a '*'
                        // that counts toward the name width.
                        if (toIndex == firstStage) { // Current stage
                            fromName = "*" + fromName;
                            // Written at the last pair for this stage, after everyone leaving here
                            // has been subtracted. It goes straight into report, so it prints
                            // above the destination rows collected in destinationDetails. tripFare
                            // and tripTickets cover boardings up to and including this stage.
                            if (fromIndex == toIndex) {
                                report += separator + context.getString(R.string.report_trip_sales).toUpperCase() + ": " + RouteData.formatCurrencyWidth(tripFare, 8);
                                report += newline + context.getString(R.string.report_total_tickets).toUpperCase() + ": " + numberFormat.format(ticketCount);
                                report += separator + context.getString(R.string.report_trip_tickets).toUpperCase() + ": " + numberFormat.format(tripTickets);
                                report += newline + newline + context.getString(R.string.report_onboard_now).toUpperCase() + ": *"
                                        + RouteData.getStageName(firstStage, tripRoutes.get(firstTrip - 1));
                                report += newline + " " + context.getString(R.string.main_adults).toUpperCase() + ":"
                                        + String.format(Locale.getDefault(), "%3d", adults) + " "
                                        + context.getString(R.string.main_children).toUpperCase() + ":"
                                        + String.format(Locale.getDefault(), "%3d", children);
                                report += separator + " " + context.getString(R.string.main_luggage).toUpperCase() + ":"
                                        + String.format(Locale.getDefault(), "%3d", luggage) + " "
                                        + context.getString(R.string.main_passes).toUpperCase() + ":"
                                        + String.format(Locale.getDefault(), "%3d", passes);
                                report += newline + " " + context.getString(R.string.main_tickets).toUpperCase() + ":"
                                        + String.format(Locale.getDefault(), "%3d", onboardTickets);
                            }
                        }
                        if (fromName.length() > nameWidth) {
                            int end;
                            if (toName.length() < nameWidth) { // Use the width the other name leaves
                                end = nameWidth - toName.length() + nameWidth;
                            } else {
                                end = nameWidth;
                            }
                            if (end > fromName.length()) {
                                end = fromName.length();
                            }
                            fromName = fromName.substring(0, end);
                        }
                        if (toName.length() > nameWidth) {
                            int end;
                            if (fromName.length() < nameWidth) { // Use the width the other name leaves
                                end = nameWidth - fromName.length() + nameWidth;
                            } else {
                                end = nameWidth;
                            }
                            if (end > toName.length()) {
                                end = toName.length();
                            }
                            toName = toName.substring(0, end);
                        }
                        // Only from-to pairs that have tickets get a row.
                        if (netCount != 0) {
                            destinationDetails += newline + String.format("%-" + nameColumn + "s%4d%3d%3d%3d", fromName + "-" + toName,
                                    netAdults, netChildren, netLuggage, netPasses) + RouteData.formatCurrencyWidth(netFare, 8);
                        }
                    }
                }

                report += destinationDetails;
                report += newline + newline + context.getString(R.string.report_legend);
            }

            // Ticket list
            String ticketList;
            // The ticket list exists only for trip and route reports; the day report has none.
            if (trip != 0) {
                ticketList = newline + String.format("%-24s%8s", context.getString(R.string.report_from_to).toUpperCase(),
                        context.getString(R.string.main_payment).toUpperCase()) + separator
                        + String.format("%-6s%3s%5s%4s%2s%2s%2s%8s", context.getString(R.string.main_ticketnumber).toUpperCase(),
                        context.getString(R.string.report_trip), context.getString(R.string.main_time).toUpperCase(),
                        context.getString(R.string.report_adult), context.getString(R.string.report_child),
                        context.getString(R.string.report_luggage), context.getString(R.string.report_pass),
                        context.getString(R.string.main_fare).toUpperCase());
                // tickets already holds the rows built during the ticket loop.
                ticketList = ticketList + tickets + newline + newline + context.getString(R.string.report_ticket_list_legend);
                // The route report prints the list under a LAST n TICKETS title. The trip report
                // keeps it separate under a dashed TICKETS title, so the list is left out of the
                // returned text and reaches only the stored copy.
                if (trip < 0) {
                    report += newline + newline + BluetoothPrinter.padCenter(" " + context.getString(R.string.main_last).toUpperCase() + " "
                            + numberFormat.format(-trip) + " " + context.getString(R.string.main_tickets).toUpperCase() + " ",
                            RouteData.printWidth, ' ');
                    report += ticketList;
                } else {
                    ticketList = newline + newline + BluetoothPrinter.padCenter(" " + context.getString(R.string.main_tickets).toUpperCase() + " ",
                            RouteData.printWidth, '-') + ticketList;
                }
            } else {
                ticketList = "";
            }
            // Closing rule, then the configured footer.
            report += newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
            report += RouteData.printFooter;

            // Store the report
            if (App.getInstance().remoteClient == null) {
                return report;
            }
            if (!App.getInstance().remoteClient.mDeviceEnabled) {
                return report;
            }
            // Route reports are never stored, and trip reports only for the current trip, with the
            // trip number offset by getDateStamp. Escape codes are stripped before storing.
            if (trip != 0) {
                if (trip > 0 && trip == TicketSession.getInstance().getTripNumber()) {
                    // The stored text adds the ticket list that the returned report leaves out.
                    database.insertTripSale(TicketSession.getInstance().getDateStamp() + trip, trip, saleAmount, ticketCount, cancelledCount,
                            adultTickets, childTickets, passTicketCount, luggageCount, BluetoothPrinter.stripEscapes(report + ticketList),
                            passStatsDetails, paymentStatsDetails);
                }
                return report;
            }
            // The day report record is keyed by the earliest ticket's time and carries the first
            // trip's route, the trip count, and the session's expense total, notes and expenses.
            database.insertSale(firstDate.getTime(), tripRoutes.get(0), tripCount, saleAmount, ticketCount, cancelledCount,
                    adultTickets, childTickets, passTicketCount, luggageCount, TicketSession.getInstance().getTotalExpenses(),
                    TicketSession.getInstance().exportNotes(), TicketSession.getInstance().exportExpenses(),
                    BluetoothPrinter.stripEscapes(report), passStatsDetails, paymentStatsDetails);
            return report;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return report;
    }

    /**
     * Shows the report in a monospace dialog with Print and OK, with escape codes removed for
     * display. Printing uses the unstripped text.
     */
    private static void showReport(final Context context, final String title, final String reportString) {
        final BluetoothPrinter bluetoothPrinter = App.getInstance().bluetoothPrinter;
        final UsbPrinter usbPrinter = App.getInstance().usbPrinter;
        AlertDialog.Builder reportBuilder = new AlertDialog.Builder(context);
        reportBuilder.setIcon(R.drawable.ic_print_white_24dp);
        // A no-op listener creates the Print button. It is replaced after show(), so tapping Print
        // does not dismiss the dialog on its own. PrintClickListener closes the dialog when a
        // print starts and leaves it open when the printer is busy.
        reportBuilder.setPositiveButton(context.getString(R.string.main_print), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        reportBuilder.setNegativeButton(context.getString(R.string.main_ok), null);
        reportBuilder.setTitle(title);
        reportBuilder.setMessage(BluetoothPrinter.stripEscapes(reportString));
        final AlertDialog alertDialog = reportBuilder.show();
        final TextView messageView = alertDialog.findViewById(android.R.id.message);
        // If the message view cannot be found, the default font and size are kept.
        if (messageView != null) {
            messageView.setTypeface(Typeface.MONOSPACE);
            Rect bounds = new Rect();
            Paint textPaint = messageView.getPaint();
            String sample = "abcdefghijklmnopqrstuvwxyz";
            textPaint.getTextBounds(sample, 0, sample.length(), bounds);
            // Average letter width and the height of a lowercase sample, measured at the current
            // text size.
            final float unitWidth = (float)bounds.width() / sample.length();
            final float unitHeight = bounds.height();
            // Posted so that the view width is read after layout.
            messageView.post(new Runnable() {
                @Override
                public void run() {
                    // Fit the print width into the dialog
                    float viewWidth = messageView.getWidth() - messageView.getTotalPaddingLeft() - messageView.getTotalPaddingRight();
                    // Scales the font so that printWidth + 2 characters span the view. A 680-pixel
                    // view and a width of 32 give 20 pixels per character; a measured height of 30
                    // over a width of 15 turns that into a size of 40 pixels.
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(viewWidth / (RouteData.printWidth + 2.0F) * unitHeight / unitWidth));
                }
            });
        }
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PrintClickListener(bluetoothPrinter, context,
                usbPrinter, reportString, alertDialog));
    }

    /**
     * Builds and shows a report. An empty result shows the no-tickets message instead, so the
     * context must be a MainActivity.
     */
    public static void printReport(Context context, String title, int trip) {
        String reportString = buildReport(context, title, trip);
        if (reportString.isEmpty()) {
            ((MainActivity)context).showMessageResource(R.string.message_no_tickets);
        } else {
            showReport(context, title, reportString);
        }
    }
}
