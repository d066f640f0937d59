/*
 * Shows a countdown screen for about five seconds. A daemon Timer ticks once a second on its own
 * thread, lowers i and asks the main-thread handler to show the new value. When i drops below
 * zero, the timer cancels itself and the activity finishes with RESULT_OK.
 */
package com.milelin.dfx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import cn.dafenxiang.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class Splash01 extends Activity {

	/**
	 * The first tick runs at once and shows 4, then 3, 2, 1 and 0; the sixth tick, about five
	 * seconds in, reaches -1 and finishes.
	 */
	int i =5;
	Timer t = new Timer(true);
	Handler h =null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash01);
        Toast.makeText(getApplicationContext(), "LOADED", Toast.LENGTH_LONG).show();
        h= new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				
				TextView tv = (TextView)findViewById(R.id.tv);
				
				tv.setText(String.format("%d", i));
				return true;
			}
        });
        t.schedule(new TimerTask(){

			@Override
			public void run() {
				--i;
				if(i<0)
				{
					try{
						t.cancel();
						t=null;
					}
					catch(Exception ex)
					{
						i=-1;
					}
					Splash01.this.setResult(RESULT_OK);
					Splash01.this.finishActivity(0);
					Splash01.this.finish();
				}
				else
				{
					// The TextView may only be changed on the main thread, so the timer thread
					// sends a message instead of setting the text itself.
					h.sendMessage(new Message());
				}
			}
        },0,1000);
    }
}
