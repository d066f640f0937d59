/*
 * Runs DfxEntry's update check, download and install against a local HTTP server. Every path gets
 * versionTxt with the current status, except the APK path. The APK path gets 2048 bytes at once
 * and the rest only after apkHeld is released. servePortal sets Wi-Fi so no network dialog
 * appears, gives the installed package a signature and records uncaught exceptions; stopPortal
 * undoes this and quits the loopers of the update threads. Tests launch through launch(version),
 * wait for dialogs by title, press buttons with press(), and use download() to drive a whole
 * download and check the saved file.
 */
package com.milelin.dfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import cn.dafenxiang.android.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The update check, download and install, against a portal that the test serves on 127.0.0.1:80 (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The portal's answer: a version, a second line, then the APK link. Any further lines become
	 * release notes; without them a default note is shown.
	 */
	private static final String NEWER = "1.0.1\r\n2\r\nhttp://www.app-portal.example/dfx-1.0.1.apk";
	/**
	 * Set as the installed package's signature in servePortal, so an archive signed with it passes
	 * the check.
	 */
	private static final Signature OURS = new Signature(new byte[] { 1, 2, 3 });

	private HttpServer portal;
	private String versionTxt;
	private int status = 200;
	/**
	 * Volatile, because any crashing thread writes it and the test thread reads it.
	 */
	private volatile Throwable crash;
	/**
	 * All zero except the last byte, so the byte comparison after a download catches a truncated
	 * or shifted file.
	 */
	private final byte[] apk = new byte[40000];
	/**
	 * Once counted down it stays open, so later APK requests in the same test are not held.
	 */
	private final CountDownLatch apkHeld = new CountDownLatch(1);
	/**
	 * Where the app is expected to save the download; download() compares its bytes with apk.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "Download/dfx-1.0.1.apk");

	@Before
	public void servePortal() throws Exception {
		apk[39999] = 7;
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		portal.createContext("/", exchange -> {
			boolean isApk = exchange.getRequestURI().getPath().equals("/dfx-1.0.1.apk");
			byte[] body = isApk ? apk : versionTxt.getBytes(StandardCharsets.UTF_8);
			// Only the version answer uses status, so a 404 can be served; the APK always declares
			// its full 40000 bytes, even while only 2048 have been sent.
			exchange.sendResponseHeaders(isApk ? 200 : status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, isApk ? 2048 : body.length);
				out.flush();
				if (isApk) {
					apkHeld.await(); // the rest of the APK waits for the test
					out.write(body, 2048, body.length - 2048);
				}
			} catch (Exception e) {
				// the app stopped reading
			}
		});
		portal.start();
		// An exception thrown on any app thread lands in crash, where a test can assert on it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e); // what kills the app on Android
		DfxEntryTest.network(ConnectivityManager.TYPE_WIFI);
		// Giving the installed package OURS lets the app compare it with the downloaded archive's
		// signature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("cn.dafenxiang.android").signatures = new Signature[] { OURS };
	}

	@After
	public void stopPortal() throws InterruptedException {
		portal.stop(0);
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (Looper looper : ShadowLooper.getAllLoopers()) { // the update threads loop for good: end them with the test
			if (looper != Looper.getMainLooper()) {
				// quit is posted so it runs on the looper's own thread after any queued work; join
				// then waits up to 1 s for that thread to end.
				new Handler(looper).post(looper::quit);
				looper.getThread().join(1000);
			}
		}
	}

	private DfxEntry launch(String version) {
		versionTxt = version;
		// The reset keeps a dialog from an earlier launch in the same test from being found.
		ShadowDialog.reset();
		DfxEntry entry = Robolectric.buildActivity(DfxEntry.class).setup().get();
		shadowOf(entry).clearNextStartedActivities(); // the splashes
		return entry;
	}

	/** The message of the dialog showing with this title, waited for while the app's threads work. */
	private static String shown(String title) throws InterruptedException {
		AlertDialog d = dialog(title);
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private static AlertDialog dialog(String title) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so that dialogs
		// posted from background threads get shown. The result is null if no dialog with this
		// title is showing by then.
		for (int wait = 0; wait < 100; wait++, Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) return (AlertDialog) d;
			}
		}
		return null;
	}

	/** Presses a dialog's button on the thread that shows the dialog. */
	private static void press(AlertDialog d, int which) {
		View button = d.getButton(which);
		// The click is posted to the button's own looper, so it runs on the dialog's thread rather
		// than the test thread.
		button.post(button::performClick);
	}

	@Test
	public void updateCheckComparesTheInstalledVersionWithThePortals() throws Exception {
		launch(NEWER + "\r\nfirst note\r\nsecond note\r\n");
		// The message lists the current version, the new one and then the notes, each followed by
		// CRLF.
		assertEquals("当前版本: 1.0.0\r\n新的版本: 1.0.1\r\n更新信息:\r\nfirst note\r\nsecond note\r\n", shown("有新的版本可供更新"));
		launch(NEWER.replace("1.0.1", "2.0.0").replace("\r\n", "\n")); // bare newlines too
		assertEquals("当前版本: 1.0.0\r\n新的版本: 2.0.0\r\n更新信息:\r\n修复了一些导致不稳定的BUG", shown("有新的版本可供更新"));
		launch(NEWER.replace("1.0.1", "0.9.9"));
		assertEquals("当前版本: 1.0.0\r\n稳定版本: 0.9.9", shown("您当前正在使用的是预览版"));

		DfxEntry entry = launch(NEWER.replace("1.0.1", "1.0.0"));
		// Equal versions show nothing. The test therefore waits until thatver holds the portal's
		// version, then 300 ms more plus an idle, so a late dialog would still be caught.
		for (int wait = 0; wait < 100 && !"1.0.0".equals(entry.thatver); wait++) Thread.sleep(50);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());

		// With the server stopped, the check thread newapk ends within 5 s, shows no dialog and
		// leaves the activity open.
		portal.stop(0);
		entry = launch(NEWER);
		entry.newapk.join(5000);
		assertFalse(entry.newapk.isAlive());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(entry.isFinishing());
	}

	@Test
	public void unusableAnswersBringNoUpdateAndNoCrash() throws Exception {
		String[] answers = { NEWER, "<html><body>Busy</body></html>", "1.0.1\r\n2" }; // the first as a 404 page
		for (String answer : answers) {
			// Only NEWER is served as a 404, so a well-formed body behind an error status must
			// also be ignored; the last answer lacks the link line.
			status = answer.equals(NEWER) ? 404 : 200;
			DfxEntry entry = launch(answer);
			entry.newapk.join(5000);
			assertFalse(answer, entry.newapk.isAlive());
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(answer, ShadowDialog.getLatestDialog());
		}
		assertNull(crash);
	}

	/** Presses 升级 in the update dialog for 1.0.1 and returns the download dialog. */
	private AlertDialog startDownload() throws InterruptedException {
		press(dialog("有新的版本可供更新"), DialogInterface.BUTTON_POSITIVE);
		return dialog("软件版本更新");
	}

	/**
	 * Downloads 1.0.1 and waits for the end; the archive's PackageInfo is the host's, as Robolectric cannot read an APK,
	 * and with no signature the download is no package.
	 */
	private DfxEntry download(Signature archiveSignature) throws Exception {
		if (archiveSignature != null) {
			PackageInfo archive = new PackageInfo();
			archive.packageName = "cn.dafenxiang.android";
			archive.versionName = "1.0.1.0";
			archive.applicationInfo = new ApplicationInfo();
			archive.signatures = new Signature[] { archiveSignature };
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
		}
		DfxEntry entry = launch(NEWER);
		AlertDialog progress = startDownload();
		// The rest of the APK is released only once the download dialog is up, so the dialog is
		// seen before the download completes.
		apkHeld.countDown();
		for (int wait = 0; wait < 100 && progress.isShowing(); wait++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertTrue(((ProgressBar) progress.findViewById(R.id.progress)).getProgress() >= 99);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		return entry;
	}

	@Test
	public void downloadedUpdateIsHandedToTheInstaller() throws Exception {
		Intent install = shadowOf(download(OURS)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer receives the saved file as a file URI typed as a package archive.
		assertEquals("file://" + saved, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void archiveSignedByAnotherIsRefused() throws Exception {
		DfxEntry entry = download(new Signature(new byte[] { 9 }));
		// The refusal message names the installed version in brackets and the new one, and no
		// installer is started.
		assertTrue(shown("安装包校验出错，更新取消").contains("[1.0.0.0]\r\n新的版本:1.0.1\r\n"));
		assertNull(shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void downloadThatIsNoPackageIsNotInstalled() throws Exception {
		// With no archive info registered, the saved file is not read as a package, so nothing is
		// started.
		assertNull(shadowOf(download(null)).getNextStartedActivity());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		DfxEntry entry = launch(NEWER);
		AlertDialog progress = startDownload();
		// Cancel is pressed while the server still holds the APK after its first 2048 bytes.
		press(progress, DialogInterface.BUTTON_NEGATIVE);
		for (int wait = 0; wait < 100 && progress.isShowing(); wait++) Thread.sleep(50);
		apkHeld.countDown();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the rest only after cancel leaves the saved file shorter than the APK, which
		// shows the app stopped reading.
		assertTrue(saved.length() < apk.length);
		assertNull(shadowOf(entry).getNextStartedActivity());
	}
}
