/*
 * Reacts to incoming SMS broadcasts by rebuilding the text from the "pdus" extra and checking its
 * first space-separated word. If that word is exactly "Emergency!!", the full body is rebroadcast
 * to this app's own package under action "SMS_RECEIVED_ACTION" with extra "sms"; any other first
 * word is shown in a toast. Any exception is logged and dropped.
 */
package my.com.melbelio.panicbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SMSReceiver extends BroadcastReceiver {
	MediaPlayer player;
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		    Bundle bundle = intent.getExtras();
		    SmsMessage[] msgs = null;
		    String sender = "";
		    String body = "";
		    String app = "";
		    if (bundle != null)
		    {
		        Object[] pdus = (Object[]) bundle.get("pdus");
		        msgs = new SmsMessage[pdus.length];
		                
		       // Parts of a multipart message are joined in order into body, while the sender is
		       // read from the first part only.
		       for (int i=0; i<msgs.length; i++){
		            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
		            if (i==0) {
		            	sender += msgs[i].getOriginatingAddress();                     
		            }
		            body += msgs[i].getMessageBody().toString();
		        }
		       
		       // For "Emergency!! at mall", words[0] is "Emergency!!"; a body that starts with a
		       // space yields an empty first word, so app stays empty.
		       String[] words = body.split(" "); 
				  if(words != null){
					  if(words[0].length() > 0) {
						  app = words[0];
					  }
					  else{
						  Toast.makeText(context,"Empty string", Toast.LENGTH_SHORT).show();
					  }
				  }
				  else{
					  Toast.makeText(context, "Error in reading data", Toast.LENGTH_SHORT).show();
				  }
		      
				  if(app.equals("Emergency!!")){
			            Intent myIntent = new Intent();
			            myIntent.setAction("SMS_RECEIVED_ACTION");
			            // Limits delivery of the rebroadcast to receivers in this app's package.
			            myIntent.setPackage(context.getPackageName());
			            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            myIntent.putExtra("sms", body);  
			            context.sendBroadcast(myIntent);
		        } 
		        else{
		        	Toast.makeText(context, "from others : "+app, Toast.LENGTH_LONG).show();
		        }
				  
		        Log.d("SMSReceiver", sender);           
		    }                 
		}catch(Exception e){
			Log.e("SMSReceiver", "onReceive method");
		}
	}                               
    
}
