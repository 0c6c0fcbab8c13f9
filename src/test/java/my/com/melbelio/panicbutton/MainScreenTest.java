/*
 * Checks what MainActivity shows when it opens. That covers the panic button and eight contact
 * slots, each tagged with its stored mobile number or "", the dialling code found from the SIM,
 * and a menu leading to the contact list, help and about screens. start is the shared way the
 * other test classes open the main screen.
 */
package my.com.melbelio.panicbutton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * These are the eight slot image views, in slot order 1 to 8.
	 */
	static final int[] SLOTS = { R.id.imgContact1, R.id.imgContact2, R.id.imgContact3, R.id.imgContact4,
			R.id.imgContact5, R.id.imgContact6, R.id.imgContact7, R.id.imgContact8 };

	/**
	 * Returns the activity from Launcher.tap cast to MainActivity; a ClassNotFoundException from
	 * it fails the test.
	 */
	static MainActivity start() {
		try {
			return (MainActivity) Launcher.tap();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void freshStartShowsEightEmptySlotsAndFindsTheSimsDiallingCode() {
		TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The SIM country "my" is what start turns into COUNTRYCODE "60".
		shadowOf(telephony).setSimCountryIso("my");
		MainActivity main = start();

		assertEquals("", main.findViewById(R.id.imgPanic).getTag());
		for (int slot : SLOTS) {
			ImageView image = main.findViewById(slot);
			assertEquals("", image.getTag());
			// An unset slot shows the plain ic_contact drawable.
			assertEquals(R.drawable.ic_contact, shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		// COUNTRYCODE is a static field, so it is read from the class after start has set it.
		assertEquals("60", MainActivity.COUNTRYCODE);
	}

	@Test
	public void savedContactsTagTheirSlots() {
		// Slot 0 (the panic button) and slot 3 are seeded. Each tag comes from the slot's
		// ContactMobile key, and unseeded slots stay "".
		RuntimeEnvironment.getApplication().getSharedPreferences("MyContact", Context.MODE_PRIVATE).edit()
				.putString("Contact0", "Ali").putString("ContactMobile0", "0123456789")
				.putString("Contact3", "Siti").putString("ContactMobile3", "0198765432")
				.putString("ImagePath3", "").commit();
		MainActivity main = start();

		assertEquals("0123456789", main.findViewById(R.id.imgPanic).getTag());
		assertEquals("0198765432", main.findViewById(R.id.imgContact3).getTag());
		assertEquals("", main.findViewById(R.id.imgContact2).getTag());
	}

	@Test
	public void menuOpensContactListHelpAndAbout() {
		MainActivity main = start();
		// A PopupMenu supplies an empty Menu for onCreateOptionsMenu to inflate into, so the three
		// items can be found and selected by id.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.imgPanic)).getMenu();
		main.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		int[] items = { R.id.action_contactList, R.id.action_help, R.id.action_about };
		Class<?>[] screens = { ContactListView.class, Help.class, About.class };
		for (int i = 0; i < items.length; i++) {
			main.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void helpShowsHowToUseTheApp() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		// The help text is reached by position, as the first child of the content view's first
		// child.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		TextView text = (TextView) scroll.getChildAt(0);
		assertEquals(help.getString(R.string.help_desc), text.getText().toString());
	}

	@Test
	public void aboutShowsVersionAndDescription() {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		// The shown text is "Version " plus the package's versionName.
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		assertEquals(about.getString(R.string.about_desc), ((TextView) about.findViewById(R.id.txtDesc)).getText().toString());
	}
}
