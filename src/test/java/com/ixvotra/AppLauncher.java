/*
 * Builds either a launcher Intent or a view Intent for a file, then starts MainActivity through
 * its Robolectric lifecycle and drains the main looper. It then walks the window's view tree
 * depth-first, printing what each visible view shows.
 */
package com.ixvotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (README), not a test: launches MainActivity in Robolectric as Android's
 * launcher would, with the project file -Dproject=PATH as the Intent's data, and prints the text
 * of each visible view and the last Toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		// Without a project property, the activity receives what a home-screen tap sends; an empty
		// value counts as unset.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String project = System.getProperty("project");
		if (project != null && !project.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(project)));
		}
		// setup() drives create, start and resume, so a laid-out screen exists before printing.
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs work the activity posted during startup, so the printed screen includes it.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("---- screen ----");
		print(activity.getWindow().getDecorView());
		System.out.println("---- last toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View view) {
		// GONE and INVISIBLE views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
			System.out.println("(" + ((EditText) view).getHint() + ")");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Rows come from the adapter, not from laid-out children, so rows beyond the screen's
			// height print too.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
