package app.database;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

// This class implements access to all permanent program data.
// This includes the routes, preferences, etc.

public class RouteData {
    static public String errorLog = "";
    static public int errorLine = 0;

    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    private static double version = 2.0;

    public static boolean beepEnable = false,
            proximityOff = false,
            stageLockEnable = true,
            groupTicketsEnable = false,
            childTicketsEnable = true;
    public static double childRate = 0.5;
    public static boolean passEnable = true,
            luggageEnable = true,
            cancelLastEnable = true,
            cancelAnyTicket = false,
            printConfirmation = false,
            printExpenseTime = false,
            printPassOriginDestination = true,
            printCancel = true,
            printIgnoreError = false,
            printId = true,
            printDeviceName = false;
    public static int printWidth = 32;
    public static String printHeader = "\n", printFooter = "\n\n\n";
    public static int ticketBatchSize = 20, ticketStatsCount = 1, currencyDecimalPlaces = 2;
    public static double currencyRounding = 0.00;
    private static boolean crEnable = true;
    public static boolean geofenceStrict = false;
    public static boolean deviceEnable = true;
    public static String printCharset = "CP437";
    public static boolean usbPrinter = false;
    public static long smsTimeoutSeconds = 3600;
    public static boolean fareStrictMatch = false;
    public static boolean notesOnOpen = false;
    public static String ticketHeadingStart = "", ticketHeadingEnd = "",
            busNameStart = "", busNameEnd = "",
            ticketNumberStart = "", ticketNumberEnd = "",
            routeInfoStart = "", routeInfoEnd = "",
            fareTotalStart = "", fareTotalEnd = "",
            passStart = "", passEnd = "";

    private final ArrayList<Payment> payments;
    private final ArrayList<Route> routes;
    private final ArrayList<Integer> routeReversed;
    private final ArrayList<Pass> passes;
    private final ArrayList<Expense> expenses;
    private final ArrayList<Note> notes;
    private int selectedRoute;

    private static RouteData instance;

    private RouteData(InputStream routeDatafile) {
        loadPreferences();

        Iterator<String []> routeData = new CsvReader(routeDatafile).readRows().iterator();
        routes = new ArrayList<>();
        routeReversed = new ArrayList<>();
        passes = new ArrayList<>();
        expenses = new ArrayList<>();
        notes = new ArrayList<>();
        payments = new ArrayList<>();
        payments.add(new Payment(App.getInstance().getApplicationContext().getString(R.string.main_cash)));

        int routeIndex = -1;
        int recordNo = 0;
        selectedRoute = -1;

        while (routeData.hasNext()) {
            recordNo++;
            String[] row = routeData.next();

            try {
                if (row[0].isEmpty())
                    continue;
                else if (row[0].equalsIgnoreCase(App.getInstance().getApplicationContext().getString(R.string.route_settings_version))) {
                    try {
                        version = numberFormat.parse(row[1]).doubleValue();
                    } catch (Exception e) {
                        throw new InvalidParameterException("Invalid version number");
                    }
                }
                else if (row[0].equalsIgnoreCase("Route")) {
                    if ((routeIndex >= 0) && routes.get(routeIndex).stages.isEmpty())
                        throw new InvalidParameterException("Route \"" + routes.get(routeIndex).name + "\" has no stages or stops defined");

                    routes.add(new Route(row));
                    routeReversed.add(0);
                    ++routeIndex;
                }
                else if (row[0].equalsIgnoreCase("Stop")) {
                    routes.get(routeIndex).addStop(row);
                }
                else if (row[0].equalsIgnoreCase("Location")) {
                    routes.get(routeIndex).setLocation(row);
                }
                else if (row[0].equalsIgnoreCase("Pass")) {
                    try {
                        routes.get(routeIndex).passes.add(new Pass(row[1], row[2], row[3]));
                    } catch (Exception e) {
                        throw new InvalidParameterException("Invalid pass entry");
                    }
                }
                else if (row[0].equalsIgnoreCase("Expense")) {
                    try {
                        if (row.length == 2)
                            expenses.add(new Expense(row[1]));
                        else if (row.length == 3)
                            expenses.add(new Expense(row[1], row[2]));
                    } catch (Exception e) {
                        throw new InvalidParameterException("Invalid expense entry");
                    }
                }
                else if (row[0].equalsIgnoreCase("Note")) {
                    try {
                        if (row.length == 2)
                            notes.add(new Note(row[1]));
                        else if (row.length > 2)
                            notes.add(new Note(row[1], Arrays.copyOfRange(row, 2, row.length)));
                    } catch (Exception e) {
                        throw new InvalidParameterException("Invalid note entry");
                    }
                }
                else if (row[0].equalsIgnoreCase("Payment")) {
                    try {
                        Payment p = new Payment(row[1]);

                        if (row.length > 2)
                            p.option1 = row[2];
                        if (row.length > 3)
                            p.option2 = row[3];
                        if (row.length > 4)
                            p.option3 = row[4];
                        if (row.length > 5)
                            p.option4 = row[5];
                        payments.add(p);
                    } catch (Exception e) {
                        throw new InvalidParameterException("Invalid pref_payment entry");
                    }
                }
                else
                    throw new InvalidParameterException("Unknown keyword: " + row[0]);
            } catch (Exception e) {
                errorLine = recordNo;
                errorLog += "Line " + recordNo + "\n" + e.getMessage() + "\n";
                Log.wtf("RouteData", e.getMessage());
                Log.wtf("RouteData", "row[0] = " + row[0]);
                e.printStackTrace();
                break;
            }
        }

        if ((routeIndex >= 0) && routes.get(routeIndex).stages.isEmpty()) {
            errorLine = recordNo;
            errorLog += "Route \"" + routes.get(routeIndex).name + "\" has no stages or stops defined\n";
        }

        // Routes with a return name get their reversed route inserted right after them
        for (int n = 0; n < routes.size(); ++n)
            if (!routes.get(n).returnName.isEmpty()) {
                try {
                    routes.add(n + 1, routes.get(n).reversed());
                    routeReversed.add(n + 1, 1);
                    ++n;
                } catch (Exception e) {
                    errorLine = 1;
                    errorLog += e.getMessage();
                }
            }
    }

    static public double  roundToStep(double value, double step) {
        if (step <= 0)
            return value;
        return Math.round(value / step) * step;
    }

    static NumberFormat getNumberFormat()  {
        return numberFormat;
    }

    static String  unescape(String s)   {
        return unescapeEscapes(s);
    }
    
    /*
     * Convenience routine to get the currency formatted string
     */
    public static String formatCurrency(double currency)   {
        return formatCurrencyWidth(currency, 1);
    }
    
    /*
     * Convenience routine to get the currency formatted string
     */
    public static String formatCurrencyWidth(double currency, int width)   {
        if (width < 1)
            width = 1;
        return String.format(Locale.getDefault(),"%" + width + '.' + currencyDecimalPlaces + 'f',
                             roundToStep(currency, currencyRounding));
    }

    static ArrayList<String>  getRouteStages(int routeNum)   {
        if ((routeNum >= 0) && (routeNum < instance.routes.size()))
            return instance.routes.get(routeNum).stages;
        throw new IndexOutOfBoundsException("Route number out of bounds");
    }

    public static RouteData getInstance() {
        return instance;
    }

    public static RouteData load(InputStream inputStream) {
        errorLog = "";
        errorLine = 0;
        instance = new RouteData(inputStream);
        return instance;
    }

    static Pass getPass(int routeNum, int passNum)  {
        if (instance.routes.get(routeNum).passes.size() == 0)
            return null;
        return instance.routes.get(routeNum).passes.get(passNum);
    }

    static String getStageName(int i, int routeNum)  {
        if (instance == null)
            throw new NullPointerException("RouteData singleton not initialised");
        if ((routeNum < 0) || (routeNum >= instance.routes.size()))
            return "";
        return instance.routes.get(routeNum).stages.get(i);
    }

    /*
     * Load preferences
     */
    static public void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());

        try {
            beepEnable = sharedPref.getBoolean("pref_beep_enable", false);
            proximityOff = sharedPref.getBoolean("pref_proximity_off", false);
            stageLockEnable = sharedPref.getBoolean("pref_stage_lock_enable", true);
            groupTicketsEnable = sharedPref.getBoolean("pref_group_tickets_enable", false);
            childTicketsEnable = sharedPref.getBoolean("pref_child_tickets_enable", true);
            childRate = number(sharedPref, "pref_child_rate", 50) / 100.0;
            passEnable = sharedPref.getBoolean("pref_pass_enable", true);
            luggageEnable = sharedPref.getBoolean("pref_luggage_enable", true);
            cancelLastEnable = sharedPref.getBoolean("pref_cancel_last_enable", true);
            cancelAnyTicket = sharedPref.getBoolean("pref_cancel_any_ticket", false);
            printConfirmation = sharedPref.getBoolean("pref_print_confirmation", false);
            printExpenseTime = sharedPref.getBoolean("pref_print_expense_time", false);
            printPassOriginDestination = sharedPref.getBoolean("pref_print_pass_origin_destination", true);
            printCancel = sharedPref.getBoolean("pref_print_cancel", true);
            printIgnoreError = sharedPref.getBoolean("pref_print_ignore_error", false);
            printId = sharedPref.getBoolean("pref_print_id", true);
            printDeviceName = sharedPref.getBoolean("pref_print_device_name", false);
            printWidth = (int) number(sharedPref, "pref_print_width", 32);
            printHeader = sharedPref.getString("pref_print_header", "\n");
            while ((printHeader.length() > 0) && printHeader.endsWith(" "))
                printHeader = printHeader.substring(0, printHeader.length() - 1);
            printHeader = unescapeEscapes(printHeader);
            printFooter = sharedPref.getString("pref_print_footer", "\n\n\n");
            while ((printFooter.length() > 0) && printFooter.endsWith(" "))
                printFooter = printFooter.substring(0, printFooter.length() - 1);
            printFooter = unescapeEscapes(printFooter);
            ticketBatchSize = (int) number(sharedPref, "pref_ticket_batch_size", 20);
            ticketStatsCount = (int) number(sharedPref, "pref_ticket_stats_count", 1);
            currencyDecimalPlaces = (int) number(sharedPref, "pref_currency_decimal_places", 2);
            currencyRounding = number(sharedPref, "pref_currency_rounding", 0.0);
            crEnable = sharedPref.getBoolean("pref_cr_enable", true);
            BluetoothPrinter.setCrlfNewline(crEnable);
            geofenceStrict = sharedPref.getBoolean("pref_geofence_strict", false);
            deviceEnable = sharedPref.getBoolean("app_state_device_enable", true);
            printCharset = sharedPref.getString("pref_print_charset", "CP437");
            usbPrinter = sharedPref.getBoolean("pref_usb_printer", false);
            smsTimeoutSeconds = (long) number(sharedPref, "pref_payment_sms_timeout_seconds", 3600);
            fareStrictMatch = sharedPref.getBoolean("pref_payment_fare_strict_match", false);
            notesOnOpen = sharedPref.getBoolean("pref_notes_on_open", false);
            ticketHeadingStart = unescapeEscapes(sharedPref.getString("pref_ticketheading_start", ""));
            ticketHeadingEnd = unescapeEscapes(sharedPref.getString("pref_ticketheading_end", ""));
            busNameStart = unescapeEscapes(sharedPref.getString("pref_busname_start", ""));
            busNameEnd = unescapeEscapes(sharedPref.getString("pref_busname_end", ""));
            ticketNumberStart = unescapeEscapes(sharedPref.getString("pref_ticketnumber_start", ""));
            ticketNumberEnd = unescapeEscapes(sharedPref.getString("pref_ticketnumber_end", ""));
            routeInfoStart = unescapeEscapes(sharedPref.getString("pref_routeinfo_start", ""));
            routeInfoEnd = unescapeEscapes(sharedPref.getString("pref_routeinfo_end", ""));
            fareTotalStart = unescapeEscapes(sharedPref.getString("pref_faretotal_start", ""));
            fareTotalEnd = unescapeEscapes(sharedPref.getString("pref_faretotal_end", ""));
            passStart = unescapeEscapes(sharedPref.getString("pref_pass_start", ""));
            passEnd = unescapeEscapes(sharedPref.getString("pref_pass_end", ""));
            BluetoothPrinter.setPrintBytes(sharedPref.getString("pref_logo", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A numeric preference that is blank or not a number reads as its default, so the preferences
     * after it still load.
     */
    private static double number(SharedPreferences sharedPref, String key, double defValue) {
        try {
            return Double.parseDouble(sharedPref.getString(key, ""));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public ArrayList<Expense> getExpenses() {
        return expenses;
    }

    public double getFare(String start, String end) {
        if (selectedRoute < 0)
            throw new IndexOutOfBoundsException("getFare: Route not selected");

        int startStage = findStage(start), endStage = findStage(end);

        return startStage == endStage ? routes.get(selectedRoute).fares.get(startStage) : routes.get(selectedRoute).fareMatrix.get(startStage)[endStage - startStage - 1];
    }

    public String getRouteId() {
        return selectedRoute < 0 ? "" : routes.get(selectedRoute).code;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public Pass[] getPasses() {
        if (getSelectedRoute() < 0)
            return null;

        int numPasses = routes.get(getSelectedRoute()).passes.size();
        if (numPasses == 0)
            return null;

        Pass[] ret = new Pass[numPasses];
        return routes.get(getSelectedRoute()).passes.toArray(ret);
    }

    public ArrayList<Payment> getPayments() {
        return payments;
    }

    public Integer getRouteFlag(int routeNum) {
        if ((routeNum >= 0) && (routeNum < routes.size()))
            return routeReversed.get(routeNum);
        return 0;
    }

    /**
     * getRouteFrom(start)
     *
     * Get the sub-route starting at <start>. A stage with zero fare is left out of the list.
     *
     */
    public String[] getRouteFrom(String start) {
        if (selectedRoute < 0)
            throw new IndexOutOfBoundsException("getRouteFrom: Route not selected");

        ArrayList<String> stages = getRouteStages(selectedRoute);

        if (start.isEmpty()) {
            if (routes.get(selectedRoute).fares.get(routes.get(selectedRoute).fares.size() - 1) == 0)
                return stages.subList(0, stages.size() - 1).toArray(new String[stages.size() - 1]);
            else
                return stages.subList(0, stages.size()).toArray(new String[stages.size()]);
        }

        // getRouteStages has already restricted access
        int startStage = findStage(start);

        if (startStage == -1) {
            Log.wtf("getRouteFrom", start + " not found.");
            return null;
        }

        if (routes.get(selectedRoute).fares.get(startStage) == 0)
            return routes.get(selectedRoute).stages.subList(startStage + 1, routes.get(selectedRoute).stages.size()).toArray(new String[routes.get(selectedRoute).stages.size() - startStage - 1]);

        return routes.get(selectedRoute).stages.subList(startStage, routes.get(selectedRoute).stages.size()).toArray(new String[routes.get(selectedRoute).stages.size() - startStage]);
    }

    public String getRouteDescription(int routeNum) {
        if ((routeNum >= 0) && (routeNum < routes.size()))
            return routes.get(routeNum).description;
        return "";
    }

    public ArrayList<Location> getRouteLocations() {
        if (selectedRoute < 0)
            throw new IndexOutOfBoundsException("getRouteLocations: Route not selected");
        return routes.get(selectedRoute).locations;
    }

    public String getRouteName(int routeNum) {
        if ((routeNum >= 0) && (routeNum < routes.size()))
            return routes.get(routeNum).name;
        return "";
    }

    public String[] getRouteNames() {
        String [] ret = new String[routes.size()];

        int n = 0;
        for (Route route: routes)
            ret[n++] = route.name;
        return ret;
    }

    public int getSelectedRoute() {
        return selectedRoute;
    }

    void setSelectedRoute(int routeNo) {
        if (routeNo >= routes.size()) {
            Log.wtf("RouteData", "setSelectedRouteNumber (out of bounds) = " + routeNo);
            return;
        }
        selectedRoute = routeNo;
    }

    public int  findStage(String stage)   {
        return routes.get(selectedRoute).stages.indexOf(stage);
    }
    
    public String  getStage(int stageNum)   {
        return getStageName(stageNum,selectedRoute);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //  INNER CLASSES
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Sub-class for Note
     */
    public class Note  {
        public long id;
        public String title,
                label = "",
                lines[];

        public Note(String title)   {
            this.title = title;
            this.id = 0;
        }

        public Note(String title, String[] lines)   {
            this.title = title;
            this.id = 0;
            this.lines = lines;
        }
    }

    /*
     * Sub-class for expenses
     */
    public class Expense {
        public String name;
        public long id;
        public double  value = 0, amount = 0, percentage = 0;

        Expense(String n)    {
            name = n;
            id = 0;
        }

        Expense(String n, String parameter)    {
            name = n;
            id = 0;

            try {
                amount = Double.parseDouble(parameter);
            } catch (Exception e) {
                // Not a plain amount, so try it as a percentage
                //noinspection EmptyCatchBlock
                try {
                    percentage = Double.parseDouble(parameter.replace('%', ' ')) / 100;
                } catch (Exception e1) {}
            }
        }
    }

    /*
     * Sub-class for payment method
     */
    public class Payment {
        public String name, option1 = "", option2 = "", option3 = "", option4 = "";

        public Payment(String n)   {
            name = n;
        }
    }

    /*
     * Sub-class for Passes
     */
    public class Pass {
        public String name;
        public String text;
        public double percent = 0, discount = 0, amount = 0;

        Pass(String n, String s, String value) {
            name = n;
            text = unescape(s);
            try {
                if (value.contains("%"))
                    percent = getNumberFormat().parse(value.replaceFirst("%", " ")).doubleValue() / 100;
                else if (value.contains("-"))
                    discount = - getNumberFormat().parse(value).doubleValue();
                else
                    amount = getNumberFormat().parse(value).doubleValue();
            } catch (Exception e) {
                Log.d("RouteData", "Pass() number format parse error");
                throw new InvalidParameterException("Pass number format error");
            }
        }
    }

    /*
     * Sub-class to hold route information
     */
    public class Route {
        String name, returnName, code, description;
        ArrayList<String> stages;
        ArrayList<Double> fares;
        ArrayList<Double[]> fareMatrix;
        ArrayList<Pass> passes;
        ArrayList<Location> locations;

        Route() {
            name = "";
            returnName = "";
            code = "";
            description = "";
            stages = new ArrayList<>();
            fares = new ArrayList<>();
            fareMatrix = new ArrayList<>();
            passes = new ArrayList<>();
            locations = new ArrayList<>();
        }

        Route(String[] row) {
            // row[0] is "Route"
            if ((row.length < 3) || (row.length > 5))
                throw new IndexOutOfBoundsException("Invalid route entry");
            name = row[1];
            returnName = row[2];
            code = "";
            if (row.length >= 4)
                code = unescape(row[3]);
            description = "";
            description = (row.length == 5) ? unescape(row[4]) : name;

            stages = new ArrayList<>();
            fares = new ArrayList<>();
            fareMatrix = new ArrayList<>();
            passes = new ArrayList<>();
            locations = new ArrayList<>();
        }

        void addStop(String[] row) {
            if (row.length < 2)
                throw new InvalidParameterException("Fare list must have at least 2 parameters.\n Stop,\n stop-name\n [, fare-to-next-stop-1 ...]");
            stages.add(row[1]);
            fares.add(0.0);

            Double[] entry = new Double[row.length - 2];

            for (int n = 2; n < row.length; ++n)
                entry[n - 2] = Double.valueOf(row[n]);

            fareMatrix.add(entry);

            Location newLocation = new Location(row[1]);
            newLocation.setAccuracy(100);
            locations.add(newLocation);
        }

        void setLocation(String[] row) {
            if (row.length < 3)
                throw new InvalidParameterException("Location must have 2 or 3 parameters.\n Location,\n  latitude,\n  longitude\n  [, radius-in-meters]");

            if (locations.size() < 1)
                throw new InvalidParameterException("Location must be defined after Stop.");

            try {
                locations.get(locations.size() - 1).setLatitude(Double.parseDouble(row[1]));
                locations.get(locations.size() - 1).setLongitude(Double.parseDouble(row[2]));
                if (row.length == 4)
                    locations.get(locations.size() - 1).setAccuracy(Float.parseFloat(row[3]));
            } catch (Exception e) {
                throw new NumberFormatException("Location gps-coordinate/radius number format error");
            }
        }

        Route reversed() {
            Route ret = new Route();

            ret.name = returnName;
            ret.returnName = name;
            ret.code = code;
            ret.description = description;

            for (int n = stages.size() - 1; n >= 0; --n) {
                ret.stages.add(stages.get(n));
                ret.fares.add(fares.get(n));

                int m = 0, p = n - 1;
                Double[] entry = new Double[n];

                try {
                    while (p >= 0) {
                        entry[m] = fareMatrix.get(p)[m];
                        ++m;
                        --p;
                    }
                } catch (Exception e) {
                    throw new InvalidParameterException("Fare list for \"" + name + "\" at stage \"" + stages.get(p) + "\" has too few entries.\nExpecting " + (m + 1) + " entries");
                }

                ret.fareMatrix.add(entry);
                ret.locations.add(locations.get(n));
            }

            ret.passes = passes;

            return ret;
        }
    }

    /*
     * Unescape ASCII-style escape codes in string
     */
    private static String unescapeEscapes(String in) {
        StringBuilder out = new StringBuilder(in.length());
        boolean escaped = false;

        for (int n = 0; n < in.length(); ++n) {
            int character = in.codePointAt(n);
            if (in.codePointAt(n) > 0xffff)
                ++n;
            if (escaped) {
                switch (character) {
                    case '\\':
                        out.append('\\');
                        out.append('\\');
                        break;
                    case 'a':
                        out.append('\u0007');
                        break;
                    case 'b':
                        out.append("\\b");
                        break;
                    case 'c':
                        if (++n == in.length())
                            return in;
                        if (in.codePointAt(n) > 0x7f)
                            return in;
                        out.append(Character.toChars(in.codePointAt(n) ^ 0x40));
                        break;
                    case 'e':
                        out.append('\u001b');
                        break;
                    case 'f':
                        out.append('\u000c');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                        if (n + 4 >= in.length())
                            return in;
                        ++n;
                        int length;
                        for (length = 0; length < 4; ++length) {
                            if (in.charAt(n + length) > 0x7f)
                                return in;
                        }
                        try {
                            character = Integer.parseInt(in.substring(n, n + length), 16);
                        } catch (NumberFormatException e) {
                            return in;
                        }
                        out.append(Character.toChars(character));
                        n += length - 1;
                        break;
                    case 'U':
                        if (n + 8 >= in.length())
                            return in;
                        ++n;
                        for (length = 0; length < 8; ++length) {
                            if (in.charAt(n + length) > 0x7f)
                                return in;
                        }
                        try {
                            character = Integer.parseInt(in.substring(n, n + length), 16);
                        } catch (NumberFormatException e) {
                            return in;
                        }
                        out.append(Character.toChars(character));
                        n += length - 1;
                        break;
                    case 'x':
                        if (n + 2 >= in.length())
                            return in;
                        boolean hasBraces = false;
                        if (in.charAt(++n) == '{') {
                            hasBraces = true;
                            ++n;
                        }
                        for (length = 0; (length < 8) && (hasBraces || (length != 2)); ++length) {
                            if (in.charAt(n + length) > 0x7f)
                                return in;
                            if (hasBraces && (in.charAt(n + length) == '}')) {
                                break;
                            }
                            if (!(((in.charAt(n + length) >= '0') && (in.charAt(n + length) <= '9')) ||
                                    ((in.charAt(n + length) >= 'a') && (in.charAt(n + length) <= 'f')) ||
                                    ((in.charAt(n + length) >= 'A') && (in.charAt(n + length) <= 'F')))) {
                                return in;
                            }
                        }
                        if (length == 0)
                            return in;
                        try {
                            character = Integer.parseInt(in.substring(n, n + length), 16);
                        } catch (NumberFormatException e) {
                            return in;
                        }
                        out.append(Character.toChars(character));
                        if (hasBraces)
                            ++length;
                        n += length - 1;
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                        n--;
                    case '0':   // \1 to \7 drop through to here, with the digit itself included
                        if (++n == in.length()) {
                            out.append(Character.toChars(0));
                            break;
                        }
                        for (length = 0; length <= 2; ++length) {
                            if (n + length == in.length())
                                break;
                            if ((in.charAt(n + length) < '0') || (in.charAt(n + length) > '7'))
                                break;
                        }
                        if (length == 0) {
                            out.append('\0');
                            --n;
                        } else {
                            try {
                                character = Integer.parseInt(in.substring(n, n + length), 8);
                            } catch (NumberFormatException e) {
                                return in;
                            }
                            out.append(Character.toChars(character));
                            n += length - 1;
                        }
                        break;
                    case '8':
                    case '9':
                        return in;  // invalid octal digits
                    default:        // unknown escape - just pass through the characters
                        out.append('\\');
                        out.append(Character.toChars(character));
                        break;
                }
                escaped = false;
            }
            else if (character == '\\')
                escaped = true;
            else
                out.append(Character.toChars(character));
        }

        if (escaped) {
            out.append('\\');
        }

        return out.toString();
    }

}
