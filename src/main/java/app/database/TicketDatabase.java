/*
 * Stores bus-ticket data in a local SQLite file: issued tickets and the trips they belong to,
 * payments recorded against tickets, and per-day and per-trip sales summaries. Read methods run a
 * query and map each cursor row into a TicketSession record. Write methods fill ContentValues and
 * insert, or for summaries and payments fall back to replacing a row with the same key. Cached row
 * counts start at -1 (unknown); the getLatest queries set them and the insert and delete methods
 * adjust them. Some insert and query methods first create their table or add columns, so databases
 * built by an older schema keep working.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.valrara.ticketprinter.App;

import java.util.ArrayList;
import java.util.Date;

class TicketDatabase extends SQLiteOpenHelper {

	/**
	 * Row count of the sales table, or -1 until getLatestSale or insertSale has set it. Volatile
	 * so a value written on one thread is seen by reads on another.
	 */
	private volatile int salesCount = -1;
	/**
	 * Row count of the tripsales table, kept the same way as salesCount by getLatestTripSale,
	 * insertTripSale and deleteTripSale.
	 */
	private volatile int tripSalesCount = -1;
	/**
	 * Counts payment inserts made in this process, starting from 1 on the first one; nothing sets
	 * it from the table itself.
	 */
	private volatile int paymentCount = -1;

	/**
	 * Opens the "ticket.db" file at schema version 1 through the application context, so the
	 * helper does not depend on any activity's lifetime.
	 */
	private TicketDatabase() {
		super(App.getInstance().getApplicationContext(), "ticket.db", null, 1);
	}

	private static TicketDatabase instance = null;

	/**
	 * Lazily creates the one helper, and later calls return that same object, so the cached counts
	 * are shared by every caller.
	 */
	public static TicketDatabase getInstance() {
		if (instance == null) {
			instance = new TicketDatabase();
		}
		return instance;
	}



	
	/**
	 * Builds a Payment from the cursor's current row, looking each column up by name. The argument
	 * order must match the Payment constructor, and insertPayment writes paymentIndex into
	 * providerid and paid into smsid.
	 */
	private static TicketSession.Payment toPaymentRecord (Cursor c) {
		return new TicketSession.Payment (c.getInt(c.getColumnIndex("ticketnumber")),
				c.getInt(c.getColumnIndex("providerid")),
				c.getDouble(c.getColumnIndex("amount")),
				c.getInt(c.getColumnIndex("smsid")),
				c.getString(c.getColumnIndex("smspayername")),
				c.getString(c.getColumnIndex("paymentid")),
				c.getLong(c.getColumnIndex("smsdate")));
	}


	/**
	 * Builds a Ticket from the cursor's current row. Integer columns are narrowed to byte, so a
	 * stored value of 200 reads back as -56. Boolean columns hold 0 or 1 and are read as "not
	 * zero".
	 */
	private static TicketSession.Ticket toTicketRecord (Cursor c) {
		TicketSession.Ticket record = new TicketSession.Ticket();
		record.ticketNumber = c.getInt(c.getColumnIndex("ticketnumber"));
		record.timestamp = c.getLong(c.getColumnIndex("datetime"));
		record.tripNumber = (byte) c.getInt(c.getColumnIndex("tripnumber"));
		record.fromIndex = (byte) c.getInt(c.getColumnIndex("fromindex"));
		record.toIndex = (byte) c.getInt(c.getColumnIndex("toindex"));
		record.adultCount = (byte) c.getInt(c.getColumnIndex("full"));
		record.childCount = (byte) c.getInt(c.getColumnIndex("half"));
		record.passIndex = (byte) c.getInt(c.getColumnIndex("passindex"));
		record.luggage = 0 != c.getInt(c.getColumnIndex("luggage")); // boolean
		record.fare = c.getFloat(c.getColumnIndex("fare"));
		record.cancelled = c.getInt(c.getColumnIndex("cancelled")) != 0; //boolean
		record.paymentIndex = (byte) c.getInt(c.getColumnIndex("paymentindex"));
		record.paymentAmount = c.getFloat(c.getColumnIndex("paymentamount"));
		return record;
	}

	/**
	 * Marks the ticket cancelled instead of deleting it, so it still appears in getTicketsForTrip.
	 * ContentValues stores true as 1, which toTicketRecord reads back as cancelled. Returns false
	 * when no row has that ticket number.
	 */
	boolean cancelTicket(int ticketnumber) {
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues contentValues = new ContentValues();
		contentValues.put("cancelled", true);
		final int updated = db.update("tickets",
				contentValues, "ticketnumber = ? ",
		new String[] { Integer.toString(ticketnumber) });
		return updated > 0;
	}

	/**
	 * Empties only trips and tickets. Sales, tripsales and payment rows, and the cached counts,
	 * are left as they are.
	 */
	void clearTicketData() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("trips", null, null);
		db.delete("tickets", null, null);
	}



	/**
	 * datetime is the primary key, so at most one row matches. The cache is decremented only when
	 * it is known and positive, so -1 stays "unknown". Any exception is swallowed and the method
	 * reports false.
	 */
	boolean deleteSale(long datetime) {
		boolean isDeleted = false;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			int deletedRows = db.delete("sales", "datetime=" + datetime, null);
			if (deletedRows > 0 && salesCount > 0)
				salesCount--;
			if (deletedRows > 0)
				isDeleted = true;
		} catch (Exception e) {
		}
		return isDeleted;
	}


	/**
	 * Removes the payment keyed by this ticket number and reports whether a row was deleted;
	 * paymentCount is not changed.
	 */
	boolean deletePayment(int ticketNumber) {

		SQLiteDatabase db = this.getWritableDatabase();

		int deletedRows = db.delete("payment", "ticketnumber = ? ",
		new String[] {Integer.toString(ticketNumber)});
		return deletedRows > 0;

	}
	

	/**
	 * Same steps as deleteSale, applied to the tripsales table and tripSalesCount.
	 */
	boolean deleteTripSale(long datetime) {
		boolean isDeleted = false;
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			int deletedRows = db.delete("tripsales", "datetime=" + datetime,
					null);
			if (deletedRows > 0 && tripSalesCount > 0)
				tripSalesCount--;
			if (deletedRows > 0)
				isDeleted = true;
		} catch (Exception e) {
		}
		return isDeleted;
	}

	/**
	 * Returns each trip's route index in ascending trip-number order. List positions are not trip
	 * numbers: trips 3 and 7 give their route indexes at positions 0 and 1. An empty table gives
	 * an empty list.
	 */
	ArrayList<Integer> getTripRouteIndexes() {
		ArrayList<Integer> entries = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("select * from trips order by tripnumber asc",
		null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			entries.add(c.getInt(c.getColumnIndex("routeindex")));
		}
		c.close();
		return entries;
	}
	

	/**
	 * Returns -1 until getLatestSale has run or insertSale has succeeded.
	 */
	int getSalesCount() {
		return salesCount;
	}

	/**
	 * Reads only the first row of a newest-first ordering, which is the sale with the largest
	 * datetime, and returns null when the table is empty. It also records the total row count as a
	 * side effect. If any exception is thrown, the method returns null and leaves salesCount
	 * unchanged.
	 */
	TicketSession.SalesSummary getLatestSale() {
		TicketSession.SalesSummary record = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select * from sales order by datetime desc", null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				record = new TicketSession.SalesSummary();
				record.dateTime = c.getLong(c.getColumnIndex("datetime"));
				record.routeIndex = c.getInt(c.getColumnIndex("routeindex"));
				record.trips = c.getInt(c.getColumnIndex("trips"));
				record.sales = c.getFloat(c.getColumnIndex("sales"));
				record.tickets = c.getInt(c.getColumnIndex("tickets"));
				record.cancelled = c.getInt(c.getColumnIndex("cancelled"));
				record.adults = c.getInt(c.getColumnIndex("adults"));
				record.children = c.getInt(c.getColumnIndex("children"));
				record.luggage = c.getInt(c.getColumnIndex("luggage"));
				record.passes = c.getInt(c.getColumnIndex("passes"));
				record.totalExpenses = c.getFloat(c.getColumnIndex("totalexpenses"));
				record.notes= c.getString(c.getColumnIndex("notes"));
				record.expenses= c.getString(c.getColumnIndex("expenses"));
				record.dailyReport= c.getString(c.getColumnIndex("dailyreport"));
				record.passStats= c.getString(c.getColumnIndex("passstats"));
				record.paymentStats= c.getString(c.getColumnIndex("paymentstats"));
			}
			// Counts every row in the cursor, not just the one read, so an empty table sets the
			// cache to 0.
			salesCount = c.getCount();
			c.close();
		} catch (Exception e) {
		}
		return record;
	}

	/**
	 * Works like getLatestSale on the tripsales table: it returns the newest trip summary or null
	 * and refreshes tripSalesCount.
	 */
	TicketSession.TripSummary getLatestTripSale() {
		TicketSession.TripSummary record = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select * from tripsales order by datetime desc", null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				record = new TicketSession.TripSummary();
				record.dateTime = c.getLong(c.getColumnIndex("datetime"));
				record.tripNumber = c.getInt(c.getColumnIndex("tripnumber"));
				record.sales = c.getFloat(c.getColumnIndex("sales"));
				record.tickets = c.getInt(c.getColumnIndex("tickets"));
				record.cancelled = c.getInt(c.getColumnIndex("cancelled"));
				record.adults = c.getInt(c.getColumnIndex("adults"));
				record.children = c.getInt(c.getColumnIndex("children"));
				record.luggage = c.getInt(c.getColumnIndex("luggage"));
				record.passes = c.getInt(c.getColumnIndex("passes"));
				record.tripReport = c.getString(c.getColumnIndex("tripreport"));
				record.passStats = c.getString(c.getColumnIndex("passstats"));
				record.paymentStats = c.getString(c.getColumnIndex("paymentstats"));
			}
			tripSalesCount = c.getCount();
			c.close();
		} catch (Exception e) {
		}
		return record;
	}

	/**
	 * Creates the payment table if it is absent, then returns payments whose smsdate is later than
	 * now minus the given seconds, in ascending smsid order.
	 */
	ArrayList<TicketSession.Payment> getRecentPayments(long seconds) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "create table if not exists payment" +
				" (ticketnumber integer primary key, providerid integer, amount real, smsid" +
				" integer, smspayername text, paymentid text, smsdate integer)";
		try {
			db.execSQL(sql);
		} catch (Exception ex) {
		}

		ArrayList<TicketSession.Payment> entries = new ArrayList<>();

		// smsdate is compared in milliseconds. With seconds = 3600 at time T, rows with smsdate >
		// T - 3,600,000 are kept. The multiplication is done in long, because seconds is long.
		sql ="select * from payment" +
				" where smsdate > " + (new Date().getTime()-seconds*1000);

		Cursor c = db.rawQuery(sql + " order by smsid asc",
				null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			entries.add(toPaymentRecord(c));
		}
		c.close();

		return entries;
	}


	/**
	 * Returns the tickets with the highest ticket number first. The trip number is bound as a
	 * query argument, not concatenated into the SQL.
	 */
	ArrayList<TicketSession.Ticket> getTicketsForTrip(int tripnumber) {
		ArrayList<TicketSession.Ticket> entries = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();

				String sql = "select * from tickets";
				String[] args = null;

				// A trip number of zero or less selects the tickets of all trips
				if (tripnumber > 0) {
					sql += " where tripnumber = ?";
					args = new String[] { Integer.toString(tripnumber) };
				}
				Cursor c = db.rawQuery( sql + " order by ticketnumber desc", args);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					entries.add(toTicketRecord(c));
					c.moveToNext();
				}
				c.close();


		return entries;
	}

	/**
	 * Returns -1 until getLatestTripSale has run or insertTripSale has succeeded.
	 */
	int getTripSalesCount() {
		return tripSalesCount;
	}

	/**
	 * Stores one sales summary keyed by datetime, first bringing the table up to the current
	 * columns.
	 */
	boolean insertSale(long datetime, int routeindex, int trips, double sales,
							  int tickets, int cancelled, int adults, int children, int passes,
							  int luggage, double totalexpenses, String notes, String expenses,
							  String dailyreport,
							  String passStats, String paymentStats) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql;
		// Migrates older tables; stops at the first column that already exists
		try {
			// On a fresh table this create succeeds, and the first ALTER then fails because the
			// column already exists, so no ALTER takes effect. The columns are tried newest first.
			sql = "create table if not exists sales (datetime integer primary key, routeindex integer, trips integer, sales real, tickets integer,cancelled integer,adults integer, children integer, passes integer, luggage integer,totalexpenses real, notes text,expenses text,dailyreport text,passstats text,paymentstats text)";
			db.execSQL(sql);
			sql = "ALTER TABLE sales ADD COLUMN paymentstats text";
			db.execSQL(sql);
			sql = "ALTER TABLE sales ADD COLUMN passstats text";
			db.execSQL(sql);

			sql = "ALTER TABLE sales ADD COLUMN dailyreport text";
			db.execSQL(sql);

			sql = "ALTER TABLE sales ADD COLUMN totalexpenses real";
			db.execSQL(sql);
			sql = "ALTER TABLE sales ADD COLUMN notes text";
			db.execSQL(sql);
			sql = "ALTER TABLE sales ADD COLUMN expenses text";
			db.execSQL(sql);
		} catch (Exception ex) {
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("datetime", Long.valueOf(datetime));
		initialValues.put("routeindex", Integer.valueOf(routeindex));
		initialValues.put("trips", Integer.valueOf(trips));
		initialValues.put("sales", Double.valueOf(sales));
		initialValues.put("tickets", Integer.valueOf(tickets));
		initialValues.put("cancelled", Integer.valueOf(cancelled));
		initialValues.put("adults", Integer.valueOf(adults));
		initialValues.put("children", Integer.valueOf(children));
		initialValues.put("passes", Integer.valueOf(passes));
		initialValues.put("luggage", Integer.valueOf(luggage));
		initialValues.put("totalexpenses", Double.valueOf(totalexpenses));
		initialValues.put("notes", notes);
		initialValues.put("expenses", expenses);
		initialValues.put("dailyreport", dailyreport);
		initialValues.put("passstats", passStats);
		initialValues.put("paymentstats", paymentStats);
		boolean isSuccesful = false;
		long result = -1;
		try {
			// insertOrThrow throws on a duplicate datetime key. The fallback replaceOrThrow then
			// overwrites that row, so the count is not incremented, because the number of rows
			// stays the same; it only moves from unknown (-1) to 1.
			result = db.insertOrThrow("sales", null, initialValues);
			if (salesCount < 0)
				salesCount = 1;
			else
				salesCount++;
			isSuccesful = true;
		} catch (Exception e) {


			try {
				result = db.replaceOrThrow(
						"sales",
						null,
						initialValues);

				if (salesCount < 0)
					salesCount = 1;
				isSuccesful = true;
			} catch (Exception e2) {
				e2.printStackTrace();

			}

		}
		// A negative row id means nothing was written, whichever branch ran.
		if (result<0)
			isSuccesful = false;

		return isSuccesful;
	}

	/**
	 * Stores the payment keyed by ticket number. A second payment for the same ticket replaces the
	 * first through the replaceOrThrow fallback.
	 */
	boolean insertPayment(TicketSession.Payment payment) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("ticketnumber", Integer.valueOf(payment.ticketNumber));
		initialValues.put("providerid", Integer.valueOf(payment.paymentIndex));
		initialValues.put("amount", Double.valueOf(payment.amount));
		initialValues.put("smsid", Integer.valueOf(payment.paid));
		initialValues.put("smspayername", payment.payerName);
		initialValues.put("paymentid", payment.paymentId);
		initialValues.put("smsdate", Long.valueOf(payment.timestamp));

		SQLiteDatabase db = this.getReadableDatabase();

		boolean isSuccesful = false;
		long result = -1;
		try {
			result = db.insertOrThrow("payment", null, initialValues);

			if (paymentCount < 0)
				paymentCount = 1;
			else
				paymentCount++;
			isSuccesful = true;
		} catch (Exception e) {


			try {
				result = db.replaceOrThrow(
						"payment",
						null,
						initialValues);

				if (paymentCount < 0)
					paymentCount = 1;
				isSuccesful = true;
			} catch (Exception e2) {
				e2.printStackTrace();

			}

		}
		if (result<0)
			isSuccesful = false;

		return isSuccesful;

	}

	/**
	 * Creates all five tables, each with "if not exists", so running it again on an existing
	 * database adds only the tables that are missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists trips (tripnumber integer primary key, datetime integer, routeindex integer)");
		db.execSQL("create table if not exists tickets (ticketnumber integer primary key, datetime integer, tripnumber integer, fromindex integer, toindex integer, full integer, half integer, passindex integer, luggage boolean, fare real, cancelled boolean, paymentindex integer, paymentamount float)");
		db.execSQL("create table if not exists sales (datetime integer primary key, routeindex integer, trips integer, sales real, tickets integer,cancelled integer,adults integer, children integer, passes integer, luggage integer,totalexpenses real, notes text,expenses text,dailyreport text,passstats text,paymentstats text)");
		db.execSQL("create table if not exists tripsales (datetime integer primary key, tripnumber integer, sales real, tickets integer,cancelled integer,adults integer, children integer, passes integer, luggage integer,tripreport text,passstats text,paymentstats text)");
		db.execSQL("create table if not exists payment" +
				" (ticketnumber integer primary key, providerid integer, amount real, smsid integer, smspayername text, paymentid text, smsdate integer)");
	}

	/**
	 * Reruns onCreate, which adds missing tables but leaves existing ones unchanged. Missing
	 * columns are added later by the insert methods.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Uses plain insert, which returns -1 instead of throwing, so a duplicate ticket number gives
	 * false and the existing ticket is not replaced. The luggage flag is stored as 1 or 0.
	 */
	boolean insertTicket(int ticketNumber, long timestamp, int tripnumber, int fromindex, int toindex, int full, int half, int passindex, boolean luggage, double fare, int paymentSource, double paymentReceived) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql;
		// Adds the payment columns to older tables; fails harmlessly if they exist
		try {
			sql = "ALTER TABLE tickets ADD COLUMN paymentindex integer";
			db.execSQL(sql);
			sql = "ALTER TABLE tickets ADD COLUMN paymentamount real";
			db.execSQL(sql);


		} catch (Exception ex) {
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put("ticketnumber", Integer.valueOf(ticketNumber));
		initialValues.put("datetime", Long.valueOf(timestamp));
		initialValues.put("tripnumber", Integer.valueOf(tripnumber));
		initialValues.put("fromindex", Integer.valueOf(fromindex));
		initialValues.put("toindex", Integer.valueOf(toindex));
		initialValues.put("full", Integer.valueOf(full));
		initialValues.put("half", Integer.valueOf(half));
		initialValues.put("passindex", Integer.valueOf(passindex));
		initialValues.put("luggage", Boolean.valueOf(luggage));
		initialValues.put("fare", Double.valueOf(fare));
		initialValues.put("paymentindex", Integer.valueOf(paymentSource));
		initialValues.put("paymentamount", Double.valueOf(paymentReceived));


		// A non-negative result is the new row id, which means the ticket was written.
		long result = db.insert("tickets", null, initialValues);
		boolean isSuccesful = false;
		if (result >= 0)
			isSuccesful = true;
		return isSuccesful;
	}
	/**
	 * Records a trip's start time and route. A trip number that already exists makes insert return
	 * -1, and the method returns false.
	 */
	boolean insertTrip(int tripnumber, long timestamp, int routeindex) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues initialValues = new ContentValues();

		initialValues.put("tripnumber", Integer.valueOf(tripnumber));
		initialValues.put("datetime", Long.valueOf(timestamp));
		initialValues.put("routeindex", Integer.valueOf(routeindex));
		long result = db.insert("trips", null, initialValues);
		boolean isSuccesful = false;
		if (result >= 0)
			isSuccesful = true;
		return isSuccesful;
	}
	/**
	 * Stores one trip summary keyed by datetime. It follows insertSale's steps: create or migrate
	 * the table, insert, and on a key clash replace the row and maintain tripSalesCount.
	 */
	boolean insertTripSale(long datetime, int tripnumber, double sales,
								  int tickets, int cancelled, int adults, int children, int passes,
								  int luggage, String tripReport, String passStats, String paymentStats) {

		SQLiteDatabase db = this.getWritableDatabase();

		// Migrates older tables; stops at the first column that already exists
		String sql = "create table if not exists tripsales (datetime integer primary key, tripnumber integer, sales real, tickets integer,cancelled integer,adults integer, children integer, passes integer, luggage integer,tripreport text,passstats text,paymentstats text)";
		try {
			db.execSQL(sql);
			sql = "ALTER TABLE tripsales ADD COLUMN paymentstats text";
			db.execSQL(sql);
			sql = "ALTER TABLE tripsales ADD COLUMN passstats text";
			db.execSQL(sql);
		}
		catch (Exception ex) {
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("datetime", Long.valueOf(datetime));
		initialValues.put("tripnumber", Integer.valueOf(tripnumber));
		initialValues.put("sales", Double.valueOf(sales));
		initialValues.put("tickets", Integer.valueOf(tickets));
		initialValues.put("cancelled", Integer.valueOf(cancelled));
		initialValues.put("adults", Integer.valueOf(adults));
		initialValues.put("children", Integer.valueOf(children));
		initialValues.put("passes", Integer.valueOf(passes));
		initialValues.put("luggage", Integer.valueOf(luggage));
		initialValues.put("tripreport", tripReport);
		initialValues.put("passstats", passStats);
		initialValues.put("paymentstats", paymentStats);
		boolean isSuccesful = false;

		long result = -1;
		try {
			// On a duplicate datetime the replace branch below overwrites the summary, and
			// tripSalesCount is not incremented.
			result = db.insertOrThrow("tripsales", null, initialValues);
			if (tripSalesCount < 0)
				tripSalesCount = 1;
			else
				tripSalesCount++;
			isSuccesful = true;
		} catch (Exception e) {


			try {
				result = db.replaceOrThrow(
						"tripsales",
						null,
						initialValues);

				if (tripSalesCount < 0)
					tripSalesCount = 1;
				isSuccesful = true;
			} catch (Exception e2) {
				e2.printStackTrace();

			}

		}
		if (result<0)
			isSuccesful = false;

		return isSuccesful;
	}
}
