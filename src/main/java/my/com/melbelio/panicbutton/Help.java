/*
 * Shows how to use the app (help_desc); opened from the main screen's menu.
 */
package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.os.Bundle;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
