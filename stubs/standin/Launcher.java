/*
 * Stand-in for the phone's home screen: it taps the app's icon. Run it with the README's start
 * command. It starts the activity that the launcher intent names through create, start and resume
 * (Robolectric's setup, in Android's order), prints each visible view of the screen (its id and its
 * text or tag) and saves a picture of the window as target/main_screen.png.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** Installs what the phone has besides the app: its contacts, its media store and a playable alarm. */
	public static void installPhone() {
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Starts the activity that the app's launcher intent names, as a tap on its icon does. */
	public static Activity tap() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, launch).setup().get();
	}

	@Test
	public void tapIcon() throws Exception {
		installPhone();
		Activity activity = tap();

		View window = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getTitle());
		print(window);

		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/main_screen.png");
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String name = view.getResources().getResourceEntryName(view.getId());
			if (view instanceof TextView)
				System.out.println("  " + name + ": \"" + ((TextView) view).getText() + "\"");
			else
				System.out.println("  " + name + ": tag \"" + view.getTag() + "\"");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
