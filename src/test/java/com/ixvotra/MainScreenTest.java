/*
 * Drives MainActivity's main screen and its parts under Robolectric: the beep-test timer thread,
 * Bluetooth gate discovery and packet handling, the runners list fed from a project file, and the
 * check-box list adapter. Background threads post to handlers on the main looper. The tests
 * therefore use runUntil, which alternates between advancing the looper's clock and sleeping so
 * that those threads get to run. runUntil and recorder are static so other test classes can reuse
 * them.
 */
package com.ixvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context c = RuntimeEnvironment.getApplication();

	/** Lets the app's threads run, with the clock moved on by step each round, until done. */
	static void runUntil(BooleanSupplier done, long stepMs) throws InterruptedException {
		// At most 300 rounds, so a condition that never holds ends after 300 steps instead of
		// hanging; callers then fail on their own assertions.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
			// The real sleep gives threads that the looper does not drive time to run between
			// rounds.
			Thread.sleep(10);
		}
		// A final idle runs anything posted in the last round without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen, reached behind the activation gate. */
	private ActivityController<MainActivity> mainScreen(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Fixed account values stand in for what activation would supply, so the test lands
		// directly on the main screen.
		controller.get().showMainScreen("ana@club.si", 2, "12.1. 2027");
		return controller;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The adapter gives a row's text and checkbox the row's position as their id. */
	private static <T extends View> T child(View row, Class<T> type) {
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			// Compares exact classes, so a CheckBox, itself a TextView subclass, is never returned
			// when TextView is asked for; null means no child matched.
			if (((ViewGroup) row).getChildAt(i).getClass() == type) {
				return type.cast(((ViewGroup) row).getChildAt(i));
			}
		}
		return null;
	}

	// instrumented, the app's clock is Robolectric's, which moves only when the test moves it
	@Test
	@Config(instrumentedPackages = {"com.ixvotra.MainActivity", "com.ixvotra.beepThread"})
	public void beepTestTicksCountsShuttlesAndLevelsAndStops() throws Exception {
		MainActivity a = mainScreen(new Intent()).get();
		// The licence line joins the email and expiry passed to showMainScreen around the screen's
		// title.
		assertEquals("ana@club.si - Beep test - 12.1. 2027", text(a.getWindow().getDecorView(), R.id.licenceText));
		View root = a.getWindow().getDecorView();
		root.findViewById(R.id.beepButton).performClick();
		// The HH:MM:SS text compares correctly as a string because every field is zero-padded.
		runUntil(() -> text(root, R.id.beepTime).compareTo("00:00:09") >= 0, 500);
		assertEquals("Level 1, shuttles 1", text(root, R.id.beepCounts));
		// By 00:00:09, one shuttle has been counted and exactly one tone played.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// Two-second steps reach 00:01:01, where the count has moved to level 2, shuttle 7.
		runUntil(() -> text(root, R.id.beepTime).compareTo("00:01:01") >= 0, 2000);
		assertEquals("Level 2, shuttles 7", text(root, R.id.beepCounts));

		// The second click stops the test and restores the button's label.
		root.findViewById(R.id.beepButton).performClick();
		assertEquals("Beep test", text(root, R.id.beepButton));
		// With the clock held still, the thread gets real time to see the stop; the 300 later
		// steps of 100 ms, 30 s in all, must leave the shown time unchanged.
		runUntil(() -> false, 0);
		String stoppedAt = text(root, R.id.beepTime);
		runUntil(() -> false, 100);
		assertEquals(stoppedAt, text(root, R.id.beepTime));
	}

	@Test
	public void gateIsFoundConnectedAndItsPacketsReachTheScreen() throws Exception {
		// Grants both Bluetooth runtime permissions and enables the shadow adapter before the
		// gates button starts scanning.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		ActivityController<MainActivity> controller = mainScreen(new Intent());
		View root = controller.get().getWindow().getDecorView();
		BluetoothAdapter adapter = ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		root.findViewById(R.id.gatesButton).performClick();

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("GATE-52a1b2c3");
		// The test delivers the scan result itself; the app answers by opening a GATT connection
		// and ending its scan, as the next checks show.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		runUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 10);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Random UUIDs are enough because the test fires characteristic changes itself.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic times = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(times);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(times);
		shadowOf(gatt).notifyConnection(device.getAddress());
		runUntil(() -> text(root, R.id.gateText).equals("Connected: GATE-52a1b2c3"), 10);

		// another gate's packet before this gate's first one is out of sync
		times.setValue(new byte[]{0x12, 0, 0, 1, 0, 8, (byte) 0xe8, 3, 0});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, times);
		runUntil(() -> false, 10);
		assertEquals("Connected: GATE-52a1b2c3", text(root, R.id.gateText));
		// Same layout with this gate's own id and time bytes 10 27 00, which read little-endian
		// give 0x2710 = 10000, the value shown.
		times.setValue(new byte[]{0x52, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, 0, 8, 0x10, 0x27, 0});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, times);
		runUntil(() -> text(root, R.id.gateText).equals("52a1b2c3: 10000"), 10);

		// Destroying the activity must close the GATT connection.
		controller.destroy();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void runnersListShowsTheProjectFileAndATickChecksOne() throws Exception {
		// The header names one session, and each runner row holds a name and a time.
		String prj = WorkWithFilesTest.write("prj.txt", "SESSIONS;t1\nAna;00:01:00\nBor;00:02:05\n");
		MainActivity a = mainScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(prj)))).get();
		ListView list = (ListView) a.findViewById(R.id.runnersList);
		assertEquals(2, list.getAdapter().getCount());
		// Builds row 1 straight from the adapter; its text joins name and time with two spaces.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bor  00:02:05", child(row, TextView.class).getText().toString());
		assertEquals(32, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
		// Tapping the text, not the box, ticks both the option object and the row's CheckBox.
		child(row, TextView.class).performClick();
		assertTrue(((ChBoxListOption) list.getAdapter().getItem(1)).isChecked());
		assertTrue(child(row, CheckBox.class).isChecked());

		// A second activity without project data shows an empty list, so nothing carries over from
		// the first.
		MainActivity empty = mainScreen(new Intent()).get();
		assertEquals(0, ((ListView) empty.findViewById(R.id.runnersList)).getAdapter().getCount());
	}

	/** Records the what of each message but the running time (13). */
	static Handler recorder(List<Integer> whats) {
		// Runs on the main looper, so messages arrive only while runUntil idles it.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 13) {
					whats.add(msg.what);
				}
			}
		};
	}

	@Test
	public void levelFileModeRestsChangesLevelsAndEndsAfterTheLastOne() throws Exception {
		List<Integer> whats = new ArrayList<>();
		// 720 km/h runs a 20 m lap in 100 ms
		List<bleepLevelData> levels = Arrays.asList(new bleepLevelData(720, 2, 0.05), new bleepLevelData(720, 1, 0));
		// Not instrumented, so the thread uses the real clock and the short levels finish quickly
		// in real time.
		beepThread beep = new beepThread(System.currentTimeMillis(), recorder(whats), 20, 1, true, false, levels);
		beep.start();
		runUntil(() -> !beep.isAlive(), 20);
		// Asserts the complete sequence of codes, so any added, missing or reordered message
		// fails.
		assertEquals(Arrays.asList(15, 16, 14, 15, 16, 12, 12), whats);
	}

	@Test
	@Config(instrumentedPackages = {"com.ixvotra.beepThread"})
	public void theFirstLevelsShuttleTimeIsForTheGivenDistance() throws Exception {
		List<Integer> whats = new ArrayList<>();
		// Start time on Robolectric's uptime, which only runUntil's 100 ms steps advance.
		long start = SystemClock.uptimeMillis();
		beepThread beep = new beepThread(ShadowSystem.currentTimeMillis(), recorder(whats), 10, 0, false, false, new ArrayList<bleepLevelData>());
		beep.start();
		// Stops at the first message other than the running time.
		runUntil(() -> !whats.isEmpty(), 100);
		beep.stopTimer();
		// level 1 runs at 8.5 km/h: 4235 ms for 10 m, 8471 ms for 20 m
		assertEquals(Arrays.asList(14), whats);
		// Under 5000 ms of simulated time fits the 10 m shuttle but not a 20 m one.
		assertTrue(SystemClock.uptimeMillis() - start < 5000);
	}

	private static byte[] packet(int id, int time) {
		// Nine bytes: the id big-endian, then the fixed bytes 0 and 8, then the time as three
		// little-endian bytes; packet(0x52a1b2c3, 1000) is 52 a1 b2 c3 00 08 e8 03 00.
		return new byte[]{(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0, 8, (byte) time, (byte) (time >> 8), (byte) (time >> 16)};
	}

	@Test
	public void packetsAreCutAtAValidHeaderAndResyncOnTheGateAfterATimeJump() throws Exception {
		List<String> shown = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each shown packet is recorded as what, id and time from the message's data
				// bundle.
				shown.add(msg.what + " " + msg.getData().getString("packet_id") + " " + msg.getData().getInt("packet_time"));
			}
		};
		ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
		// No socket, so packets come only from the queue, which is filled before the thread
		// starts.
		bluetoothConnectedThread thread = new bluetoothConnectedThread(null, handler, 9, "GATE-52a1b2c3", queue);
		// Two stray bytes ahead of the first header must be skipped.
		queue.add(new byte[]{0x34, (byte) 0x99});
		queue.add(packet(0x52a1b2c3, 1000));
		queue.add(packet(0x12000001, 1008));
		// After the jump from 1000 to 20000 on this gate, neither this packet nor the other gate's
		// 20050 is expected on screen; output resumes with 20100.
		queue.add(packet(0x52a1b2c3, 20000));
		queue.add(packet(0x12000001, 20050));
		queue.add(packet(0x52a1b2c3, 20100));
		thread.start();
		runUntil(() -> shown.size() == 3, 10);
		// Ends the thread so it does not outlive the test.
		thread.cancel();
		assertEquals(Arrays.asList("2 52a1b2c3 1000", "2 12000001 1008", "2 52a1b2c3 20100"), shown);
	}

	private static void layOut(View view) {
		// ListView creates child rows only during layout, so this fixed 480 by 800 pass is what
		// makes getChildAt return rows.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	@Test
	public void singleChoiceUnticksTheOtherRowsAndModeThreeSplitsTheName() {
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		List<ChBoxListOption> options = new ArrayList<>(Arrays.asList(
				new ChBoxListOption("a", true, icon, icon), new ChBoxListOption("b", false, null, null), new ChBoxListOption("c", true, null, null)));
		ListView list = new ListView(c);
		// Mode 0 with the final flag true makes ticking one row untick the rest.
		list.setAdapter(new ChBoxListArrayAdapter(c, R.layout.row, options, 0, true));
		layOut(list);
		// Clicks b's box while a and c start ticked.
		child(list.getChildAt(1), CheckBox.class).performClick();
		assertTrue(options.get(1).isChecked());
		assertFalse(options.get(0).isChecked() || options.get(2).isChecked());
		assertEquals("a", options.get(0).getName());
		assertTrue(options.get(0).getIcon() == icon && options.get(0).getIcon2() == null);
		// Laying out again rebinds the rows to the changed options, so row 0's box now shows
		// unticked.
		layOut(list);
		assertFalse(child(list.getChildAt(0), CheckBox.class).isChecked());
		child(list.getChildAt(0), CheckBox.class).performClick();
		assertTrue(options.get(0).isChecked());

		List<ChBoxListOption> three = Arrays.asList(new ChBoxListOption("Ana:00:01", false, icon, null));
		// Mode 3 splits the name on ':' into textView1, textView3 and textView4; a row builds
		// without a parent.
		View row = new ChBoxListArrayAdapter(c, R.layout.row, three, 3, false).getView(0, null, null);
		assertEquals("Ana", text(row, R.id.textView1));
		assertEquals("00", text(row, R.id.textView3));
		assertEquals("01", text(row, R.id.textView4));
		assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap() == icon);
		// A null second icon still yields a BitmapDrawable, one holding no bitmap.
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView2)).getDrawable()).getBitmap());
		// In this mode the click leaves the option unticked.
		row.findViewById(R.id.checkBox1).performClick();
		assertFalse(three.get(0).isChecked());
	}
}
