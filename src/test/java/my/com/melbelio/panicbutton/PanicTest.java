/*
 * Tests the panic flow. Tapping a saved panic button opens TimerDialog; unless it is cancelled, it
 * finishes with result code 2, and MainActivity then texts every other stored contact with the
 * owner's name, number and location. setUp seeds the owner in slot 0 and contacts in slots 1 and
 * 4, and gives the GPS and network providers different last fixes so the SMS text shows which one
 * was read. Other tests cover GetLocation's fallback order, removal of the location listener on
 * destroy, and the toasts for sent and delivery reports.
 */
package my.com.melbelio.panicbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {

	/**
	 * This is the shadow of the app's LocationManager, kept so tests can change providers and
	 * fixes after the activity starts.
	 */
	ShadowLocationManager gps;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyContact", Context.MODE_PRIVATE).edit()
				.putString("Contact0", "Ali").putString("ContactMobile0", "0123456789")
				.putString("Contact1", "Ahmad").putString("ContactMobile1", "0134567890").putString("ImagePath1", "")
				.putString("Contact4", "Mei Ling").putString("ContactMobile4", "0198765432").putString("ImagePath4", "")
				.commit();
		// The shadow SmsManager's record of the last sent message is cleared here, so the
		// assertNull checks show that this test sent nothing.
		sms().clearLastSentTextMessageParams();
		gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// GPS reports 3.139/101.6869 and network reports 3.2/101.7, so each expected string names
		// its source.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 3.139, 101.6869));
		gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 3.2, 101.7));
	}

	static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	static ShadowSmsManager sms() {
		// The shadow records only the last sendTextMessage call made through the default
		// SmsManager.
		return shadowOf(SmsManager.getDefault());
	}

	/** Taps the set panic button and opens the countdown that it starts. */
	static Activity countdown(MainActivity main) {
		// Because slot 0 has a number, the tap opens the countdown instead of the contact dialog.
		main.findViewById(R.id.imgPanic).performClick();
		Activity timer = ContactsTest.open(main);
		assertEquals(TimerDialog.class, timer.getClass());
		return timer;
	}

	@Test
	public void afterTheCountdownEveryContactGetsTheEmergencySms() {
		MainActivity main = MainScreenTest.start();
		Activity timer = countdown(main);
		// The countdown's first shown value is 4.
		assertEquals("executing in ...: 4", ContactsTest.text(timer, R.id.textView1));
		// Five seconds of idling lets the countdown run out, and the timer then finishes with
		// result code 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, shadowOf(timer).getResultCode());
		ContactsTest.handBack(main, timer);

		assertTrue(ShadowToast.showedToast("0134567890 send"));
		assertTrue(ShadowToast.showedToast("0198765432 send"));
		// Only the last send is recorded. Slot 4 is texted after slot 1, so the recorded
		// destination is 0198765432, and each send is toasted as "<number> send".
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("0198765432", sent.getDestinationAddress());
		assertTrue(sent.getText(), sent.getText().startsWith(
				"Emergency!! CODE RED Immediate help needed from Ali 0123456789 latitute 3.139 longitute 101.6869 "));
		// Each send carries the activity's sentPI and deliveredPI, so reports come back as the
		// broadcasts checked in deliveryReportsAreToasted.
		assertEquals(main.sentPI, sent.getSentIntent());
		assertEquals(main.deliveredPI, sent.getDeliveryIntent());
	}

	@Test
	public void cancelledCountdownSendsNothing() {
		MainActivity main = MainScreenTest.start();
		Activity timer = countdown(main);
		timer.findViewById(R.id.btnCancel).performClick();
		ContactsTest.handBack(main, timer);
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void withoutContactsNothingIsSent() {
		// Blanking the names in slots 1 and 4 leaves only the owner, so the send stops with a
		// toast.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyContact", Context.MODE_PRIVATE).edit()
				.putString("Contact1", "").putString("Contact4", "").commit();
		MainActivity main = MainScreenTest.start();
		Activity timer = countdown(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ContactsTest.handBack(main, timer);
		assertEquals("Please set up your Contacts", ShadowToast.getTextOfLatestToast());
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void locationComesFromGpsThenNetworkElseUnknown() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// GPS is used while it is enabled and has a last fix.
		assertEquals("latitute 3.139 longitute 101.6869", main.GetLocation());
		main.GetLocation();
		// After two calls there is still exactly one GPS listener, and it is a MyLocationListener.
		assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0) instanceof MyLocationListener);
		// With no GPS fix, the network fix is used.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertEquals("latitute 3.2 longitute 101.7", main.GetLocation());
		// A disabled GPS provider also falls back to network.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("latitute 3.2 longitute 101.7", main.GetLocation());
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers disabled, GetLocation returns this fixed text.
		assertEquals("Unknown Latitute/Longiture", main.GetLocation());
		// Destroying the activity leaves no listener on either provider.
		controller.pause().stop().destroy();
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void deliveryReportsAreToasted() {
		MainActivity main = MainScreenTest.start();
		Object[][] reports = { { "SMS_SENT", SmsManager.RESULT_ERROR_GENERIC_FAILURE, "Generic failure" },
				{ "SMS_SENT", SmsManager.RESULT_ERROR_NO_SERVICE, "No service" },
				{ "SMS_SENT", SmsManager.RESULT_ERROR_NULL_PDU, "Null PDU error" },
				{ "SMS_SENT", SmsManager.RESULT_ERROR_RADIO_OFF, "Radio off" },
				{ "SMS_DELIVERED", Activity.RESULT_OK, "Sms delivered" },
				{ "SMS_DELIVERED", Activity.RESULT_CANCELED, "Sms not delivered" } };
		for (Object[] report : reports) {
			// The initial result code passed here is what the receiver reads with getResultCode;
			// each code maps to its own toast text.
			main.sendOrderedBroadcast(new Intent((String) report[0]), null, null, null, (Integer) report[1], null, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(report[2], ShadowToast.getTextOfLatestToast());
		}
	}
}
