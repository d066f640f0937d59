/*
 * Presents a five-page swipe guide in a ViewFlipper. Touches go to a GestureDetector, and a
 * horizontal fling of more than 120 pixels moves one page, with i tracking the page shown. Swiping
 * left on the last page stores entrydata in the dfxsp preferences and finishes with RESULT_OK;
 * DfxEntry checks that key to skip the guide on later launches.
 */
package com.milelin.dfx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import cn.dafenxiang.android.R;

public class Splash02 extends Activity {

	ViewFlipper flipper;
	GestureDetector detector;

	/**
	 * Index of the shown page, from 0 to 4; it assumes the flipper holds at least five pages and
	 * starts on the first.
	 */
	int i = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash02);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

		detector = new GestureDetector(this, new OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean dealtag = false;
				// e1 is where the fling started and e2 where it ended, so a positive difference
				// means the finger moved left, e.g. from x=400 to x=250 gives 150.
				if (e1.getX() - e2.getX() > 120) {
					// This is checked before the increment below, so the swipe that reaches page 4
					// does not finish; one more left swipe is needed.
					if (i == 4) {
						SharedPreferences sp = getSharedPreferences("dfxsp", Activity.MODE_PRIVATE);
						Editor e = sp.edit();
						e.putString("entrydata", "1");
						e.commit();
						Splash02.this.setResult(RESULT_OK);
						Splash02.this.finishActivity(0);
						Splash02.this.finish();
					}
					if (i < 4) {
						++i;
						flipper.setInAnimation(AnimationUtils.loadAnimation(Splash02.this, R.anim.animation_right_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(Splash02.this, R.anim.animation_left_out));
						flipper.showNext();
					}
					// Any wide enough horizontal fling counts as handled, even at the first or
					// last page where nothing moves.
					dealtag = true;
				}else if (e1.getX() - e2.getX() < -120) {
					if (i > 0) {
						--i;
						flipper.setInAnimation(AnimationUtils.loadAnimation(Splash02.this, R.anim.animation_left_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(Splash02.this, R.anim.animation_right_out));
						flipper.showPrevious();
					}
					dealtag = true;
				}


				return dealtag;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {


			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		});

	}

	// Using the following method, we will handle all screen touches.

		public boolean onTouchEvent(MotionEvent touchevent) {
			// pass the events to the gesture detector
			// a return value of true means the detector is handling it
			// a return value of false means the detector didn't
			// recognize the event
			  return detector.onTouchEvent(touchevent);
				}


}
