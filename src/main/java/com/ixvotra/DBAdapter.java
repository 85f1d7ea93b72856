/*
 * Wraps one SQLite database whose tables are created from CREATE_TABLES. Each table has a column
 * list whose first name is both the table name and its id column. The helpers values, insert,
 * update and getRow work only from these lists, so each public save or update just passes its
 * arguments in the list's order. open must run before any read or write, since all of them use db.
 * Reads return Cursors for the caller to close; inserts return the new rowid and updates the
 * number of rows changed.
 */
package com.ixvotra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * The local database: the tables and columns that DBCode reads, the sync saves and updates keyed
 * by each table's id column, and the measurements saved from the app.
 */
public class DBAdapter {

	/**
	 * onCreate runs only when this file does not yet exist, so edits to CREATE_TABLES reach an
	 * existing database only through onUpgrade.
	 */
	private static final String DATABASE_NAME = "ixvotra.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * No column is declared as a key or as unique, so nothing in the schema stops two rows from
	 * sharing an id. update and getRow then act on every row with that id.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE TABLE User (User INTEGER, UserName TEXT, Password TEXT, Person TEXT, UserType INTEGER, Enabled INTEGER, ValidFrom TEXT, ValidTo TEXT)",
		"CREATE TABLE Company (Company INTEGER, CompanyName TEXT, CompanyAddress TEXT, CompanyPhone TEXT, CompanyEmail TEXT, CompanyLogo TEXT, LimitAthletes INTEGER, LimitPersons INTEGER, LimitGroups INTEGER)",
		"CREATE TABLE Person (Person TEXT, Company INTEGER, FirstName TEXT, LastName TEXT, Position TEXT, CreationLocation INTEGER)",
		"CREATE TABLE Athlete (Athlete TEXT, FirstName TEXT, LastName TEXT, DateOfBirth TEXT, CreationLocation TEXT, VisibleToAll TEXT, TimeStamp TEXT, CreatedBy TEXT, ChangedTimeStamp TEXT, ChangedBy TEXT, AthleteNameOld TEXT)",
		"CREATE TABLE Event (Event TEXT, EventName TEXT, EventDate TEXT, Place TEXT, Weather TEXT, Person TEXT, TimeStamp TEXT, CreatedBy TEXT, ChangedTimeStamp TEXT, ChangedBy TEXT)",
		"CREATE TABLE ActivityMeasurement (ActivityMeasurement TEXT, Event TEXT, MeasurementAttemptId TEXT, MeasurementAttemptTimeStamp TEXT, ActivityDefinition TEXT, Person TEXT, Athlete TEXT, Content NUMERIC, Enabled INTEGER, GateCode TEXT, TimeStamp TEXT, CreatedBy TEXT, ChangedTimeStamp TEXT, ChangedBy TEXT)",
		"CREATE TABLE Activity (Activity TEXT, ActivityName TEXT, ActivityDescription TEXT, Enabled INTEGER, MaxGateCount INTEGER, MinGateCount INTEGER, RepetitionCount INTEGER, VisibleToAll INTEGER, Person TEXT, TimeStamp TEXT)",
		"CREATE TABLE ActivityDefinition (ActivityDefinition TEXT, Activity TEXT, ActivityDefinitionName TEXT, Unit TEXT, Precision INTEGER, Enabled INTEGER, SortOrder INTEGER)"
	};

	// Column lists in the order of the matching method's arguments; the first one is the row id.
	private static final String[] USER = {"User", "UserName", "Password", "Person", "UserType", "Enabled", "ValidFrom", "ValidTo"};
	private static final String[] COMPANY = {"Company", "CompanyName", "CompanyAddress", "CompanyPhone", "CompanyEmail", "CompanyLogo", "LimitAthletes", "LimitPersons", "LimitGroups"};
	private static final String[] PERSON = {"Person", "Company", "FirstName", "LastName", "Position", "CreationLocation"};
	/**
	 * Leaves out ChangedTimeStamp and ChangedBy, so an athlete inserted from sync starts with both
	 * NULL. ATHLETE, with all eleven columns, serves the update.
	 */
	private static final String[] ATHLETE_NEW = {"Athlete", "FirstName", "LastName", "DateOfBirth", "CreationLocation", "VisibleToAll", "TimeStamp", "CreatedBy", "AthleteNameOld"};
	private static final String[] ATHLETE = {"Athlete", "FirstName", "LastName", "DateOfBirth", "CreationLocation", "VisibleToAll", "TimeStamp", "CreatedBy", "ChangedTimeStamp", "ChangedBy", "AthleteNameOld"};
	private static final String[] EVENT = {"Event", "EventName", "EventDate", "Place", "Weather", "Person", "TimeStamp", "CreatedBy", "ChangedTimeStamp", "ChangedBy"};
	/**
	 * Used by the sync insert, the sync update and the existence check. getRow and update match on
	 * its first column, ActivityMeasurement.
	 */
	private static final String[] MEASUREMENT = {"ActivityMeasurement", "Event", "MeasurementAttemptId", "MeasurementAttemptTimeStamp", "ActivityDefinition", "Person", "Athlete", "Content", "Enabled", "GateCode", "TimeStamp", "CreatedBy", "ChangedTimeStamp", "ChangedBy"};
	/**
	 * GateCode comes before Enabled here, unlike MEASUREMENT, matching the argument order of
	 * saveActivityMeasurementFromAndroid. The two change columns are absent, so those rows keep
	 * them NULL.
	 */
	private static final String[] MEASUREMENT_ANDROID = {"ActivityMeasurement", "Event", "MeasurementAttemptId", "MeasurementAttemptTimeStamp", "ActivityDefinition", "Person", "Athlete", "Content", "GateCode", "Enabled", "TimeStamp", "CreatedBy"};
	private static final String[] ACTIVITY = {"Activity", "ActivityName", "ActivityDescription", "Enabled", "MaxGateCount", "MinGateCount", "RepetitionCount", "VisibleToAll", "Person", "TimeStamp"};
	private static final String[] DEFINITION = {"ActivityDefinition", "Activity", "ActivityDefinitionName", "Unit", "Precision", "Enabled", "SortOrder"};

	private final Context context;
	private DatabaseHelper DBHelper;
	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		context = ctx;
		// Creating the helper neither opens nor creates the file; that waits for
		// getWritableDatabase in open.
		DBHelper = new DatabaseHelper(ctx);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, on the first getWritableDatabase of an install without the database file.
			for (String sql : CREATE_TABLES) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter open() {
		// On first use this goes through onCreate and builds all tables; it throws if the database
		// can't be opened for writing.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the database opened by open; db keeps its reference, so open must run again
		// before further use.
		DBHelper.close();
	}

	// ---------- reads ----------

	private Cursor getRow(String[] table, String id, String... columns) {
		// An empty columns list becomes null, which selects every column. The id is bound as an
		// argument, so quotes in it need no escaping. Example: getRow(PERSON, "p1") runs SELECT *
		// FROM Person WHERE Person = ? with "p1". The cursor holds no row if the id is unknown,
		// and several if it is duplicated.
		return db.query(table[0], columns.length == 0 ? null : columns, table[0] + " = ?", new String[]{id}, null, null, null);
	}

	public Cursor getAthleteIdFromAthleteNameOld(String sAthleteNameOld) {
		// The column comes back under the alias AthleteId, so callers must read it by that name.
		// Several athletes with the same old name give several rows.
		return db.rawQuery("SELECT Athlete AS AthleteId FROM Athlete WHERE AthleteNameOld = ?", new String[]{sAthleteNameOld});
	}

	public Cursor getChangedTimeStampForAthlete(String sAthlete) {
		// Returns just that one column of the athlete's row.
		return getRow(ATHLETE, sAthlete, "ChangedTimeStamp");
	}

	public Cursor getIfPersonExists(String sPerson) {
		// The cursor carries the whole row; callers can tell existence from its row count.
		return getRow(PERSON, sPerson);
	}

	public Cursor getIfEventExists(String sEvent) {
		return getRow(EVENT, sEvent);
	}

	public Cursor getIfActivityMeasurementExists(String sActivityMeasurement) {
		return getRow(MEASUREMENT, sActivityMeasurement);
	}

	public Cursor getIfActivityExists(String sActivity) {
		return getRow(ACTIVITY, sActivity);
	}

	public Cursor getIfActivityDefinitionExists(String sActivityDefinition) {
		return getRow(DEFINITION, sActivityDefinition);
	}

	public Cursor getAllAthletes() {
		// Every row and column, in no defined order.
		return db.query("Athlete", null, null, null, null, null, null);
	}

	public Cursor getAllEvents() {
		return db.query("Event", null, null, null, null, null, null);
	}

	public Cursor getAllActivityMeasurements() {
		return db.query("ActivityMeasurement", null, null, null, null, null, null);
	}

	// ---------- writes ----------

	private static ContentValues values(String[] columns, Object... values) {
		// Reads one value per column by position, so values needs at least as many entries as
		// columns; extra ones are ignored. Example: values(PERSON, "p1", 3, null, ...) gives
		// Person "p1", Company 3 as an integer and FirstName NULL.
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			if (values[i] == null) {
				cv.putNull(columns[i]);
			} else if (values[i] instanceof Integer) {
				cv.put(columns[i], (Integer) values[i]);
			} else if (values[i] instanceof Float) {
				cv.put(columns[i], (Float) values[i]);
			} else {
				// Strings land here, and so would any other type, such as Long or Double, which
				// would be stored as its toString text.
				cv.put(columns[i], values[i].toString());
			}
		}
		return cv;
	}

	private long insert(String[] table, Object... row) {
		// SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
		return db.insert(table[0], null, values(table, row));
	}

	private int update(String[] table, Object... row) {
		// Matches on the first value, so row[0] must not be null; the id column is written back
		// with that same value. Returns 0 when no row has that id.
		return db.update(table[0], values(table, row), table[0] + " = ?", new String[]{row[0].toString()});
	}

	private static String newId() {
		// The 32 hex digits of a random UUID, without its four dashes.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public long saveUserDataFromSync(Integer iUser, String sUserName, String sPassword, String sPerson, Integer iUserType, Integer iEnabled, String sValidFrom, String sValidTo) {
		return insert(USER, iUser, sUserName, sPassword, sPerson, iUserType, iEnabled, sValidFrom, sValidTo);
	}

	public long saveCompanyDataFromSync(Integer iCompany, String sCompanyName, String sCompanyAddress, String sCompanyPhone, String sCompanyEmail, String sCompanyLogo, Integer iLimitAthletes, Integer iLimitPersons, Integer iLimitGroups) {
		return insert(COMPANY, iCompany, sCompanyName, sCompanyAddress, sCompanyPhone, sCompanyEmail, sCompanyLogo, iLimitAthletes, iLimitPersons, iLimitGroups);
	}

	public long savePersonDataFromSync(String sPerson, Integer iCompany, String sFirstName, String sLastName, String sPosition, Integer iCreationLocation) {
		return insert(PERSON, sPerson, iCompany, sFirstName, sLastName, sPosition, iCreationLocation);
	}

	public int updatePersonDataFromSync(String sPerson, Integer iCompany, String sFirstName, String sLastName, String sPosition, Integer iCreationLocation) {
		return update(PERSON, sPerson, iCompany, sFirstName, sLastName, sPosition, iCreationLocation);
	}

	public long saveAthleteFromSync(String sAthlete, String sFirstName, String sLastName, String sDateOfBirth, String sCreationLocation, String sVisibleToAll, String sTimeStamp, String sCreatedBy, String sAthleteNameOld) {
		return insert(ATHLETE_NEW, sAthlete, sFirstName, sLastName, sDateOfBirth, sCreationLocation, sVisibleToAll, sTimeStamp, sCreatedBy, sAthleteNameOld);
	}

	public int updateAthleteFromSync(String sAthlete, String sFirstName, String sLastName, String sDateOfBirth, String sCreationLocation, String sVisibleToAll, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy, String sAthleteNameOld) {
		return update(ATHLETE, sAthlete, sFirstName, sLastName, sDateOfBirth, sCreationLocation, sVisibleToAll, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy, sAthleteNameOld);
	}

	/**
	 * Sets only a fresh id and the old name; every other column of the new athlete stays NULL.
	 */
	public long saveAthleteFromAndroidOld(String sAthleteNameOld) {
		ContentValues cv = new ContentValues();
		cv.put("Athlete", newId());
		cv.put("AthleteNameOld", sAthleteNameOld);
		return db.insert("Athlete", null, cv);
	}

	public long saveEventFromSync(String sEvent, String sEventName, String sEventDate, String sPlace, String sWeather, String sPerson, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy) {
		return insert(EVENT, sEvent, sEventName, sEventDate, sPlace, sWeather, sPerson, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
	}

	public int updateEventFromSync(String sEvent, String sEventName, String sEventDate, String sPlace, String sWeather, String sPerson, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy) {
		return update(EVENT, sEvent, sEventName, sEventDate, sPlace, sWeather, sPerson, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
	}

	public long saveActivityMeasurementFromSync(String sActivityMeasurement, String sEvent, String sMeasurementAttemptId, String sMeasurementAttemptTimeStamp, String sActivityDefinition, String sPerson, String sAthlete, float fContent, Integer iEnabled, String sGateCode, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy) {
		// fContent is boxed to Float, so values stores Content as a real number.
		return insert(MEASUREMENT, sActivityMeasurement, sEvent, sMeasurementAttemptId, sMeasurementAttemptTimeStamp, sActivityDefinition, sPerson, sAthlete, fContent, iEnabled, sGateCode, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
	}

	public int updateActivityMeasurementFromSync(String sActivityMeasurement, String sEvent, String sMeasurementAttemptId, String sMeasurementAttemptTimeStamp, String sActivityDefinition, String sPerson, String sAthlete, float fContent, Integer iEnabled, String sGateCode, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy) {
		return update(MEASUREMENT, sActivityMeasurement, sEvent, sMeasurementAttemptId, sMeasurementAttemptTimeStamp, sActivityDefinition, sPerson, sAthlete, fContent, iEnabled, sGateCode, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
	}

	/**
	 * One measurement taken on the phone; it gets a new id, and its attempt time stamp and person
	 * also stand as the row's TimeStamp and CreatedBy.
	 */
	public long saveActivityMeasurementFromAndroid(String sEvent, String sMeasurementAttemptId, String sMeasurementAttemptTimeStamp, String sActivityDefinition, String sPerson, String sAthlete, int iContent, String sGateCode, String sEnabled) {
		// The twelve values follow MEASUREMENT_ANDROID by position, so moving a column in that
		// list without moving the matching argument shifts every later value. iContent goes in as
		// an integer, while sEnabled, a String, is stored as text.
		return insert(MEASUREMENT_ANDROID, newId(), sEvent, sMeasurementAttemptId, sMeasurementAttemptTimeStamp, sActivityDefinition, sPerson, sAthlete, iContent, sGateCode, sEnabled, sMeasurementAttemptTimeStamp, sPerson);
	}

	/**
	 * Saves the runner's time, in whole seconds, for the athlete of that old name, creating the
	 * athlete if needed.
	 */
	public void saveActivityMeasurementFromAndroidNew(TimesListOption athlete, String sEvent) {
		// The time is turned into seconds and passed on as text. Example: "1:05" becomes 65 and is
		// passed as "65". A time that is not colon-separated numbers makes stringTimeToInteger
		// throw NumberFormatException before anything is saved.
		new DBCode().saveAthleteAndMeasurementOld(context, athlete.getName(), Integer.toString(MainActivity.stringTimeToInteger(athlete.getTime())), sEvent);
	}

	/**
	 * Saves one measurement for each "/"-separated time of the runner; empty pieces hold no time.
	 */
	public void saveActivityMultiMeasurementFromAndroidNew(TimesListOption athlete, String sEvent) {
		// split drops trailing empty pieces, and the trim check skips blank ones in between.
		// Example: "1:05/ /2:10" splits into "1:05", " " and "2:10"; the blank one is skipped, so
		// two measurements are saved.
		for (String time : athlete.getTime().split("/")) {
			if (time.trim().length() > 0) {
				// The piece goes in untrimmed, because stringTimeToInteger trims it. The id 0 is
				// not read on this path.
				saveActivityMeasurementFromAndroidNew(new TimesListOption(0L, athlete.getName(), time), sEvent);
			}
		}
	}

	public long saveActivityFromSync(String sActivity, String sActivityName, String sActivityDescription, Integer iEnabled, Integer iMaxGateCount, Integer iMinGateCount, Integer iRepetitionCount, Integer iVisibleToAll, String sPerson, String sTimeStamp) {
		return insert(ACTIVITY, sActivity, sActivityName, sActivityDescription, iEnabled, iMaxGateCount, iMinGateCount, iRepetitionCount, iVisibleToAll, sPerson, sTimeStamp);
	}

	public int updateActivityFromSync(String sActivity, String sActivityName, String sActivityDescription, Integer iEnabled, Integer iMaxGateCount, Integer iMinGateCount, Integer iRepetitionCount, Integer iVisibleToAll, String sPerson, String sTimeStamp) {
		return update(ACTIVITY, sActivity, sActivityName, sActivityDescription, iEnabled, iMaxGateCount, iMinGateCount, iRepetitionCount, iVisibleToAll, sPerson, sTimeStamp);
	}

	public long saveActivityDefinitionsFromSync(String sActivityDefinition, String sActivity, String sActivityDefinitionName, String sUnit, Integer iPrecision, Integer iEnabled, Integer iSortOrder) {
		return insert(DEFINITION, sActivityDefinition, sActivity, sActivityDefinitionName, sUnit, iPrecision, iEnabled, iSortOrder);
	}

	public int updateActivityDefinitionsFromSync(String sActivityDefinition, String sActivity, String sActivityDefinitionName, String sUnit, Integer iPrecision, Integer iEnabled, Integer iSortOrder) {
		return update(DEFINITION, sActivityDefinition, sActivity, sActivityDefinitionName, sUnit, iPrecision, iEnabled, iSortOrder);
	}
}
