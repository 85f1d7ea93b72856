/*
 * Chooses at start between the activation form and the main screen, using the stored activation
 * file and activation's checks; an accepted key opens the main screen through openLicence. The
 * main screen's buttons start or stop a beepThread and start an LE scan that connects to the first
 * gate found. Both workers report through mHandler, which runs on the main looper and turns
 * numbered messages into label text, counts and beeps. A finished gate connection arrives in
 * manageConnectedSocket, which starts the reading thread on the queue it is given. onDestroy stops
 * whichever of these was started.
 */
package com.ixvotra;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvotra.domain.concrete.Helpers;
import com.ixvotra.domain.interfaces.IServiceRepository;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The start: checks the stored activation, then shows either the activation form or the main
 * screen with the beep test, the timing gates and the runners of the opened project file.
 */
public class MainActivity extends Activity implements bluetoothConnectThread.BluetoothConnectedCallback {

	/**
	 * Static, so it outlives this activity; showMainScreen refills or clears it before listing
	 * runners.
	 */
	public static List<TimesListOption> globalRunnersList = new ArrayList<TimesListOption>();
	public static String[] string_names = new String[0];

	static final String ACTIVATION_FILE = "activation.txt";
	private static final String[] GATE_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

	IServiceRepository service;

	private beepThread mBeepThread;
	private boolean beepUseLevelFile = false;
	private int beepShuttles, beepLevel;
	private ToneGenerator mToneGenerator;

	private BluetoothAdapter mBluetoothAdapter;
	private bluetoothConnectThread mConnectThread;
	private bluetoothConnectedThread mConnectedThread;

	/**
	 * Bound to the main looper, so it may touch views even when a worker thread sends the message.
	 * Values come in the message's Bundle, and codes not matched below are ignored.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
				case 2:
					setText(R.id.gateText, b.getString("packet_id") + ": " + b.getInt("packet_time"));
					break;
				case 8:
					setText(R.id.gateText, "Error " + b.getInt("error_code") + ": " + b.getString("packet_string_hex"));
					break;
				// A level change announced by the worker: the count goes up and a beep sounds.
				case 12:
					beepLevel++;
					showBeepCounts();
					beep();
					break;
				case 13:
					setText(R.id.beepTime, b.getString("time_string"));
					// Without a level file the level rises whenever time_int is a whole number of
					// minutes. Example: 120 % 60 == 0 raises it, while 125 does not.
					if (!beepUseLevelFile && b.getInt("time_int") % 60 == 0) {
						beepLevel++;
						showBeepCounts();
					}
					break;
				case 14:
					beepShuttles++;
					showBeepCounts();
					beep();
					break;
				case 15:
					setText(R.id.beepRest, "Rest");
					break;
				case 16:
					setText(R.id.beepRest, "");
					break;
			}
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Only the first device the scan reports gets a connect thread. Later results are
			// ignored while mConnectThread is set, and the scan itself keeps running until
			// onDestroy.
			if (mConnectThread == null) {
				mConnectThread = new bluetoothConnectThread(device, mHandler, mBluetoothAdapter, null, MainActivity.this, this);
				mConnectThread.setCallback(MainActivity.this);
				mConnectThread.start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// D.appendlog writes only into an existing folder
		new File(workWithFiles.getTopDir(false) + File.separator + "system" + File.separator + "error_logs").mkdirs();

		service = new RestAdapter.Builder().setEndpoint(getString(R.string.server_url)).build().create(IServiceRepository.class);

		String actFile = activationFile();
		String user = activation.retrieveUsername(actFile, false, "");
		String key = activation.retrieveActivationKey(actFile, false, "");
		// "x" from retrieveActivationKey skips validation. Whenever the key is "x", validation
		// returns "x", or checkLastLogin refuses, the form is shown instead. The && means
		// checkLastLogin runs only after the key has validated.
		if (!"x".equals(key)) {
			String expiry = activation.validateActivation(this, user, key, false);
			if (!"x".equals(expiry) && activation.checkLastLogin(this, actFile, false, "")) {
				openLicence(user, key, expiry);
				return;
			}
		}
		showActivationForm();
	}

	static String activationFile() {
		// The tests use this same path to check that a refused activation leaves no file.
		return workWithFiles.getTopDir(false) + File.separator + ACTIVATION_FILE;
	}

	private void showActivationForm() {
		setContentView(R.layout.activation);
		findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String login = ((EditText) findViewById(R.id.loginEdit)).getText().toString().trim();
				String key = ((EditText) findViewById(R.id.keyEdit)).getText().toString().trim();
				// The e-mail check comes first, so a malformed login never reaches
				// validateActivation.
				if (!activation.validateUserLogin(login)) {
					Toast.makeText(MainActivity.this, "Login must be an e-mail address!", Toast.LENGTH_SHORT).show();
					return;
				}
				String expiry = activation.validateActivation(MainActivity.this, login, key, true);
				// The licence opens only if the key validates and the login, key and current date
				// and time could be stored; otherwise the form stays up.
				if (!"x".equals(expiry) && activation.storeUserActivationInfo(MainActivity.this, activationFile(), login, key,
						DateFormat.getDateTimeInstance().format(new Date()), true, false, "")) {
					openLicence(login, key, expiry);
				}
			}
		});
	}

	// validateActivation appends the key's type digit to the expiry date, except for "UNLIMITED"
	private void openLicence(String user, String key, String expiry) {
		if ("UNLIMITED".equals(expiry)) {
			// For an unlimited key the type digit is the key's character at index 20, the first
			// one after the fourth dash of the dddd-dddd-dddd-dddd-dd form. Example: a key ending
			// in "-20" gives type 2.
			showMainScreen(user, Integer.parseInt(key.substring(20, 21)), expiry);
		} else {
			// Otherwise the last character of expiry is the type and the rest is shown as the
			// expiry. Example: an expiry text ending in 3 gives type 3, and that text without its
			// last character is displayed.
			showMainScreen(user, Integer.parseInt(expiry.substring(expiry.length() - 1)), expiry.substring(0, expiry.length() - 1));
		}
	}

	/**
	 * The main screen, shown only behind a valid activation.
	 */
	void showMainScreen(String user, int actType, String expiry) {
		setContentView(R.layout.main);
		setText(R.id.licenceText, user + " - " + Helpers.getActTypeString(actType) + " - " + expiry);
		showBeepCounts();

		findViewById(R.id.beepButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBeepThread == null) {
					startBeepTest();
				} else {
					stopBeepTest();
				}
			}
		});

		findViewById(R.id.gatesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One missing permission is enough to request both; the scan then starts from
				// onRequestPermissionsResult.
				for (String permission : GATE_PERMISSIONS) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(GATE_PERMISSIONS, 1);
						return;
					}
				}
				startGateScan();
			}
		});

		Uri data = getIntent().getData();
		if (data != null) {
			// The opened file's path goes to workWithFiles.getSessionTimesFromFile before
			// globalRunnersList is listed below. Without a file the static list is emptied, so
			// runners left from an earlier screen don't appear.
			workWithFiles.getSessionTimesFromFile(data.getPath(), 0, 0);
		} else {
			globalRunnersList.clear();
		}
		List<ChBoxListOption> runners = new ArrayList<ChBoxListOption>();
		for (TimesListOption runner : globalRunnersList) {
			// Each row shows the name and time separated by two spaces, unchecked and without
			// icons.
			runners.add(new ChBoxListOption(runner.getName() + "  " + runner.getTime(), false, null, null));
		}
		((ListView) findViewById(R.id.runnersList)).setAdapter(new ChBoxListArrayAdapter(this, R.layout.row, runners, 1, false));
	}

	private void setText(int id, String text) {
		TextView view = findViewById(id);
		// Views missing from the current layout are skipped, so a handler message that arrives
		// while the activation form is shown changes nothing.
		if (view != null) {
			view.setText(text);
		}
	}

	private void showBeepCounts() {
		setText(R.id.beepCounts, "Level " + beepLevel + ", shuttles " + beepShuttles);
	}

	private void beep() {
		// Created on the first beep and reused, at volume 100, the top of ToneGenerator's 0–100
		// scale; onDestroy releases it.
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		}
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}

	private void startBeepTest() {
		// Counts restart at level 1 with no shuttles, and the level list passed to the thread is
		// empty.
		beepShuttles = 0;
		beepLevel = 1;
		showBeepCounts();
		mBeepThread = new beepThread(System.currentTimeMillis(), mHandler, 20, 0, beepUseLevelFile, false, new ArrayList<bleepLevelData>());
		mBeepThread.start();
		((Button) findViewById(R.id.beepButton)).setText(R.string.beep_stop);
	}

	private void stopBeepTest() {
		// Clearing the field makes the next click start a fresh test.
		mBeepThread.stopTimer();
		mBeepThread = null;
		((Button) findViewById(R.id.beepButton)).setText(R.string.beep_start);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int result : grantResults) {
			// One refused permission is enough to stop here; the scan starts only when none was
			// refused.
			if (result != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "Bluetooth permission denied!", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		startGateScan();
	}

	private void startGateScan() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// A missing or switched-off adapter ends with a toast, and no scan starts.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Toast.makeText(this, "Bluetooth is off!", Toast.LENGTH_SHORT).show();
			return;
		}
		setText(R.id.gateText, "Searching...");
		// Every scan result goes to mLeScanCallback, which connects only to the first device.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	public void manageConnectedSocket(BluetoothSocket mmSocket, final String mmDeviceName, ConcurrentLinkedQueue mlistenerQueue) {
		// mmSocket is null when the caller is BluetoothLeService, which passes its notification
		// queue instead.
		mConnectedThread = new bluetoothConnectedThread(mmSocket, mHandler, 9, mmDeviceName, mlistenerQueue);
		mConnectedThread.start();

		String phone = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
		// Sends the gate name and a phone description to the server. Either outcome is only logged
		// and does not affect the connection.
		service.LogBTUserActivity(mmDeviceName, phone, new Callback<String>() {
			@Override
			public void success(String answer, Response response) {
				Log.d("LogBTUserActivity", "logged: " + answer);
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e("LogBTUserActivity", "not logged: " + error.getMessage());
			}
		});
		// This can be called from a Bluetooth callback or a worker thread, so the label change is
		// posted to mHandler's main looper.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setText(R.id.gateText, "Connected: " + mmDeviceName);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Each part is stopped or released only if it was started or created.
		if (mBeepThread != null) {
			mBeepThread.stopTimer();
		}
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
		if (mConnectThread != null) {
			mConnectThread.ReleaseResources();
		}
		if (mToneGenerator != null) {
			mToneGenerator.release();
		}
		super.onDestroy();
	}

	/**
	 * "HH:mm:ss" or "m:ss" to whole seconds: each colon-separated field is one base-60 digit.
	 */
	public static int stringTimeToInteger(String time) {
		int seconds = 0;
		// Each field shifts the total by one base-60 place. Example: "01:02:03" gives (1 × 60 + 2)
		// × 60 + 3 = 3723, and "1:05" gives 65. An empty or non-numeric field throws
		// NumberFormatException.
		for (String field : time.trim().split(":")) {
			seconds = seconds * 60 + Integer.parseInt(field.trim());
		}
		return seconds;
	}

	/**
	 * Whole seconds to "HH:mm:ss".
	 */
	public static String integerTimeSecToString(int seconds) {
		// Hours do not wrap at 24: 90000 gives "25:00:00", and 3723 gives "01:02:03". Locale.US
		// keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
