/*
 * Shows an alert whose text arrives as the "sms" extra of the starting intent, then vibrates and
 * plays an alarm sound. The body is split on single spaces: words 1 and 2 become the code line,
 * and words 3 onward form the message. The player field is shared by playAlarmSound, its timer
 * thread and onClickCancel, so the cancel button can stop the sound before the timer does. Any
 * exception in onCreate is only printed, so a failure leaves the screen partly filled and silent.
 */
package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AlertMessage extends Activity {
	MediaPlayer player;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alertmessage);
		try{
			String strArr[];
			String strMsg="";
			Intent myIntent = getIntent(); 
			// the whole body comes as "sms", from the incoming SMS and from a tap on its notification
			String sSMSBody= myIntent.getStringExtra("sms");
		
			strArr = sSMSBody.split(" ");
			
			// words from the fourth onward form the alert message
			for ( int j=0; j< strArr.length; j++ ) {
				if(j>=3){
					strMsg= strMsg + strArr[j] + " ";
					
				}
			
			}
				
			TextView tvCodeRed = (TextView) findViewById(R.id.tvCodeRed);
			// For "a b c d e" this shows "b c" and the message becomes "d e " with a trailing
			// space; fewer than three words throws here, before vibrate is reached.
			tvCodeRed.setText(strArr[1] + " " + strArr[2]);
			
			
			TextView tvAlertMsg = (TextView) findViewById(R.id.tvAlertMessage);
			tvAlertMsg.setText(strMsg);
			
			vibrate();
			
			playAlarmSound();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Stops the alarm only if it was created and is still playing, then closes the screen whether
	 * or not stopping succeeded.
	 */
	public void onClickCancel(View v)
	{
		try {
			  if (player!=null) {
				  if (player.isPlaying()){
					  player.stop();
				  }
			  }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	
		finish();
	}
	
	
	
	
	
	private void playAlarmSound() {
		
		try {
		    player = MediaPlayer.create(this, R.raw.alarm);
		   
		    player.start();
		    
		    // stop and release the alarm after 50 seconds
		    Thread timer = new Thread(){
				public void run() {
					try {
						sleep(50*1000);
						player.stop();
					} catch (InterruptedException e) {
							e.printStackTrace();
					} finally {
							player.release();
						 
					}
					 
				}
			};
			timer.start();

			 Log.d("player","problem");
		
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void vibrate() {
	
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(300);
		
	}
}
