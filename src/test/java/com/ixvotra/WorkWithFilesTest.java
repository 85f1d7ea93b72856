/*
 * Checks the static file helpers of workWithFiles on semicolon-separated project files. Each file
 * has a SESSIONS header row, then one row per runner with an optional &1/&0 presence column and a
 * time per session. Tests write a file, call one helper, then compare the whole file text, so
 * every separator and newline is checked. Some helpers also write athletes and measurements to the
 * database or fill MainActivity's static runner lists, which the tests read back.
 */
package com.ixvotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WorkWithFilesTest {
	private final Context c = RuntimeEnvironment.getApplication();

	static String write(String name, String text) throws Exception {
		// Overwrites any earlier file of the same name in the app's files directory and returns
		// its full path.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private static TimesListOption runner(String name, String time) {
		// The helpers here use only the name and time; the first value is fixed at 0.
		return new TimesListOption(0L, name, time);
	}

	@Test
	public void editsAProjectsNamesAndTimes() throws Exception {
		String prj = write("1prj.txt", "SESSIONS;t1;t2\nAna;00:01:00;00:01:10\nBor;00:02:00;00:02:10\n");
		workWithFiles.addNameToFile(c, prj, "Cene", 0, false);
		// Bor's time lands in the last column, t2, and t1 stays untouched; Cene was added with
		// 00:00:00 in both columns.
		workWithFiles.changeTimeForName(c, runner("Bor", "00:01:55"), prj, 0, false, "");
		assertEquals("SESSIONS;t1;t2\nAna;00:01:00;00:01:10\nBor;00:02:00;00:01:55\nCene;00:00:00;00:00:00\n", read(prj));
		// With the flag true, the time is converted to seconds: 1:05 gives 1*60+5 = 65.
		workWithFiles.changeTimeForName(c, runner("Ana", "1:05"), prj, 0, true, "");
		assertEquals("SESSIONS;t1;t2\nAna;00:01:00;65\nBor;00:02:00;00:01:55\nCene;00:00:00;00:00:00\n", read(prj));
		// Reset clears only the last column, to 00:00:00, or to 0 with the flag true.
		workWithFiles.resetTimesForAllNames(c, prj, 0, false);
		assertEquals("SESSIONS;t1;t2\nAna;00:01:00;00:00:00\nBor;00:02:00;00:00:00\nCene;00:00:00;00:00:00\n", read(prj));
		workWithFiles.resetTimesForAllNames(c, prj, 0, true);
		assertEquals("SESSIONS;t1;t2\nAna;00:01:00;0\nBor;00:02:00;0\nCene;00:00:00;0\n", read(prj));
	}

	@Test
	public void aTimeGoesOnlyToTheRowOfItsOwnName() throws Exception {
		String prj = write("prj.txt", "SESSIONS;t1\nAnabel;00:01:00\nAna;00:02:00\n");
		// Names match whole, so Anabel is not taken for Ana.
		workWithFiles.changeTimeForName(c, runner("Ana", "00:01:55"), prj, 0, false, "");
		assertEquals("SESSIONS;t1\nAnabel;00:01:00\nAna;00:01:55\n", read(prj));
		// With the flag false, the multi-time is written as given.
		workWithFiles.changeMultiTimeForName(c, runner("Ana", "1:00/2:00"), "1:00/2:00", prj, 0, false, 2);
		assertEquals("SESSIONS;t1\nAnabel;00:01:00\nAna;1:00/2:00\n", read(prj));
	}

	@Test
	public void readsSessionsAndASessionsTimesIntoTheRunnersList() throws Exception {
		// The empty second header field is the presence column, so sessions start at t1.
		String prj = write("prj.txt", "SESSIONS;;t1;t2\nAna;&1;00:01:00;00:01:10\nBor;&0;00:02:00;00:02:10\n");
		String[] sessions = workWithFiles.getSessionsFromFile(prj, 0);
		// The session array has a fixed size of 50, however many sessions the header holds.
		assertEquals(50, sessions.length);
		assertEquals(Arrays.asList("t1", "t2", "0"), Arrays.asList(sessions).subList(0, 3));
		// Session 1 selects the second time column, t2, giving Bor 00:02:10.
		workWithFiles.getSessionTimesFromFile(prj, 1, 0);
		assertEquals(2, MainActivity.globalRunnersList.size());
		assertEquals("Bor", MainActivity.globalRunnersList.get(1).getName());
		assertEquals("00:02:10", MainActivity.globalRunnersList.get(1).getTime());
		assertArrayEquals(new String[]{"Ana", "Bor"}, MainActivity.string_names);

		// The static lists are replaced, not appended to: a header-only file in mode 5 leaves both
		// empty.
		workWithFiles.getSessionTimesFromFile(write("multi.txt", "SESSIONS;A;B\n"), 0, 5);
		assertEquals(0, MainActivity.globalRunnersList.size());
		assertEquals(0, MainActivity.string_names.length);
	}

	@Test
	public void makesTeamListsFromAProjectFileAndFromOneName() throws Exception {
		String prj = write("prj.txt", "SESSIONS;;t1\nAna?;&1;00:01:00\nBor;&0;00:02:00\nCene;&x;00:03:00\nDan;00:04:00\n");
		String team = new File(c.getFilesDir(), "team.txt").getPath();
		// false copies every name; true drops Bor, whose flag is &0, while &x and a missing flag
		// count as present.
		assertTrue(workWithFiles.copyTeamNames(c, prj, team, false));
		// Each team row keeps only the name, and Ana's trailing ? is dropped.
		assertEquals("SESSIONS\nAna\nBor\nCene\nDan\n", read(team));
		assertTrue(workWithFiles.copyTeamNames(c, prj, team, true));
		assertEquals("SESSIONS\nAna\nCene\nDan\n", read(team));
		// A single name replaces the file's content and ends without a newline.
		assertTrue(workWithFiles.copyTeamName(c, "Eva", team));
		assertEquals("SESSIONS\nEva", read(team));
		// A missing source gives false.
		assertFalse(workWithFiles.copyTeamNames(c, prj + ".missing", team, false));
	}

	@Test
	public void copiesRenamesAndDeletesFiles() throws Exception {
		String prj = write("3prj.txt", "SESSIONS;t1\nAna;00:01:00\n");
		String copy = new File(c.getFilesDir(), "copy.txt").getPath();
		assertTrue(workWithFiles.copyTextFile(c, prj, copy));
		assertEquals(read(prj), read(copy));
		// copy and copyFile give the same bytes as copyTextFile.
		workWithFiles.copy(prj, copy + "2");
		workWithFiles.copyFile(prj, copy + "3");
		assertEquals(read(prj), read(copy + "2"));
		assertEquals(read(prj), read(copy + "3"));
		// Renaming 3prj.txt gives 2prj.txt in the same directory and moves the file.
		String renamed = workWithFiles.renameFile(prj);
		assertEquals(new File(c.getFilesDir(), "2prj.txt").getPath(), renamed);
		assertTrue(new File(renamed).exists() && !new File(prj).exists());
		assertTrue(workWithFiles.deleteFile(renamed));
		assertFalse(new File(renamed).exists());
		// Once the source is deleted, copying returns false.
		assertFalse(workWithFiles.copyTextFile(c, prj, copy));
		assertTrue(new File(workWithFiles.getTopDir(false)).isDirectory());
	}

	@Test
	public void savesTheAthletesAndTheirMeasurementsToTheDatabase() throws Exception {
		String prj = write("prj.txt", "SESSIONS;t1\nAna;00:01:00\n");
		// Adding a name also creates its Athlete row.
		workWithFiles.addNameToFile(c, prj, "Bor", 0, false);
		assertEquals("1\n", DBCodeTest.rows(c, "SELECT COUNT(*) FROM Athlete WHERE AthleteNameOld = 'Bor'"));
		workWithFiles.changeTimeForName(c, runner("Bor", "00:01:05"), prj, 0, false, "");
		// The single time 00:01:05 gives 65, and the two-piece multi-time gives 60 and 150 as
		// separate measurements, all linked to the one athlete.
		workWithFiles.changeMultiTimeForName(c, runner("Bor", "1:00/2:30"), "1:00/2:30", prj, 0, true, 2);
		assertEquals("Bor|65|p4bdh42sfx|8601e8d570d3b6a804086fd25e84c5af|aaa\nBor|60|p4bdh42sfx|8601e8d570d3b6a804086fd25e84c5af|aaa\nBor|150|p4bdh42sfx|8601e8d570d3b6a804086fd25e84c5af|aaa\n",
				DBCodeTest.rows(c, "SELECT a.AthleteNameOld, m.Content, m.Event, m.ActivityDefinition, m.Person FROM ActivityMeasurement m JOIN Athlete a ON a.Athlete = m.Athlete ORDER BY m.rowid"));
		// Saving times reuses Bor's athlete row instead of adding one.
		assertEquals("1\n", DBCodeTest.rows(c, "SELECT COUNT(*) FROM Athlete WHERE AthleteNameOld = 'Bor'"));
	}

	@Test
	public void presenceFlagsAreAddedAndChanged() throws Exception {
		String prj = write("prj.txt", "SESSIONS;t1\nAna;00:01:00\nBor;00:02:00\n");
		// A file without a presence column gains one: an empty header field, plus &1 or &0 per row
		// in array order.
		workWithFiles.changeInclusionsInFile(c, prj, new int[]{1, 0}, 0, false);
		assertEquals("SESSIONS;;t1\nAna;&1;00:01:00\nBor;&0;00:02:00\n", read(prj));
		// When the column already exists, it is rewritten in place.
		workWithFiles.changeInclusionsInFile(c, prj, new int[]{0, 1}, 0, false);
		assertEquals("SESSIONS;;t1\nAna;&0;00:01:00\nBor;&1;00:02:00\n", read(prj));
		// A new name with the flag true gets &1 and a time of 0.
		workWithFiles.addNameToFile(c, prj, "Cene", 0, true);
		assertEquals("SESSIONS;;t1\nAna;&0;00:01:00\nBor;&1;00:02:00\nCene;&1;0\n", read(prj));
		String multi = write("multi.txt", "SESSIONS;A\nAna;&1;A10\n");
		// In mode 5, neither helper changes the file.
		workWithFiles.changeInclusionsInFile(c, multi, new int[]{0}, 5, false);
		assertEquals("SESSIONS;A\nAna;&1;A10\n", read(multi));
		workWithFiles.addNameToFile(c, multi, "Bor", 5, false);
		assertEquals("SESSIONS;A\nAna;&1;A10\n", read(multi));
		// a trailing ";" closes no column
		String empty = write("empty.txt", "SESSIONS;;\n");
		// The name gets only the presence flag, no time.
		workWithFiles.addNameToFile(c, empty, "Ana", 0, false);
		assertEquals("SESSIONS;;\nAna;&1\n", read(empty));
	}

	@Test
	public void multiDeviceResultGoesIntoTheFirstRowWithAFreeSlot() throws Exception {
		String multi = write("multi.txt", "SESSIONS;A;B\nAna;A10;B12\nBor;A11\nCene\n");
		// Mode 5 writes B00:00:13 into Bor's row, the first row without a B result.
		workWithFiles.changeTimeForName(c, runner("x", "00:00:13"), multi, 5, false, "B");
		assertEquals("SESSIONS;A;B\nAna;A10;B12\nBor;A11;B00:00:13\nCene\n", read(multi));
		// Mode 6 with seconds gives A14, and Cene's row is padded with blank fields before it.
		workWithFiles.changeTimeForName(c, runner("x", "00:00:14"), multi, 6, true, "A");
		assertEquals("SESSIONS;A;B\nAna;A10;B12\nBor;A11;B00:00:13\nCene ; ;A14\n", read(multi));
		// Mode 7 appends a new row with a blank name instead of filling Cene's row.
		workWithFiles.changeTimeForName(c, runner("x", "00:00:15"), multi, 7, false, "B");
		assertEquals("SESSIONS;A;B\nAna;A10;B12\nBor;A11;B00:00:13\nCene ; ;A14\n ; ;B00:00:15\n", read(multi));
		// Even with trailing separators, Ana's row counts as full, so a new row is appended.
		multi = write("multi.txt", "SESSIONS;A;B;\nAna;A10;B12;\n");
		workWithFiles.changeTimeForName(c, runner("x", "00:00:13"), multi, 5, false, "B");
		assertEquals("SESSIONS;A;B;\nAna;A10;B12;\n ; ;B00:00:13\n", read(multi));
	}

	@Test
	public void multiTimesAreCheckedCountedAndConvertedPieceByPiece() throws Exception {
		String prj = write("prj.txt", "SESSIONS;t1\nAna;0\nBor;0\n");
		// Three pieces are expected but two are given, so nothing is written.
		workWithFiles.changeMultiTimeForName(c, runner("Ana", "1:00/2:00"), "1:00/2:00", prj, 0, true, 3);
		assertEquals("SESSIONS;t1\nAna;0\nBor;0\n", read(prj));
		// The empty piece counts toward the three and stays empty in the file; only the two real
		// times become measurements.
		workWithFiles.changeMultiTimeForName(c, runner("Ana", "1:00//2:00"), "1:00//2:00", prj, 0, true, 3);
		assertEquals("SESSIONS;t1\nAna;60//120\nBor;0\n", read(prj));
		assertEquals("2\n", DBCodeTest.rows(c, "SELECT COUNT(*) FROM ActivityMeasurement"));
		// A leading empty piece survives as the leading /.
		workWithFiles.changeMultiTimeForName(c, runner("Ana", "/1:00/2:00"), "/1:00/2:00", prj, 0, true, 3);
		assertEquals("SESSIONS;t1\nAna;/60/120\nBor;0\n", read(prj));
		// With the flag false, the spaces around / are dropped.
		workWithFiles.changeMultiTimeForName(c, runner("Bor", "1:00 / 2:00"), "1:00 / 2:00", prj, 0, false, 2);
		assertEquals("SESSIONS;t1\nAna;/60/120\nBor;1:00/2:00\n", read(prj));
	}
}
