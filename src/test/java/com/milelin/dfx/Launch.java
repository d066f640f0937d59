/*
 * A runnable walk-through that asserts nothing and only prints what each stage shows. Every intent
 * DfxEntry queued is built and set up in turn, and the first one popped becomes the activity whose
 * tv is followed. The main looper is then idled every 100 ms until that activity finishes, with no
 * other limit, printing tv only when its text changes. After that it prints the dialogs shown and
 * the URL in the entry's WebView.
 */
package com.milelin.dfx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dafenxiang.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric stands in for Android's launcher. Launches DfxEntry, starts the activities it asks for,
 * runs the main looper until the splash has counted down and prints what the screens show.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		DfxEntry entry = Robolectric.buildActivity(DfxEntry.class).setup().get();
		Activity top = entry;
		for (Intent next; (next = shadowOf(entry).getNextStartedActivity()) != null;) {
			System.out.println("started " + next.getComponent().getShortClassName());
			// The started activity receives the queued intent itself, so it sees the same extras a
			// real start would.
			Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			if (top == entry) top = started; // the last one started shows on top
		}
		TextView tv = top.findViewById(R.id.tv);
		for (CharSequence shown = ""; !top.isFinishing(); Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!shown.equals(tv.getText())) System.out.println("splash: " + (shown = tv.getText().toString()));
		}
		System.out.println("splash finished");
		// Every shown dialog is cast to AlertDialog, so each is expected to be one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + "\n  " + shadowOf((AlertDialog) d).getMessage());
		}
		System.out.println("WebView: " + shadowOf((WebView) entry.findViewById(R.id.dome_index_webview)).getLastLoadedUrl());
	}
}
