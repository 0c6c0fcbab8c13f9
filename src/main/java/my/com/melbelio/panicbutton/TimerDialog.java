package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

public class TimerDialog extends Activity{
	
	CountDownTimer timer;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		
		setContentView(R.layout.activity_timerdialog);
		
		// The countdown runs five seconds with one-second ticks and then finishes with the result
		// set during ticking.
		timer = new CountDownTimer(5000, 1000) {
		     public void onTick(long millisUntilFinished) {
		    	 TextView tx = (TextView) findViewById(R.id.textView1);
		    	    tx.setText("executing in ...: " + millisUntilFinished / 1000);
		    	    Intent data = new Intent();
		    	    // Result 2 is set on every tick, so ending by timeout reports 2, while Cancel
		    	    // reports RESULT_CANCELED.
		    	    setResult(2,data);
		     }

		     public void onFinish() {
		    	 finish();
		     }
		  }.start();
		
	}
	
	/** Called when the user clicks the Cancel button */
	public void onClickCancel(View view) {
	    Intent data = new Intent();
	    setResult(RESULT_CANCELED,data);
	    finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
