/*
 * Robolectric tests of the two splash activities: Splash01's countdown and Splash02's
 * page-flipping guide. The countdown test polls the main looper in real time. The guide test feeds
 * synthetic touch gestures through fling() and measures the slide animations with at(). Both
 * activities finish with RESULT_OK, and the guide also writes the entrydata flag that DfxEntry
 * reads to skip it.
 */
package com.milelin.dfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.dafenxiang.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void splashCountsDownOnceASecondThenFinishes() throws InterruptedException {
		Splash01 splash = Robolectric.buildActivity(Splash01.class).setup().get();
		// The toast is already shown by the time setup returns.
		assertEquals("LOADED", ShadowToast.getTextOfLatestToast());
		TextView tv = splash.findViewById(R.id.tv);
		List<String> shown = new ArrayList<String>();
		// At most 200 rounds of 50 ms, which caps the wait at 10 s. Each new non-empty text is
		// recorded once, and only consecutive repeats are dropped, so the assertion also checks
		// the order.
		for (int wait = 0; !splash.isFinishing() && wait < 200; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			String text = tv.getText().toString();
			if (!text.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) shown.add(text);
		}
		assertEquals(Arrays.asList("4", "3", "2", "1", "0"), shown);
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
	}

	/**
	 * A down, move and up at y 100, 20 ms in all, whose direction and length are toX minus fromX:
	 * 250 to 100 is a 150 px swipe to the left, while 250 to 200 is only 50 px.
	 */
	private static void fling(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/** Where a slide puts its page, in parent widths, at the given point of the animation. */
	private static float at(Animation slide, float fraction) {
		// The view and its parent are both 100 wide, so the x translation divided by 100 is the
		// offset in parent widths.
		slide.initialize(100, 100, 100, 100);
		slide.setStartTime(0);
		Transformation t = new Transformation();
		// A fraction of 0 samples the first frame and 1 the last.
		slide.getTransformation((long) (slide.getDuration() * fraction), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return m[Matrix.MTRANS_X] / 100;
	}

	@Test
	public void guideFlipsPagesAndRemembersItWasRead() {
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // built for Android 7+, which refuses world-readable files
		Splash02 guide = Robolectric.buildActivity(Splash02.class).setup().get();
		ViewFlipper flipper = guide.findViewById(R.id.viewFlipper1);
		fling(guide, 100, 250); // right on the first page: stays
		assertEquals(0, flipper.getDisplayedChild());
		fling(guide, 250, 200); // too short
		assertEquals(0, flipper.getDisplayedChild());

		// A 150 px swipe to the left moves to the next page, with the new page coming in from the
		// right and the old one leaving to the left.
		fling(guide, 250, 100);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(1f, at(flipper.getInAnimation(), 0), 0.01f); // right_in
		assertEquals(-1f, at(flipper.getOutAnimation(), 1), 0.01f); // left_out
		fling(guide, 100, 250);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(-1f, at(flipper.getInAnimation(), 0), 0.01f); // left_in
		assertEquals(1f, at(flipper.getOutAnimation(), 1), 0.01f); // right_out

		// Four more swipes to the left reach indices 1 to 4, so index 4 is the fifth and last
		// page.
		for (int page = 1; page <= 4; page++) {
			fling(guide, 250, 100);
			assertEquals(page, flipper.getDisplayedChild());
		}
		assertFalse(guide.isFinishing());
		fling(guide, 250, 100); // left on the fifth page
		// Leaving the last page stores "1" under entrydata in dfxsp, the flag that makes later
		// DfxEntry launches skip the guide.
		assertEquals("1", guide.getSharedPreferences("dfxsp", Context.MODE_PRIVATE).getString("entrydata", null));
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
	}
}
