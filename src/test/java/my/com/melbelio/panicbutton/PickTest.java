/*
 * Tests how the contact dialog fills itself from pickers. Picking a phone contact sets the name,
 * the mobile number with its separators removed, and the photo. Picking an image scales it to the
 * icon's 240x270 and turns it by its EXIF orientation, while a file that is not an image is
 * refused with a toast. Test images are inserted into the MediaStore with their file path in DATA,
 * and the resulting content Uri is returned to the dialog. The last test checks that
 * ScaledBitmap.ConvertBitmap samples a large image down.
 */
package my.com.melbelio.panicbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickTest {

	/**
	 * The application's content resolver, into which tests insert contact, phone and image rows.
	 */
	ContentResolver resolver;

	@Before
	public void setUp() {
		Launcher.installPhone();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A picture whose top half is red and bottom half blue. */
	static Bitmap picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Blue is painted first and a red rectangle then covers rows 0 to height/2, so the
		// picture's orientation can be read from single pixels.
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(0, 0, width, height / 2, red);
		return bitmap;
	}

	Uri storeImage(Bitmap bitmap, Bitmap.CompressFormat format, String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality is 100, and the caller picks JPEG or PNG.
			bitmap.compress(format, 100, out);
		}
		return store(file);
	}

	Uri store(File file) {
		ContentValues values = new ContentValues();
		// The row records the file's path in DATA, and insert returns the content Uri handed to
		// the dialog.
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	static Activity slotDialog(int slot) {
		MainActivity main = MainScreenTest.start();
		main.findViewById(slot).performClick();
		return ContactsTest.open(main);
	}

	@Test
	public void pickedContactFillsNameMobileAndPhoto() {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		picture(20, 30).compress(Bitmap.CompressFormat.PNG, 100, photo);
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, "Nurul Huda");
		contact.put(Contacts.Photo.PHOTO, photo.toByteArray());
		Uri picked = resolver.insert(Contacts.CONTENT_URI, contact);
		// The home entry is inserted first and the mobile entry second; the dialog ends up showing
		// the mobile number.
		String[][] phones = { { "03-1234 5678", "" + Phone.TYPE_HOME }, { "012-345 6789", "" + Phone.TYPE_MOBILE } };
		for (String[] phone : phones) {
			ContentValues values = new ContentValues();
			values.put(Phone.CONTACT_ID, picked.getLastPathSegment());
			values.put(Phone.NUMBER, phone[0]);
			values.put(Phone.TYPE, phone[1]);
			resolver.insert(Phone.CONTENT_URI, values);
		}

		Activity dialog = slotDialog(R.id.imgContact1);
		long now = SystemClock.uptimeMillis();
		// A touch down on the name field, not a click, is what starts the contact pick.
		dialog.findViewById(R.id.etContactName).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent pick = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		// The picked contact's Uri is delivered against the pick request.
		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		assertEquals("Nurul Huda", ContactsTest.text(dialog, R.id.etContactName));
		assertEquals("0123456789", ContactsTest.text(dialog, R.id.etMobileNumber));
		Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iconContact)).getDrawable()).getBitmap();
		// The contact photo is shown at its stored 20x30 size, not scaled to 240x270.
		assertEquals(20, shown.getWidth());
		assertEquals(30, shown.getHeight());
	}

	@Test
	public void pickedContactWithoutRowIsAnInvalidNumber() {
		Activity dialog = slotDialog(R.id.imgContact2);
		dialog.findViewById(R.id.iconContact).performClick();
		Intent pick = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A contact id with no row gives the "Invalid Phone number" toast and leaves the
		// placeholder name in place.
		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "99")));
		assertEquals("Invalid Phone number", ShadowToast.getTextOfLatestToast());
		assertEquals("Name", ContactsTest.text(dialog, R.id.etContactName));
	}

	/** Opens slot 3, saved with an image, from the contact list and taps its icon, which asks for an image. */
	static Activity imageDialog() throws IOException {
		// The saved image is 240x270, the same size picked images are scaled to.
		File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contact3.png");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			picture(240, 270).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("MyContact", 0).edit().putString("Contact3", "Ahmad")
				.putString("ContactMobile3", "0123456789").putString("ImagePath3", saved.getPath()).commit();
		// The list is built directly, and position 0 is slot 3 because it is the only saved
		// contact.
		Activity list = Robolectric.buildActivity(ContactListView.class).setup().get();
		shadowOf((ListView) list.findViewById(R.id.listContacts)).performItemClick(0);
		Activity dialog = ContactsTest.open(list);
		dialog.findViewById(R.id.iconContact).performClick();
		return dialog;
	}

	@Test
	public void pickedImageIsScaledAndTurnedByItsExifOrientation() throws IOException {
		Activity dialog = imageDialog();
		Intent get = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());

		// The 400x300 landscape JPEG gets its EXIF orientation written afterwards, as compress
		// stores none.
		Uri image = storeImage(picture(400, 300), Bitmap.CompressFormat.JPEG, "photo.jpg");
		ExifInterface exif = new ExifInterface(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg").getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		shadowOf(dialog).receiveResult(get, Activity.RESULT_OK, new Intent().setData(image));

		Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iconContact)).getDrawable()).getBitmap();
		// After scaling and rotation, the image fills the full 240x270.
		assertEquals(240, shown.getWidth());
		assertEquals(270, shown.getHeight());
		// turned a quarter clockwise: the red top is now on the right
		assertBlue(shown.getPixel(20, 20));
		assertRed(shown.getPixel(220, 250));
	}

	@Test
	public void pickedFileOutsideTheMediaStoreIsShownAndANonImageIsRefused() throws IOException {
		Activity dialog = imageDialog();
		File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.png");
		try (FileOutputStream out = new FileOutputStream(download)) {
			picture(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Uri.fromFile gives a file Uri with no MediaStore row, and the image is still decoded and
		// shown 240 wide.
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(download)));
		ImageView icon = dialog.findViewById(R.id.iconContact);
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		// With no EXIF orientation the image is not turned, so red stays at the top.
		assertRed(shown.getPixel(120, 20));

		File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "not a picture".getBytes());
		icon.performClick();
		// The text file gets a MediaStore row, but it cannot be decoded, so a toast appears and
		// the icon keeps the very same bitmap object.
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(store(notes)));
		assertEquals("Error in retrieving...", ShadowToast.getTextOfLatestToast());
		assertSame(shown, ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	static void assertRed(int pixel) {
		// The loose thresholds allow for JPEG artefacts and scaling blur at the sampled pixels.
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
	}

	static void assertBlue(int pixel) {
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
	}

	@Test
	public void convertBitmapSamplesALargeImageDown() throws IOException {
		Uri image = storeImage(picture(1600, 1200), Bitmap.CompressFormat.PNG, "large.png");
		ScaledBitmap scaler = Robolectric.buildActivity(ScaledBitmap.class).setup().get();
		// A 1600x1200 image comes back as 200x150, with each side divided by 8.
		Bitmap scaled = scaler.ConvertBitmap(new Intent().setData(image));
		assertEquals(200, scaled.getWidth());
		assertEquals(150, scaled.getHeight());
	}
}
