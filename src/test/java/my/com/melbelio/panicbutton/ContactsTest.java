/*
 * Exercises the contact screens end to end under Robolectric. Taps on the main screen's panic
 * button or a contact slot open a dialog activity, and the test fills it, saves it and hands the
 * result back to the activity that started it. The helpers open, handBack and fill chain these
 * steps, because Robolectric only records started activities and results and does not deliver
 * them. Assertions read the "MyContact" preferences, where slot n keeps Contact n, ContactMobile n
 * and ImagePath n, and they also check the tags and drawables of the main screen's image views.
 * The tests also cover the list's edit and delete flow, its "Refresh" key and the form's
 * validation toasts.
 */
package my.com.melbelio.panicbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

	/**
	 * The app's "MyContact" preferences are opened in setUp so a test can seed slots before an
	 * activity starts and can read back what a save wrote.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Setting the SIM country to "my" is what gives the dialogs their "60" prefix, the
		// dialling code the main screen derives from it (see MainScreenTest).
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("my");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyContact", Context.MODE_PRIVATE);
	}

	/** Starts the activity that the given one has just started, as Android does. */
	static Activity open(Activity from) {
		// getNextStartedActivity takes and removes the next intent recorded by startActivity, so
		// successive calls open started activities in the order they were started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The class is looked up from the component name and built with the same intent, so
			// extras such as "id" reach the new activity; setup runs create, start and resume.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			// An intent whose component names no loadable class fails the test here, so callers do
			// not have to handle a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Hands the finished activity's result back to the activity that started it. */
	static void handBack(Activity from, Activity finished) {
		// Only a finishing activity has a final result, so this catches a save or cancel that left
		// the dialog open.
		assertTrue(finished.isFinishing());
		// receiveResult matches the finished activity's own intent against the requests that from
		// recorded to find the request code, then calls from's onActivityResult with the result
		// code and data.
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * Returns the same dialog so a save can go straight into handBack; when validation fails the
	 * dialog stays open (see saveChecksTheFields).
	 */
	static Activity fill(Activity dialog, String name, String mobile) {
		((EditText) dialog.findViewById(R.id.etContactName)).setText(name);
		((EditText) dialog.findViewById(R.id.etMobileNumber)).setText(mobile);
		dialog.findViewById(R.id.btnSave).performClick();
		return dialog;
	}

	/**
	 * Works for EditText as well as TextView, since both expose getText.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void ownerSetsUpThePanicButton() {
		MainActivity main = MainScreenTest.start();
		main.findViewById(R.id.imgPanic).performClick();
		Activity dialog = open(main);
		// The panic button is slot "0". Its dialog opens with the owner placeholders and with
		// Delete disabled, because nothing is saved yet.
		assertEquals("0", dialog.getIntent().getStringExtra("id"));
		assertEquals("My Name", text(dialog, R.id.etContactName));
		// This is the country code from setUp followed by the placeholder text, which is shown
		// because the SIM reports no line number.
		assertEquals("60this phone number", text(dialog, R.id.etMobileNumber));
		assertFalse(dialog.findViewById(R.id.btnDelete).isEnabled());

		handBack(main, fill(dialog, "Ali", "0123456789"));
		assertEquals("Ali", prefs.getString("Contact0", ""));
		// The typed "0123456789" is stored as 012-345-6789, but the button's tag keeps the digits
		// as typed.
		assertEquals("012-345-6789", prefs.getString("ContactMobile0", ""));
		// Even the panic slot gets an image saved under PanicButtonContact, named after its slot
		// id.
		assertTrue(prefs.getString("ImagePath0", "").endsWith("/PanicButtonContact/contact0.png"));
		assertEquals("0123456789", main.findViewById(R.id.imgPanic).getTag());
	}

	@Test
	public void ownerSeesThePhonesLineNumber() {
		// When the SIM reports a line number, the panic dialog shows that number in place of the
		// placeholder.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("0161234567");
		MainActivity main = MainScreenTest.start();
		main.findViewById(R.id.imgPanic).performClick();
		assertEquals("0161234567", text(open(main), R.id.etMobileNumber));
	}

	@Test
	public void contactsAreAssignedToTheirSlotsAndCalled() {
		MainActivity main = MainScreenTest.start();
		// Each row holds the slot id, the name and the mobile number; row i goes with slots[i].
		String[][] contacts = { { "1", "Ahmad", "0123456789" }, { "2", "Mei Ling", "0198765432" } };
		int[] slots = { R.id.imgContact1, R.id.imgContact2 };
		for (int i = 0; i < slots.length; i++) {
			main.findViewById(slots[i]).performClick();
			Activity dialog = open(main);
			assertEquals(contacts[i][0], dialog.getIntent().getStringExtra("id"));
			// An empty slot's dialog shows "Name", the bare "60" and the assign icon.
			assertEquals("Name", text(dialog, R.id.etContactName));
			assertEquals("60", text(dialog, R.id.etMobileNumber));
			ImageView icon = dialog.findViewById(R.id.iconContact);
			assertEquals(R.drawable.ic_contact_assign, shadowOf(icon.getDrawable()).getCreatedFromResId());

			handBack(main, fill(dialog, contacts[i][1], contacts[i][2]));
			assertEquals(contacts[i][1], prefs.getString("Contact" + contacts[i][0], ""));
			// A save writes contact<id>.png to external storage and stores that absolute path
			// under ImagePath<id>.
			File saved = new File(Environment.getExternalStorageDirectory(), "PanicButtonContact/contact" + contacts[i][0] + ".png");
			assertEquals(saved.getAbsolutePath(), prefs.getString("ImagePath" + contacts[i][0], ""));
			assertTrue(saved.exists());
			ImageView slot = main.findViewById(slots[i]);
			assertEquals(contacts[i][2], slot.getTag());
			// After the result comes back, the slot shows the saved picture as a bitmap and is
			// tagged with the mobile number.
			assertTrue(slot.getDrawable() instanceof BitmapDrawable);
		}

		main.findViewById(R.id.imgContact3).performClick();
		Activity dialog = open(main);
		// Cancel finishes the dialog without saving, so slot 3 keeps an empty tag and has no
		// stored name.
		dialog.findViewById(R.id.btnCancel).performClick();
		handBack(main, dialog);
		assertEquals("", main.findViewById(R.id.imgContact3).getTag());
		assertEquals("", prefs.getString("Contact3", ""));

		// Tapping a slot that already has a number places an ACTION_CALL to it instead of opening
		// the dialog.
		main.findViewById(R.id.imgContact2).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0198765432", call.getDataString());
	}

	@Test
	public void contactListEditsAndDeletesContacts() {
		// Slots 0, 2 and 5 are seeded, and slot 0 has no ImagePath key. The list shows all three
		// rows and titles slot 0 as the panic button setting.
		prefs.edit().putString("Contact0", "Ali").putString("ContactMobile0", "0123456789")
				.putString("Contact2", "Ahmad").putString("ContactMobile2", "0134567890").putString("ImagePath2", "")
				.putString("Contact5", "Mei Ling").putString("ContactMobile5", "0198765432").putString("ImagePath5", "")
				.commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		shadowOf(main).clickMenuItem(R.id.action_contactList);
		// main is paused while the list is in front so that the later resume runs its refresh from
		// the "Refresh" key.
		controller.pause();
		Activity list = open(main);
		ListView listView = list.findViewById(R.id.listContacts);
		assertEquals(3, listView.getAdapter().getCount());
		// populateItems lays out the adapter's rows as child views, so their texts can be read by
		// position.
		shadowOf(listView).populateItems();
		String[] titles = { "Panic button Setting", "Contact 2", "Contact 5" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) listView.getChildAt(i).findViewById(R.id.tvDisplayTitle)).getText().toString());
		assertEquals("Mei Ling", ((TextView) listView.getChildAt(2).findViewById(R.id.tvName)).getText().toString());

		// Row 1 is slot 2, so its dialog opens with the saved name and with Delete enabled.
		shadowOf(listView).performItemClick(1);
		Activity dialog = open(list);
		assertEquals("2", dialog.getIntent().getStringExtra("id"));
		assertEquals("Ahmad", text(dialog, R.id.etContactName));
		assertTrue(dialog.findViewById(R.id.btnDelete).isEnabled());
		handBack(list, fill(dialog, "Ahmad Zaki", "0134567890"));
		// The list reloads after the result, so row 1 now shows the edited name.
		shadowOf(listView).populateItems();
		assertEquals("Ahmad Zaki", ((TextView) listView.getChildAt(1).findViewById(R.id.tvName)).getText().toString());

		shadowOf(listView).performItemClick(2);
		dialog = open(list);
		dialog.findViewById(R.id.btnDelete).performClick();
		// Delete first asks for confirmation. The positive button clears slot 5, and idling the
		// looper runs any work that was posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The default "x" tells a value cleared to "" apart from a key that is missing.
		assertEquals("", prefs.getString("Contact5", "x"));
		assertEquals("image deleted", shadowOf(dialog).getResultIntent().getStringExtra("CONTACT"));
		handBack(list, dialog);
		assertEquals(2, listView.getAdapter().getCount());

		// Back copies the last result text into "Refresh", starts MainActivity again and finishes
		// the list.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("image deleted", prefs.getString("Refresh", ""));
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(list.isFinishing());
		// On resume main reads "Refresh" as "image deleted", empties slot 5's tag and sets the key
		// to "No".
		controller.resume();
		assertEquals("", main.findViewById(R.id.imgContact5).getTag());
		assertEquals("No", prefs.getString("Refresh", ""));
	}

	@Test
	public void upFromTheListShowsTheEditedSlotsImage() {
		// The empty image path leaves slot 2 with no drawable when main first starts.
		prefs.edit().putString("Contact2", "Ahmad").putString("ContactMobile2", "0134567890").putString("ImagePath2", "").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertNull(((ImageView) main.findViewById(R.id.imgContact2)).getDrawable());
		shadowOf(main).clickMenuItem(R.id.action_contactList);
		controller.pause();
		Activity list = open(main);
		// Position 0 is slot 2, because it is the only saved contact.
		shadowOf((ListView) list.findViewById(R.id.listContacts)).performItemClick(0);
		handBack(list, fill(open(list), "Ahmad", "0134567890"));
		// Up stores the edited slot's key "Contact2" in "Refresh", so main reloads only that
		// slot's image when it resumes.
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("Contact2", prefs.getString("Refresh", ""));
		assertTrue(list.isFinishing());
		controller.resume();
		assertTrue(((ImageView) main.findViewById(R.id.imgContact2)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void saveChecksTheFields() {
		MainActivity main = MainScreenTest.start();
		main.findViewById(R.id.imgContact1).performClick();
		Activity dialog = open(main);
		// Each case is a name, a mobile number and the expected toast. "Name" is the placeholder
		// and counts as no name, and "012 345" fails the number check.
		String[][] cases = { { "", "0123456789", "Please enter Contact Name/Mobile Number" },
				{ "Ahmad", "", "Please enter Contact Name/Mobile Number" },
				{ "Name", "0123456789", "Please enter Contact Name" },
				{ "Ahmad", "012 345", "Invalid phone number" } };
		for (String[] c : cases) {
			fill(dialog, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// Every failing case keeps the dialog open, and afterwards nothing has been stored for
			// slot 1.
			assertFalse(dialog.isFinishing());
		}
		assertEquals("", prefs.getString("Contact1", ""));
	}
}
