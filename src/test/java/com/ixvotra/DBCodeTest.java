/*
 * Checks DBCode against the app's SQLite file. The sync writers store rows or overwrite them by
 * id, athletes follow a change-time rule, and the two export methods build XML from what is
 * stored. Each test writes through DBCode and reads back with rows(), a separate read-only
 * connection, so assertions see only what reached the file. The exact row texts and counts assume
 * every test starts with empty tables.
 */
package com.ixvotra;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBCodeTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private final DBCode db = new DBCode();

	/** Every row of a query, its values joined by "|", one line a row. */
	static String rows(Context c, String sql, String... args) {
		// Opening read-only needs the file to exist already, so call this only after DBCode has
		// written to it.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(c.getDatabasePath("ixvotra.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = d.rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// getString turns SQL NULL into Java null, which the builder appends as the text
				// null; a REAL such as 11.5 comes back as 11.5.
				sb.append(i == 0 ? "" : "|").append(cursor.getString(i));
			}
			sb.append("\n");
		}
		cursor.close();
		d.close();
		return sb.toString();
	}

	@Test
	public void syncSavesEveryTableAndOverwritesKnownIds() {
		// Each table gets one row and then, for most tables, a second save with the same id; the
		// expected rows show the later values replacing every column.
		db.saveUserDataFromSync(c, 7, "ana", "pw", "p1", 1, 1, "2024-01-01", "2025-01-01");
		db.saveCompanyDataFromSync(c, 3, "Club", "Street 1", "123", "club@mail.si", "logo.png", 10, 5, 2);
		db.savePersonDataFromSync(c, "p1", 3, "Ana", "Novak", "coach", 1);
		db.savePersonDataFromSync(c, "p1", 3, "Ana", "Kovac", "head coach", 1);
		db.saveEventFromSync(c, "e1", "Meet", "2024-05-01", "Ljubljana", "sun", "p1", "ts1", "p1", null, null);
		db.saveEventFromSync(c, "e1", "Cup", "2024-05-02", null, null, "p1", "ts1", "p1", "ts2", "p2");
		db.saveActivityMeasurementFromSync(c, "m1", "e1", "a1", "t1", "d1", "p1", "ath1", 12.5f, 1, "G1", "ts1", "p1", null, null);
		db.saveActivityMeasurementFromSync(c, "m1", "e1", "a1", "t1", "d1", "p1", "ath1", 11.5f, 0, "G2", "ts1", "p1", "ts2", "p2");
		db.SaveActivitiesFromSync(c, "act1", "Sprint", "30 m", 1, 2, 2, 3, 1, "p1", "ts1");
		db.SaveActivitiesFromSync(c, "act1", "Sprint 40", "40 m", 1, 4, 2, 1, 0, "p1", "ts2");
		db.SaveActivityDefinitionsFromSync(c, "d1", "act1", "Time", "s", 2, 1, 1);
		db.SaveActivityDefinitionsFromSync(c, "d1", "act1", "Split", "ms", 0, 1, 2);

		assertEquals("7|ana|pw|p1|1|1|2024-01-01|2025-01-01\n", rows(c, "SELECT * FROM User"));
		assertEquals("3|Club|Street 1|123|club@mail.si|logo.png|10|5|2\n", rows(c, "SELECT * FROM Company"));
		assertEquals("p1|3|Ana|Kovac|head coach|1\n", rows(c, "SELECT * FROM Person"));
		// The second Event save passed null location and weather, and those nulls replace the
		// earlier values instead of keeping them.
		assertEquals("e1|Cup|2024-05-02|null|null|p1|ts1|p1|ts2|p2\n", rows(c, "SELECT * FROM Event"));
		assertEquals("m1|e1|a1|t1|d1|p1|ath1|11.5|0|G2|ts1|p1|ts2|p2\n", rows(c, "SELECT * FROM ActivityMeasurement"));
		assertEquals("act1|Sprint 40|40 m|1|4|2|1|0|p1|ts2\n", rows(c, "SELECT * FROM Activity"));
		assertEquals("d1|act1|Split|ms|0|1|2\n", rows(c, "SELECT * FROM ActivityDefinition"));
	}

	private void syncAthlete(String lastName, String changed) {
		// Only the last name and the change time vary, so the stored LastName shows which save
		// won.
		db.saveAthletesFromSync(c, "a1", "Jan", lastName, null, null, null, "ts", changed, "p1", "p2", null);
	}

	private String lastName() {
		return rows(c, "SELECT LastName FROM Athlete WHERE Athlete = ?", "a1");
	}

	@Test
	public void athleteIsOverwrittenOnlyByAStrictlyNewerChangeTime() {
		// The first save inserts the row.
		syncAthlete("New", "2024-01-01 10:00:00");
		assertEquals("New\n", lastName());
		// Neither a null change time nor a date without its clock part replaces the stored row.
		syncAthlete("NoWebTime", null);
		syncAthlete("BadLength", "2024-01-01");
		assertEquals("New\n", lastName());
		syncAthlete("Changed", "2024-03-01 10:00:00");
		assertEquals("Changed\n", lastName());
		// Equal and older times lose; one second later, 10:00:01 against 10:00:00, wins.
		syncAthlete("Same", "2024-03-01 10:00:00");
		syncAthlete("Older", "2024-02-01 10:00:00");
		assertEquals("Changed\n", lastName());
		syncAthlete("Newer", "2024-03-01 10:00:01");
		assertEquals("Newer\n", lastName());
		// Every save uses id a1, so overwrites never add rows.
		assertEquals("1\n", rows(c, "SELECT COUNT(*) FROM Athlete"));
	}

	@Test
	public void athletesGoOutAsPersonsWithTheirOptionalElements() {
		// With no athletes, the export is the empty string, not an empty Persons element.
		assertEquals("", db.getAthletesToSync(c));
		db.saveAthletesFromSync(c, "a1", "Jan", "Novak & <Sons>", null, null, null, "ts1", null, "p1", null, null);
		db.saveAthletesFromSync(c, "a2", "Eva", "Horvat", "2001-02-03", "1", "0", "ts2", null, "p1", null, "Eva H");
		// a2 was stored without a change time, so this save with one replaces it and supplies the
		// ChangedTimeStamp and ChangedBy seen below.
		db.saveAthletesFromSync(c, "a2", "Eva", "Horvat", "2001-02-03", "1", "0", "ts2", "2024-01-01 00:00:00", "p1", "p3", "Eva H");
		// Null fields are left out instead of written empty, and &, < and > in text are escaped.
		assertEquals("<Persons>"
				+ "<Person><UID>a1</UID><FirstName>Jan</FirstName><LastName>Novak &amp; &lt;Sons&gt;</LastName><TimeStamp>ts1</TimeStamp><CreatedBy>p1</CreatedBy></Person>"
				+ "<Person><UID>a2</UID><FirstName>Eva</FirstName><LastName>Horvat</LastName><DateOfBirth>2001-02-03</DateOfBirth>"
				+ "<TimeStamp>ts2</TimeStamp><CreatedBy>p1</CreatedBy><CreationLocation>1</CreationLocation><VisibleToAll>0</VisibleToAll>"
				+ "<ChangedTimeStamp>2024-01-01 00:00:00</ChangedTimeStamp><ChangedBy>p3</ChangedBy><AthleteNameOld>Eva H</AthleteNameOld></Person>"
				+ "</Persons>", db.getAthletesToSync(c));
	}

	@Test
	public void eventsAndMeasurementsGoOutWrappedOnlyWhenMeasurementsExist() {
		// As with athletes, an empty table gives the empty string.
		assertEquals("", db.getEventsAndMeasurementsToSync(c));
		db.saveEventFromSync(c, "e1", "Meet & <Greet>", null, null, null, "p1", "ts1", "p1", null, null);
		String events = "<Events><Event><EventId>e1</EventId><EventName>Meet &amp; &lt;Greet&gt;</EventName><Person>p1</Person>"
				+ "<TimeStamp>ts1</TimeStamp><CreatedBy>p1</CreatedBy></Event></Events>";
		// Events alone go out as a bare Events element.
		assertEquals(events, db.getEventsAndMeasurementsToSync(c));

		db.saveActivityMeasurementFromSync(c, "m1", "e1", "a1", "t1", "d1", "p1", "ath1", 7f, 1, "G1", "ts1", "p1", "ts2", "p2");
		// Once a measurement exists, events and measurements go out together inside ContentDatas,
		// events first; the float 7 is written without a fraction.
		assertEquals("<ContentDatas>" + events + "<ActivityMeasurements><ActivityMeasurement>"
				+ "<ActivityMeasurementId>m1</ActivityMeasurementId><EventId>e1</EventId><MeasurementAttemptId>a1</MeasurementAttemptId>"
				+ "<MeasurementAttemptTimeStamp>t1</MeasurementAttemptTimeStamp><ActivityDefinition>d1</ActivityDefinition>"
				+ "<Person>p1</Person><Athlete>ath1</Athlete><Content>7</Content><Enabled>1</Enabled><GateCode>G1</GateCode>"
				+ "<TimeStamp>ts1</TimeStamp><CreatedBy>p1</CreatedBy><ChangedTimeStamp>ts2</ChangedTimeStamp><ChangedBy>p2</ChangedBy>"
				+ "</ActivityMeasurement></ActivityMeasurements></ContentDatas>", db.getEventsAndMeasurementsToSync(c));
	}
}
