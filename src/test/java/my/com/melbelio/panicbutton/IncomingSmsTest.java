/*
 * Drives the app's SMS handling by broadcasting SMS_RECEIVED with PDUs built here, then checks
 * what the app raises: toasts, a notification and the AlertMessage screen with its vibration and
 * sound. A CODE RED body split over two PDUs must reach the alert whole, and tapping the
 * notification later must open the alert again. Other messages are only toasted. Broadcasts sent
 * from another package's context raise nothing.
 */
package my.com.melbelio.panicbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

	/**
	 * The alert screen shows the text after "CODE RED " with a trailing space added; see message
	 * in the first test.
	 */
	static final String BODY = "Emergency!! CODE RED Immediate help needed from Ali 0123456789 latitute 3.139 longitute 101.6869";

	/** An SMS-DELIVER PDU from 0123456789, its body in the GSM 7-bit alphabet, as the network sends it. */
	static byte[] pdu(String body) throws Exception {
		// The header bytes are the same on every call, so only the body differs between PDUs.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, 0x0a, (byte) 0x81, 0x10, 0x32, 0x54, 0x76, (byte) 0x98, 0x00, 0x00,
				0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00 });
		// stringToGsm7BitPacked puts the septet count in front of the packed text, so no separate
		// length byte is written.
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
		return pdu.toByteArray();
	}

	static void receive(String... parts) throws Exception {
		// Each part becomes one PDU, in order, and all of them go out in a single broadcast, as a
		// multipart message arrives.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(parts[i]);
		// The "format" extra tells the parser these are 3GPP PDUs. Idling the main looper runs the
		// receiver before receive returns.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emergencySmsRaisesNotificationAndAlarmScreen() throws Exception {
		Launcher.installPhone();
		MainActivity main = MainScreenTest.start();
		// Splitting at character 40 makes the body arrive in two PDUs.
		receive(BODY.substring(0, 40), BODY.substring(40));
		String message = "Immediate help needed from Ali 0123456789 latitute 3.139 longitute 101.6869 ";

		assertTrue(ShadowToast.showedToast("Alert activiated !"));
		NotificationManager notifications = main.getSystemService(NotificationManager.class);
		// The notification is posted with id 0.
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(message, notification.tickerText);
		assertEquals(AlertMessage.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// The receiver also starts AlertMessage directly, with the whole body in the "sms" extra.
		AlertMessage alert = (AlertMessage) ContactsTest.open(main);
		assertEquals(BODY, alert.getIntent().getStringExtra("sms"));
		assertEquals("CODE RED", ContactsTest.text(alert, R.id.tvCodeRed));
		assertEquals(message, ContactsTest.text(alert, R.id.tvAlertMessage));
		ShadowVibrator vibrator = shadowOf(alert.getSystemService(Vibrator.class));
		// Opening the alert vibrates for 300 ms and starts its player.
		assertEquals(300, vibrator.getMilliseconds());
		assertTrue(alert.player.isPlaying());

		alert.findViewById(R.id.btnCancel).performClick();
		assertFalse(alert.player.isPlaying());
		assertTrue(alert.isFinishing());

		// later the notification is tapped: Android sends its content intent
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(vibrator.isVibrating());
		notification.contentIntent.send();
		AlertMessage tapped = (AlertMessage) ContactsTest.open(main);
		assertEquals("CODE RED", ContactsTest.text(tapped, R.id.tvCodeRed));
		assertEquals(message, ContactsTest.text(tapped, R.id.tvAlertMessage));
		assertTrue(vibrator.isVibrating());
		assertTrue(tapped.player.isPlaying());

		// a second alert's notification carries its own body, not the first one's
		String second = "Emergency!! CODE RED Immediate help needed from Siti 0198765432";
		receive(second);
		// The second alert reuses id 0 and replaces the first notification. Its content intent
		// must carry the new body rather than the first one.
		Notification latest = shadowOf(notifications).getNotification(0);
		assertEquals(second, shadowOf(latest.contentIntent).getSavedIntent().getStringExtra("sms"));
	}

	@Test
	public void otherSmsIsOnlyToastedAndOtherAppsRaiseNoAlert() throws Exception {
		MainActivity main = MainScreenTest.start();
		receive("Hello, are you home?");
		// A message without the alert text is only toasted with the "from others : " prefix; the
		// shown text here is "Hello,".
		assertEquals("from others : Hello,", ShadowToast.getTextOfLatestToast());
		receive("");
		// An empty body toasts "Empty string" first and then the prefix on its own.
		assertTrue(ShadowToast.showedToast("Empty string"));
		assertEquals("from others : ", ShadowToast.getTextOfLatestToast());

		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(main.getPackageManager()).installPackage(other);
		Context otherApp = main.createPackageContext(other.packageName, 0);
		// Broadcasts from another package, with or without an "sms" extra, leave the last toast
		// unchanged, start no activity and post no notification.
		otherApp.sendBroadcast(new Intent("SMS_RECEIVED_ACTION").putExtra("sms", BODY));
		otherApp.sendBroadcast(new Intent("SMS_RECEIVED_ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from others : ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());
	}
}
