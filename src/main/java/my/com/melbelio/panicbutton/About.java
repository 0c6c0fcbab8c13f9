/*
 * Shows the app's version and what it does (about_desc); opened from the main screen's menu.
 */
package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		try {
			txtVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView txtDesc = (TextView) findViewById(R.id.txtDesc);
		txtDesc.setText(R.string.about_desc);
	}
}
