/*
 * Robolectric tests of the DfxEntry launcher activity: which splash activities it starts, the
 * network dialogs it shows, how its WebView is set up and how it handles back. Each test builds a
 * fresh activity through launch() and reads the intents that activity queued with nextStarted().
 * network() sets the connectivity that every later launch sees. Preferences written during a test
 * carry over to its next launches, so the order of steps inside each test matters.
 */
package com.milelin.dfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.dafenxiang.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DfxEntryTest {
	/**
	 * The test application, whose shared preferences persist across all the launches within one
	 * test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Makes the active network one of this type, or none for -1. */
	static void network(int type) {
		// The manager comes from the application rather than an activity, so the setting holds for
		// every later launch until it is changed; UpdateTest uses it the same way.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, so a lookup finds none; any other type is
		// reported as connected and available.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static DfxEntry launch() {
		// setup() drives the activity through create, start and resume, so its dialogs and started
		// activities are already recorded when this returns.
		return Robolectric.buildActivity(DfxEntry.class).setup().get();
	}

	private static String nextStarted(DfxEntry entry) {
		// Each call removes one queued intent, and the result turns null once the queue is empty,
		// so repeated calls walk through everything that was started.
		Intent next = shadowOf(entry).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstRunOpensGuideAndSplashLaterRunsSplashAlone() {
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // built for Android 7+, which refuses world-readable files
		DfxEntry entry = launch();
		assertTrue(entry.findViewById(R.id.dome_index_webview) instanceof WebView);
		assertEquals(Splash01.class.getName(), nextStarted(entry)); // started last, shows on top
		assertEquals(Splash02.class.getName(), nextStarted(entry));
		assertNull(nextStarted(entry));

		// Storing entrydata as "1" in dfxsp is what Splash02 does when the guide is finished (see
		// SplashTest); after that, a launch starts only Splash01.
		app.getSharedPreferences("dfxsp", Context.MODE_PRIVATE).edit().putString("entrydata", "1").commit();
		entry = launch();
		assertEquals(Splash01.class.getName(), nextStarted(entry));
		assertNull(nextStarted(entry));
	}

	@Test
	public void networkCheckClosesWithoutNetworkAndAsksOnMobileUntilAllowed() {
		network(-1);
		launch();
		// With no active network, the latest dialog shown carries this title.
		assertEquals("网络不可用", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		network(ConnectivityManager.TYPE_MOBILE);
		SharedPreferences mobile = app.getSharedPreferences("dfxmn", Context.MODE_PRIVATE);
		launch();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("移动网络连接", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 允许本次连接
		// Idling runs the click handler and the dismissal posted to the main looper before the
		// state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		// The one-time allowance closes the dialog but stores nothing, so the next launch asks
		// again.
		assertFalse(mobile.contains("lte"));
		launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 允许移动网络连接
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button stores "lte" in dfxmn, and with that key present the next launch
		// shows no dialog.
		assertTrue(mobile.contains("lte"));
		// The reset keeps a dialog left over from earlier launches from answering the assertNull.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());

		// Clearing the stored allowance shows that Wi-Fi itself skips the dialog, not the saved
		// key.
		mobile.edit().clear().commit();
		network(ConnectivityManager.TYPE_WIFI);
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void portalPageLoadsWithScannerLinksHandedOut() {
		DfxEntry entry = launch();
		WebView web = entry.findViewById(R.id.dome_index_webview);
		assertEquals("http://www.app-portal.example/", shadowOf(web).getLastLoadedUrl());
		WebSettings settings = web.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());

		shadowOf(entry).clearNextStartedActivities();
		// A zxing link goes out as an ACTION_VIEW intent carrying the same URI, and the WebView
		// stays on the portal page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zxing://scan/"));
		Intent scan = shadowOf(entry).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, scan.getAction());
		assertEquals("zxing://scan/", scan.getDataString());
		assertEquals("http://www.app-portal.example/", shadowOf(web).getLastLoadedUrl());

		// An http link is loaded in the same WebView and starts no activity; returning true means
		// the client handled the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.app-portal.example/a.html"));
		assertEquals("http://www.app-portal.example/a.html", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void backGoesBackInThePageHistoryThenLeaves() {
		DfxEntry entry = launch();
		WebView web = entry.findViewById(R.id.dome_index_webview);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Down and up are both dispatched, as in a real key press; with history available, one
		// press goes back once and the activity stays open.
		shadowOf(web).setCanGoBack(true);
		entry.dispatchKeyEvent(down);
		entry.dispatchKeyEvent(up);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(entry.isFinishing());

		// Without history, the press finishes the activity and goBack is not called again, so the
		// count stays at 1.
		shadowOf(web).setCanGoBack(false);
		entry.dispatchKeyEvent(down);
		entry.dispatchKeyEvent(up);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(entry.isFinishing());

		network(-1); // no page is opened
		// Even when no page was opened, back still finishes the activity.
		entry = launch();
		entry.dispatchKeyEvent(down);
		entry.dispatchKeyEvent(up);
		assertTrue(entry.isFinishing());
	}
}
