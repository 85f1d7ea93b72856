/*
 * Runs MainActivity and activation under Robolectric: a refused login keeps the form up and writes
 * no activation file. The debug log, the login format check, key generation and the last-login
 * check are also tested directly. dateForm sets the default locale before each test because the
 * date strings compared below, and those written into the files, follow the default date format.
 * Files are written and read through WorkWithFilesTest helpers.
 */
package com.ixvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	/**
	 * Robolectric's application context, passed wherever activation needs a Context, including for
	 * its toasts.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void dateForm() {
		// activation reads the dates as "dd.MM.yyyy HH:mm:ss"
		Locale.setDefault(Locale.forLanguageTag("gsw-CH"));
	}

	/**
	 * Fills both fields and clicks the button, so the same listener runs as for a user.
	 */
	private static void submit(Activity a, String login, String key) {
		((EditText) a.findViewById(R.id.loginEdit)).setText(login);
		((EditText) a.findViewById(R.id.keyEdit)).setText(key);
		a.findViewById(R.id.activateButton).performClick();
	}

	@Test
	public void startShowsTheActivationFormAndKeepsItForAMadeUpKey() {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.activateButton));
		// "ana" has no @ sign, so the e-mail check fails before any key check.
		submit(a, "ana", "2444-3696-7851-5558-10");
		assertEquals("Login must be an e-mail address!", ShadowToast.getTextOfLatestToast());
		submit(a, "ana@club.si", "2444-3696-7851-5558-10");
		// A well-formed e-mail with a made-up key fails in validateActivation, so no main-screen
		// view appears and no activation file is written.
		assertEquals("Login data incorrect!", ShadowToast.getTextOfLatestToast());
		assertNull(a.findViewById(R.id.licenceText));
		assertFalse(new File(MainActivity.activationFile()).exists());

		// A fresh start finds no stored activation and shows the form again.
		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(again.findViewById(R.id.activateButton));
	}

	@Test
	public void debugLogIsWrittenToTheDailyFileAfterTheStart() throws Exception {
		// setup runs onCreate, which creates the error_logs folder that D.appendlog writes into.
		Robolectric.buildActivity(MainActivity.class).setup();
		D.appendlog("gate lost after the start;retrying", "BT");
		File[] logs = new File(workWithFiles.getTopDir(false), "system/error_logs").listFiles();
		assertEquals(1, logs.length);
		String text = WorkWithFilesTest.read(logs[0].getPath());
		// The ';' splits the text into two lines, each tagged with the BT category and a time of
		// day; exactly one daily file is expected in the folder.
		assertTrue(text, text.matches("gate lost after the start --> BT\\(\\d\\d:\\d\\d:\\d\\d\\)\nretrying --> BT\\(\\d\\d:\\d\\d:\\d\\d\\)\n"));
	}

	@Test
	public void userLoginMustBeAnEmailAddress() {
		assertTrue(activation.validateUserLogin("ana@club.si"));
		// Refused cases: no @ sign, nothing before it, nothing between it and the dot, and a
		// one-letter ending.
		assertFalse(activation.validateUserLogin("ana.club.si"));
		assertFalse(activation.validateUserLogin("@club.si"));
		assertFalse(activation.validateUserLogin("ana@.si"));
		assertFalse(activation.validateUserLogin("ana@club.s"));
	}

	@Test
	public void keysOfAnotherLoginOrOfAnotherFormAreRefused() {
		String key = activation.generateActivation("bor@club.si", 1, 0, 2, 0);
		// A key made for another login returns "x" with the login toast, while a text that is not
		// a key at all returns "x" with the key toast.
		assertEquals("x", activation.validateActivation(c, "ana@club.si", key, false));
		assertEquals("Login data incorrect!", ShadowToast.getTextOfLatestToast());
		assertEquals("x", activation.validateActivation(c, "ana@club.si", "not a key", false));
		assertEquals("Wrong activation key!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void generatedKeyCarriesTimeDateLoginValidityAndType() {
		String now = DateFormat.getDateTimeInstance().format(new Date());
		String key = activation.generateActivation("ana@club.si", 1, 0, 2, 0);
		// Four groups of four digits, then "-20".
		assertTrue(key, key.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}-20"));
		// In the dd.MM.yyyy HH:mm:ss form, characters 14–15 of now are the minutes and 8–9 the
		// year's last two digits. The key holds the minutes at 2–3 and three times those year
		// digits at 10–11.
		assertEquals(now.substring(14, 16), key.substring(2, 4));
		assertEquals(3 * Integer.parseInt(now.substring(8, 10)), Integer.parseInt(key.substring(10, 12)));
		// "ana@club.si" adds up to 1056: its last two digits, '5' and '6', go in as char codes 53 and 54
		assertEquals("54", key.substring(12, 14));
		assertEquals("53", key.substring(15, 17));
		assertEquals("49", key.substring(17, 19));
	}

	@Test
	public void lastLoginRefusesAClockSetBackAndIsRewrittenOtherwise() throws Exception {
		String file = WorkWithFilesTest.write("act.txt", "ana@club.si\nkey\n01.01.2099 10:00:00\n");
		// A last login in the future means the clock was set back, so the check fails and the file
		// is left as it was.
		assertFalse(activation.checkLastLogin(c, file, false, ""));
		assertEquals("ana@club.si\nkey\n01.01.2099 10:00:00\n", WorkWithFilesTest.read(file));

		WorkWithFilesTest.write("act.txt", "ana@club.si\nkey\n01.01.2001 10:00:00\n");
		// A past last login passes and the third line is rewritten with the current date while the
		// key line stays. Only the date part is compared, since seconds may tick between the two
		// calls.
		assertTrue(activation.checkLastLogin(c, file, false, ""));
		String[] lines = WorkWithFilesTest.read(file).split("\n");
		assertEquals("key", lines[1]);
		assertEquals(DateFormat.getDateTimeInstance().format(new Date()).substring(0, 10), lines[2].substring(0, 10));
	}
}
