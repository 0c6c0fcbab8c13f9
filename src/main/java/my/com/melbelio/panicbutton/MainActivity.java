/*
 * Runs the app's single screen: a panic button and eight contact slots, each slot's view holding
 * that slot's mobile number in its tag, loaded from the "MyContact" preferences. Tapping an empty
 * slot opens a dialog activity whose result fills in the tag and image, and tapping a filled
 * contact places a call. The panic button either asks for the user's own number or opens a timer
 * screen; a result code of 2 then texts the emergency message, with location and time, to every
 * filled slot. onResume registers the SMS sent/delivered receivers that onPause removes, and
 * reloads the slots named by the "Refresh" preference, while a receiver registered in onCreate
 * turns an alert broadcast into a notification and opens the alert screen.
 */
package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Fired by the SMS framework with the send outcome as its result code; its SENT action is what
	 * smsSentReceiver listens for.
	 */
	PendingIntent sentPI;
	/**
	 * Fired when a delivery report arrives, with DELIVERED as its action so smsDeliveredReceiver
	 * can match it.
	 */
	PendingIntent deliveredPI;
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
	/**
	 * Filter for intentReceiver; it matches only broadcasts whose action is exactly the string
	 * added in onCreate.
	 */
	IntentFilter intentFilter;
	private static final int REQUESTCODE = 1;

	/**
	 * Dialling prefix for the SIM's country, set by getCountryCode and used to prefill new contact
	 * numbers and the fallback own-number text. Being static, it keeps its last value across
	 * instances of this screen.
	 */
	public static String COUNTRYCODE = "";
	/**
	 * Each view's tag holds that slot's mobile number, or DEFAULT when the slot is empty;
	 * spoolAllContacts and the click handlers decide by this tag.
	 */
	ImageView imgContact1, imgContact2, imgContact3, imgContact4, imgContact5,
			imgContact6, imgContact7, imgContact8;

	/**
	 * Its tag holds the user's own number (slot 0), which is placed into every outgoing alert
	 * text.
	 */
	ImageView imgPanic;
	/**
	 * Returned for missing preferences and stored as a tag to mark a slot as unset.
	 */
	private static final String DEFAULT = "";
	private static final String EMERGENCY_MESSAGE = "Emergency!! CODE RED Immediate help needed from";

	/**
	 * Only assigned by playAlarmSound; onPause stops it if it is still playing.
	 */
	MediaPlayer player;

	// one listener for every GetLocation, removed when the screen is destroyed
	LocationListener mlocListener = new MyLocationListener();

	/**
	 * Recreated in every onResume and unregistered in every onPause, so registrations stay paired.
	 */
	BroadcastReceiver smsSentReceiver, smsDeliveredReceiver;

	// The minimum distance to change Updates in meters
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 0;

	/**
	 * Order matters here: setContentView must precede findViewById, and the views must be looked
	 * up before getDataFromSharedPreferences sets their tags. Any exception skips the remaining
	 * steps and only shows a toast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {

			// Request code 0 and no flags; the send outcome comes back through a broadcast with
			// action SENT.
			sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);

			deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(
					DELIVERED), 0);
			intentFilter = new IntentFilter();
			intentFilter.addAction("SMS_RECEIVED_ACTION");

			// only senders that hold the app's own signature permission reach the alert
			this.registerReceiver(this.intentReceiver, this.intentFilter, Manifest.permission.ALERT, null);

			// Resets the "Refresh" marker so that the onResume following creation does not reload
			// any slot a second time.
			initializeValueToNo();
			createNoMediaFile();
			initializeContactImages();
			getDataFromSharedPreferences();
			getCountryCode();
		} catch (Exception e) {
			Toast.makeText(this,
					"Fatal error in loading app...Please report to developer",
					Toast.LENGTH_LONG).show();
			Log.e("MainActivity", "error in method onCreate");
			return;
		}

	}

	// Looks up the dialling code for the SIM's country
	private void getCountryCode() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryId = manager.getSimCountryIso().toUpperCase(Locale.ENGLISH);

		// Each entry must be "code,ISO" with a comma, or index 1 throws. For example an entry
		// "44,GB" matches a SIM ISO of "gb" once uppercased and sets COUNTRYCODE to "44"; with no
		// match the field keeps its previous value.
		String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < countryCodes.length; i++) {
			String[] codeAndIso = countryCodes[i].split(",");
			if (codeAndIso[1].trim().equals(countryId.trim())) {
				COUNTRYCODE = codeAndIso[0];
				break;
			}
		}
	}

	/**
	 * Stores "No" under "Refresh", the value onResume treats as nothing to reload; commit writes
	 * synchronously, so the value is in place before the next read.
	 */
	private void initializeValueToNo() {
		// Session class instance
		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"MyContact", Context.MODE_PRIVATE);
		// editor to modify data
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("Refresh", "No");
		editor.commit();
	}

	/**
	 * Caches the nine views from the layout; every other method reads these fields, so this must
	 * run after setContentView and before any tag is set or read.
	 */
	private void initializeContactImages() {
		imgPanic = (ImageView) findViewById(R.id.imgPanic);
		imgContact1 = (ImageView) findViewById(R.id.imgContact1);
		imgContact2 = (ImageView) findViewById(R.id.imgContact2);
		imgContact3 = (ImageView) findViewById(R.id.imgContact3);
		imgContact4 = (ImageView) findViewById(R.id.imgContact4);
		imgContact5 = (ImageView) findViewById(R.id.imgContact5);
		imgContact6 = (ImageView) findViewById(R.id.imgContact6);
		imgContact7 = (ImageView) findViewById(R.id.imgContact7);
		imgContact8 = (ImageView) findViewById(R.id.imgContact8);

	}

	/*
	 * createNoMediaFile()
	 * 
	 * this method creates a .nomedia file so the contact images are not
	 * shown in the android gallery
	 */
	private void createNoMediaFile() {
		Log.d("createNoMediaFile", "inside method");
		final String NOMEDIA = ".nomedia";

		// path for the directory to look for the .nomedia file
		final String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + "PanicButtonContact";
		File dir = new File(file_path);

		// if directory doesn't exist, then create the directory
		if (!dir.exists())
			dir.mkdirs();

		File fFileName = new File(dir, NOMEDIA);

		// file doesn't exist, then create the file
		if (!fFileName.exists()) {
			try {
				Log.d("createNoMediaFile",
						"no .nomediaFile exist. creating now...");
				// A failure here is only printed; startup continues without the marker file.
				fFileName.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each slot N from 0 to 8 reads "ContactN", "ContactMobileN" and "ImagePathN". A slot
	 * counts as set only when both the name and the mobile are present, and then its tag becomes
	 * the mobile; for example a saved "Contact3" with no "ContactMobile3" leaves imgContact3
	 * tagged DEFAULT with the placeholder icon. Slot 0 only receives a tag.
	 */
	private void getDataFromSharedPreferences() {

		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"MyContact", Context.MODE_PRIVATE);
		String strContact = sp.getString("Contact0", DEFAULT);
		String strMobile = sp.getString("ContactMobile0", DEFAULT);
		String strImagePath = sp.getString("ImagePath0", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgPanic.setTag(DEFAULT);
		} else {
			imgPanic.setTag(strMobile);
		}
		strContact = sp.getString("Contact1", DEFAULT);
		strMobile = sp.getString("ContactMobile1", DEFAULT);
		strImagePath = sp.getString("ImagePath1", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact1.setTag(DEFAULT);
			imgContact1.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact1.setTag(strMobile);
			// If the stored path no longer exists, displayImage only shows a toast; the tag set
			// above still marks the slot as filled.
			displayImage(strImagePath, "ImagePath1");
		}

		strContact = sp.getString("Contact2", DEFAULT);
		strMobile = sp.getString("ContactMobile2", DEFAULT);
		strImagePath = sp.getString("ImagePath2", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact2.setTag(DEFAULT);
			imgContact2.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact2.setTag(strMobile);
			displayImage(strImagePath, "ImagePath2");
		}

		strContact = sp.getString("Contact3", DEFAULT);
		strMobile = sp.getString("ContactMobile3", DEFAULT);
		strImagePath = sp.getString("ImagePath3", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact3.setTag(DEFAULT);
			imgContact3.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact3.setTag(strMobile);
			displayImage(strImagePath, "ImagePath3");
		}

		strContact = sp.getString("Contact4", DEFAULT);
		strMobile = sp.getString("ContactMobile4", DEFAULT);
		strImagePath = sp.getString("ImagePath4", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact4.setTag(DEFAULT);
			imgContact4.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact4.setTag(strMobile);
			displayImage(strImagePath, "ImagePath4");
		}

		strContact = sp.getString("Contact5", DEFAULT);
		strMobile = sp.getString("ContactMobile5", DEFAULT);
		strImagePath = sp.getString("ImagePath5", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact5.setTag(DEFAULT);
			imgContact5.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact5.setTag(strMobile);
			displayImage(strImagePath, "ImagePath5");
		}

		strContact = sp.getString("Contact6", DEFAULT);
		strMobile = sp.getString("ContactMobile6", DEFAULT);
		strImagePath = sp.getString("ImagePath6", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact6.setTag(DEFAULT);
			imgContact6.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact6.setTag(strMobile);
			displayImage(strImagePath, "ImagePath6");
		}

		strContact = sp.getString("Contact7", DEFAULT);
		strMobile = sp.getString("ContactMobile7", DEFAULT);
		strImagePath = sp.getString("ImagePath7", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact7.setTag(DEFAULT);
			imgContact7.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact7.setTag(strMobile);
			displayImage(strImagePath, "ImagePath7");
		}

		strContact = sp.getString("Contact8", DEFAULT);
		strMobile = sp.getString("ContactMobile8", DEFAULT);
		strImagePath = sp.getString("ImagePath8", DEFAULT);
		if (strContact.equals(DEFAULT) || strMobile.equals(DEFAULT)) {
			imgContact8.setTag(DEFAULT);
			imgContact8.setImageResource(R.drawable.ic_contact);
		} else {
			imgContact8.setTag(strMobile);
			displayImage(strImagePath, "ImagePath8");
		}
	}

	/**
	 * Picks the contact view by imageID "ImagePath1" to "ImagePath8" and loads the file into it;
	 * any other id changes nothing even when the file exists.
	 */
	private void displayImage(String imagePath, String imageID) {
		File imgFile = new File(imagePath);

		if (imgFile.exists()) {
			if (imageID == "ImagePath1") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact1);
				// Clearing first makes the view reload a file saved at the same path rather than
				// treat an unchanged URI as nothing to do.
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath2") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact2);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath3") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact3);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath4") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact4);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath5") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact5);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath6") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact6);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath7") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact7);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			} else if (imageID == "ImagePath8") {
				ImageView myImage = (ImageView) findViewById(R.id.imgContact8);
				myImage.setImageDrawable(null);
				myImage.setImageURI(Uri.fromFile(imgFile));
			}

		} else {

			// The view keeps whatever it was showing before.
			Toast.makeText(this, "retrieving image error ", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Builds one text, space separated: EMERGENCY_MESSAGE, the name saved as "Contact0", the own
	 * number from imgPanic's tag, the location text and the current date and time, e.g. "...needed
	 * from Me 5551234 latitute 1.5 longitute 2.5" followed by the date. Each number gets its own
	 * send; the sent and delivered outcomes arrive later on the receivers registered in onResume.
	 */
	protected void sendSMS(ArrayList<String> arraySmsNumber) {
		String mydate = DateFormat.getDateTimeInstance().format(
				Calendar.getInstance().getTime());
		// GetLocation also registers mlocListener for updates, but the text it returns comes from
		// the last known fix rather than a fix taken now.
		String latLong = GetLocation();
		// Session class instance
		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"MyContact", Context.MODE_PRIVATE);
		String strContact = sp.getString("Contact0", DEFAULT);

		SmsManager sms = SmsManager.getDefault();
		for (int i = 0; i < arraySmsNumber.size(); i++) {
			// A failure for one number is reported and the loop goes on to the next number.
			try {
				sms.sendTextMessage(
						arraySmsNumber.get(i),
						null,
						EMERGENCY_MESSAGE + " " + strContact + " "
								+ imgPanic.getTag().toString() + " " + latLong
								+ " " + mydate, sentPI, deliveredPI);
				Toast.makeText(this,
						arraySmsNumber.get(i) + " send", Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				Toast.makeText(this,
						"SMS to " + arraySmsNumber.get(i) + " failed", Toast.LENGTH_LONG)
						.show();
				continue;
			}
		}

	}

	/**
	 * ACTION_CALL starts the call directly instead of only opening the dialer; only the case of no
	 * handling activity is caught here.
	 */
	protected void makeCall(String mobileNumber) {
		Intent phoneIntent = new Intent(Intent.ACTION_CALL);
		phoneIntent.setData(Uri.parse("tel:" + mobileNumber));
		try {
			startActivity(phoneIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Call to " + mobileNumber + " failed",
					Toast.LENGTH_SHORT).show();
			Log.d("makeCall", ex.toString());
		}

	}

	/**
	 * Registers the SMS result receivers for as long as the screen is in front, then applies any
	 * slot change recorded under "Refresh" while the screen was away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// RESULT_OK stays silent; result codes not listed here are ignored.
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "Generic failure",
							Toast.LENGTH_LONG).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(MainActivity.this, "No service",
							Toast.LENGTH_LONG).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(MainActivity.this, "Null PDU error",
							Toast.LENGTH_LONG).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(MainActivity.this, "Radio off",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		// Shows a toast only for RESULT_OK and RESULT_CANCELED; other codes are ignored.
		smsDeliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "Sms delivered",
							Toast.LENGTH_LONG).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(), "Sms not delivered",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		// ---register the two BroadcastReceivers when the respective SMS is
		// sent or delivered
		registerReceiver(smsDeliveredReceiver, new IntentFilter(DELIVERED));
		registerReceiver(smsSentReceiver, new IntentFilter(SENT));

		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"MyContact", Context.MODE_PRIVATE);
		// "Refresh" holds "No" or the name of a changed slot: "Contact3", for example, reloads
		// only "ImagePath3" into imgContact3. Any other value, including "Contact0", reruns the
		// full setup used by onCreate.
		String contactObject = sp.getString("Refresh", DEFAULT);
		if (!contactObject.equals("No")) { // a contact was changed
			String imageId = DEFAULT;
			if (contactObject.equals("Contact1"))
				imageId = "ImagePath1";
			else if (contactObject.equals("Contact2"))
				imageId = "ImagePath2";
			else if (contactObject.equals("Contact3"))
				imageId = "ImagePath3";
			else if (contactObject.equals("Contact4"))
				imageId = "ImagePath4";
			else if (contactObject.equals("Contact5"))
				imageId = "ImagePath5";
			else if (contactObject.equals("Contact6"))
				imageId = "ImagePath6";
			else if (contactObject.equals("Contact7"))
				imageId = "ImagePath7";
			else if (contactObject.equals("Contact8"))
				imageId = "ImagePath8";
			else {
				initializeValueToNo();
				createNoMediaFile();
				initializeContactImages();
				getDataFromSharedPreferences();
				return;
			}

			// Only the image is refreshed on this path; the slot's tag stays as it was, and the
			// marker is then reset to "No".
			String strImagePath = sp.getString(imageId, DEFAULT);
			displayImage(strImagePath, imageId);
			initializeValueToNo();
		}
	}

	/**
	 * Removes the receivers added in onResume; if either unregister throws, the exception is
	 * printed and the remaining steps, including stopping the alarm, are skipped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(smsDeliveredReceiver);
			unregisterReceiver(smsSentReceiver);
			if (player != null && player.isPlaying())
				player.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Undoes the registration made in onCreate and drops every location update request that
	 * GetLocation made for mlocListener.
	 */
	@Override
	protected void onDestroy() {
		// Unregister the SMS receiver
		super.onDestroy();
		this.unregisterReceiver(this.intentReceiver);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns true for any item, including unmatched ids, unless starting the screen throws; then
	 * it shows the message and returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean flag = true;
		try {
			switch (item.getItemId()) {
			case R.id.action_contactList:
				Intent i = new Intent(this, ContactListView.class);
				startActivity(i);
				break;

			case R.id.action_help:
				Intent k = new Intent(this, Help.class);
				startActivity(k);
				break;

			case R.id.action_about:
				Intent j = new Intent(this, About.class);
				startActivity(j);
				break;
			}
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
			flag = false;

		}

		return flag;
	}

	/**
	 * Opens MyDialog for the slot id with the prefilled name and number, the slot's current bitmap
	 * under "image" and "from" set to "Main"; its reply reaches onActivityResult under request
	 * code REQUESTCODE.
	 */
	private void myDialog(String id, String contact, String mobile, Bundle mBundle) {

		Intent i = new Intent(this, MyDialog.class);
		i.putExtra("id", id);
		i.putExtra("image", mBundle);
		i.putExtra("contact", contact);
		i.putExtra("mobile", mobile);
		i.putExtra("from", "Main");
		startActivityForResult(i, REQUESTCODE);
	}

	/**
	 * Decides by result code only, not request code: RESULT_OK or 1 stores a slot edit, and 2
	 * sends the alert; RESULT_CANCELED does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED)
			return;

		if (resultCode == Activity.RESULT_OK
				|| resultCode == 1) // save
		{
			// Extras "IMAGE", "CONTACT" (a slot name such as "Contact4") and "MobileNumber" pick
			// the slot and give its new values; data must be non-null on this path.
			Bundle image = data.getBundleExtra("IMAGE");
			String contact_object_name = data.getStringExtra("CONTACT");
			String mobile_number = data.getStringExtra("MobileNumber");
			assignMobileNumberToImageTag(contact_object_name, mobile_number, image);

		} 
		else if (resultCode == Activity.RESULT_OK
				|| resultCode == 2) {

			ArrayList<String> arraySmsNumbers = new ArrayList<String>();
			arraySmsNumbers = spoolAllContacts();

			// With no filled contact slot, nothing is sent.
			if (arraySmsNumbers.isEmpty()) 
			{
				Toast.makeText(MainActivity.this,
						"Please set up your Contacts", 
						Toast.LENGTH_LONG).show();
			}
			else
				sendSMS(arraySmsNumbers);

		}

	}

	/**
	 * Posts a notification whose tap opens AlertMessage with the full text under "sms" and
	 * ISNOTIFICATION set to true. Using id 0 makes each new alert replace the previous one,
	 * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent, and FLAG_AUTO_CANCEL
	 * removes the notification once it is tapped.
	 */
	private void generateNotification(Context context, String message, String sms) {
		int icon = R.drawable.panic_button_app;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, AlertMessage.class);
		notificationIntent.putExtra("sms", sms);
		notificationIntent.putExtra("ISNOTIFICATION", true);

		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(0, notification);
	}

	/**
	 * Starts the alarm clip and a background thread that stops it after 30000 ms (30 seconds); the
	 * finally block releases the player whether the sleep completes or is interrupted.
	 */
	private void playAlarmSound() {
		player = MediaPlayer.create(MainActivity.this, R.raw.alarm);
		player.start();
		// timer to stop playing after 30 seconds
		Thread timer = new Thread() {
			@Override
			public void run() {
				try {
					sleep(30000);
					player.stop();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				} finally {
					player.release(); 
				}
			}
		};

		timer.start();
		Log.d("player", "problem");
	}

	/**
	 * Registered in onCreate and removed in onDestroy; the broadcast must carry its text as an
	 * "sms" extra. It shows a toast, posts a notification, and then starts AlertMessage with the
	 * same text.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Show the received broadcast in a Toast and start the result
			// activity
			String message = "Alert activiated !";
			Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG)
					.show();
			String display = "";

			// the notification shows the message from its fourth word on
			String[] strArray = intent.getExtras().getString("sms").split(" ");
			// Example: "Emergency!! CODE RED Immediate help needed" becomes "Immediate help needed
			// ", since words 0 to 2 are dropped and each kept word is followed by a space.
			for (int i = 0; i < strArray.length; i++) {
				if (i >= 3)
					display += strArray[i] + " ";
			}

			generateNotification(context, display, intent.getExtras().getString("sms"));

			Intent i = new Intent(MainActivity.this, AlertMessage.class);
			i.putExtra("sms", intent.getExtras().getString("sms"));
			startActivity(i);

		}
	};

	protected void startActivityForResults(Intent i) {

	}

	/**
	 * Updates the views only, and writes nothing to preferences. "Contact0" sets only the panic
	 * tag, while slots 1 to 8 also show the "returnImage" bitmap, so image must be non-null for
	 * them; an unknown name changes nothing.
	 */
	private void assignMobileNumberToImageTag(String contact_object_name,
			String mobile_number, Bundle image) {

		if (contact_object_name.equals("Contact0")) {
			imgPanic.setTag(mobile_number);
		} else if (contact_object_name.equals("Contact1")) {
			imgContact1.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact1.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact2")) {
			imgContact2.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact2.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact3")) {
			imgContact3.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact3.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact4")) {
			imgContact4.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact4.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact5")) {
			imgContact5.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact5.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact6")) {
			imgContact6.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact6.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact7")) {
			imgContact7.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact7.setImageBitmap(bmp);
		} else if (contact_object_name.equals("Contact8")) {
			imgContact8.setTag(mobile_number);
			Bitmap bmp = (Bitmap) image.getParcelable("returnImage");
			imgContact8.setImageBitmap(bmp);
		}
	}

	/**
	 * Collects the tags of slots 1 to 8 in slot order, skipping DEFAULT; the own number in
	 * imgPanic is never included. With only slots 2 and 5 filled, the result is a two-element list
	 * holding those two numbers in that order.
	 */
	private ArrayList<String> spoolAllContacts() {

		ArrayList<String> smsArrayList = new ArrayList<String>();

		if (!imgContact1.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact1.getTag().toString());

		if (!imgContact2.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact2.getTag().toString());

		if (!imgContact3.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact3.getTag().toString());

		if (!imgContact4.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact4.getTag().toString());

		if (!imgContact5.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact5.getTag().toString());

		if (!imgContact6.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact6.getTag().toString());

		if (!imgContact7.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact7.getTag().toString());

		if (!imgContact8.getTag().equals(DEFAULT))
			smsArrayList.add(imgContact8.getTag().toString());

		return smsArrayList;
	}

	/**
	 * With no own number saved, opens MyDialog for slot 0 so the user can enter it; otherwise
	 * opens TimerDialog, and a result code of 2 in onActivityResult then sends the alert.
	 */
	public void onClickPanic(View v) {
		try {

			if (imgPanic.getTag().equals(DEFAULT)) {
				// The drawing cache supplies the bitmap currently shown, which is passed to the
				// dialog as "imagebitmap".
				imgPanic.buildDrawingCache();
				Bitmap image = imgPanic.getDrawingCache();
				Bundle extras = new Bundle();
				extras.putParcelable("imagebitmap", image);
				
				String lineNumber = COUNTRYCODE + "this phone number";
				TelephonyManager mTelephonyMgr =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
					try{
						// When getLine1Number returns an empty or null value, the fallback is the
						// country code followed by placeholder text.
						lineNumber = mTelephonyMgr.getLine1Number();
						if(lineNumber.equals(""))
							lineNumber = COUNTRYCODE + "this phone number";
					}
					catch(NullPointerException npe) {
						lineNumber = COUNTRYCODE + "this phone number";
					}
					myDialog("0", "My Name", lineNumber, extras);
			} else // start the timer
			{
				Intent i = new Intent(this, TimerDialog.class);
				startActivityForResult(i, 2);
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * An empty slot opens MyDialog prefilled with "Name" and COUNTRYCODE as the start of the
	 * number, and a filled slot calls the number in its tag; onClickContact2 to onClickContact8
	 * follow the same pattern with their own slot ids.
	 */
	public void onClickContact1(View v) {
		if (imgContact1.getTag().equals(DEFAULT)) {
			imgContact1.buildDrawingCache();
			Bitmap image = imgContact1.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("1", "Name", COUNTRYCODE, extras);
		} else
			makeCall(imgContact1.getTag().toString());
	}

	public void onClickContact2(View v) {
		if (imgContact2.getTag().equals(DEFAULT)) {
			imgContact2.buildDrawingCache();
			Bitmap image = imgContact2.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("2", "Name", COUNTRYCODE, extras);
		} else 
			makeCall(imgContact2.getTag().toString());

	}

	public void onClickContact3(View v) {
		if (imgContact3.getTag().equals(DEFAULT)) {
			imgContact3.buildDrawingCache();
			Bitmap image = imgContact3.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("3", "Name", COUNTRYCODE, extras);
		} else 
			makeCall(imgContact3.getTag().toString());

	}

	public void onClickContact4(View v) {
		if (imgContact4.getTag().equals(DEFAULT)) {
			imgContact4.buildDrawingCache();
			Bitmap image = imgContact4.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("4", "Name", COUNTRYCODE, extras);
		} else 
			makeCall(imgContact4.getTag().toString());

	}

	public void onClickContact5(View v) {
		if (imgContact5.getTag().equals(DEFAULT)) {
			imgContact5.buildDrawingCache();
			Bitmap image = imgContact5.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("5", "Name", COUNTRYCODE, extras);
		} else 
			makeCall(imgContact5.getTag().toString());

	}

	public void onClickContact6(View v) {
		if (imgContact6.getTag().equals(DEFAULT)) {
			imgContact6.buildDrawingCache();
			Bitmap image = imgContact6.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("6", "Name", COUNTRYCODE, extras);
		} else 
			makeCall(imgContact6.getTag().toString());

	}

	public void onClickContact7(View v) {
		if (imgContact7.getTag().equals(DEFAULT)) {
			imgContact7.buildDrawingCache();
			Bitmap image = imgContact7.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("7", "Name", COUNTRYCODE, extras);
		} else 
			makeCall(imgContact7.getTag().toString());

	}

	public void onClickContact8(View v) {
		if (imgContact8.getTag().equals(DEFAULT)) {
			imgContact8.buildDrawingCache();
			Bitmap image = imgContact8.getDrawingCache();
			Bundle extras = new Bundle();
			extras.putParcelable("imagebitmap", image);
			myDialog("8", "Name", COUNTRYCODE, extras);

		} else 
			makeCall(imgContact8.getTag().toString());

	}

	/*
	 * returns the last known location as text, or an empty string if none
	 */

	public String GetLocation() {
		// Returns location text for the alert: the unknown text when no provider is enabled,
		// otherwise the cached fix from GPS or the network, or an empty string when neither has
		// one.
		LocationManager mlocManager;
		String latLong = "";
		boolean canGetLocation = false;

		// ---use the LocationManager class to obtain GPS locations---
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registers for GPS updates before checking whether GPS is enabled; with both minimums at
		// zero, updates arrive as often as the provider delivers them.
		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
				MIN_DISTANCE_CHANGE_FOR_UPDATES, mlocListener);

		boolean isGPSEnabled = mlocManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = mlocManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// GPS's last fix is tried first, and the network's only when GPS left latLong empty.
		if (!isGPSEnabled && !isNetworkEnabled) {
			// no network provider is enabled
			latLong = "Unknown Latitute/Longiture";
		} else {
			// First get location from GPS provider
			if (isGPSEnabled) {
				if (!canGetLocation) {
					mlocManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, mlocListener);
					Log.d("GPS Enabled", "GPS Enabled");
					if (mlocManager != null) {
						Location location = mlocManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location != null) {
							// For latitude 1.5 and longitude 2.5 this gives "latitute 1.5
							// longitute 2.5".
							latLong = "latitute " + location.getLatitude()
									+ " longitute " + location.getLongitude();

						}
					}
				}
			}

			// network provider
			if (isNetworkEnabled && latLong.equals("")) {
				if (!canGetLocation) {
					mlocManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, mlocListener);
					Log.d("Network Enabled", "Network Enabled");
					if (mlocManager != null) {
						Location location = mlocManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							latLong = "latitute " + location.getLatitude()
									+ " longitute " + location.getLongitude();
						}
					}
				}
			}
		}
		return latLong;
	}

}
