/*
 * Lists the saved contacts from the "MyContact" shared preferences and opens MyDialog for the one
 * tapped. Nine slots, 0 to 8, are read into contactList, which backs the adapter directly, so list
 * positions are indexes into it. onCreate must fill the list before building the adapter. When
 * MyDialog returns any result other than cancel, the list is cleared, reloaded and rebound, and
 * refresh takes the dialog's "CONTACT" extra. Leaving by Up or Back writes refresh under the
 * "Refresh" key before returning to MainActivity.
 */
package my.com.melbelio.panicbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactListView extends Activity {
	
	/**
	 * Stays "No" unless a dialog result replaces it; it is saved under "Refresh" on exit.
	 */
	private String refresh= "No";
	/**
	 * Appended to by populateContactListFromSharedPreference, so it must be cleared before every
	 * reload or entries repeat.
	 */
	List<Contact> contactList= new ArrayList<Contact>();
	private static final int REQUESTCODE3= 3; 

	/**
	 * Returned for absent keys, so a slot matching it in name or mobile counts as empty.
	 */
	private static final String DEFAULT = "";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactlistview);
		try {
			// getActionBar exists only from API 11, so the Up arrow is enabled only there.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.getActionBar().setDisplayHomeAsUpEnabled(true);
			
			populateContactListFromSharedPreference();
			populateListView();
			registerClickCallBack();
		} catch (Exception e) {
			// Any failure while loading or binding ends here: a toast and a log line, leaving the
			// list possibly empty.
			Toast.makeText(this, "Upexpected error...Please report to developer", Toast.LENGTH_LONG).show();
			Log.e("ContactListView","error in method onCreate");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the Up item is acted on, yet every item is reported as handled.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	SharedPreferences sp=  getApplicationContext().getSharedPreferences("MyContact", MODE_PRIVATE);
				SharedPreferences.Editor editor= sp.edit();
	    		editor.putString("Refresh", refresh);
	    	    editor.commit();
	    	    
 	        	Intent in = new Intent(this, MainActivity.class);
				// CLEAR_TOP reuses an existing MainActivity in the task, and finish removes this
				// screen.
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();    
	        	
	    		break;

	        default:
	            break;
	    }
	 
	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back mirrors Up exactly; other keys, such as volume, go on to the default handler.
		if(keyCode== KeyEvent.KEYCODE_BACK) {
			
			SharedPreferences sp=  getApplicationContext().getSharedPreferences("MyContact", MODE_PRIVATE);
			SharedPreferences.Editor editor= sp.edit();
    		editor.putString("Refresh", refresh);
    	    editor.commit();
    	    
    	    
			Intent in = new Intent(this, MainActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
	
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
	private void registerClickCallBack() {

	
	}

	/**
	 * Slot i reads Contact i, ContactMobile i and ImagePath i, and adds a contact only when both
	 * name and mobile are set; the image path may stay empty. Order follows slot number and skips
	 * gaps. For example, with only slots 0 and 3 filled, positions 0 and 1 hold ids "0" and "3".
	 */
	private void populateContactListFromSharedPreference() {
		
        SharedPreferences sp=  getApplicationContext().getSharedPreferences("MyContact", MODE_PRIVATE);
        
        //get panic button contact 
        String strContact= sp.getString("Contact0", DEFAULT);
		String strMobile= sp.getString("ContactMobile0", DEFAULT);
		String strImagePath= sp.getString("ImagePath0", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        // Slot 0 gets the fixed title "Panic button Setting"; the other slots are titled by
	        // number.
	        contactList.add(new Contact("0", strContact, strMobile, strImagePath, "Panic button Setting"));
	    }
		
	    //get contact 1
		strContact= sp.getString("Contact1", DEFAULT);
		strMobile= sp.getString("ContactMobile1", DEFAULT);
		strImagePath= sp.getString("ImagePath1", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("1", strContact, strMobile, strImagePath, "Contact 1"));
	    }
		
		
		//get contact 2
		strContact= sp.getString("Contact2", DEFAULT);
		strMobile= sp.getString("ContactMobile2", DEFAULT);
		strImagePath= sp.getString("ImagePath2", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("2", strContact, strMobile, strImagePath, "Contact 2"));
	    }
		
		//get contact 3
		strContact= sp.getString("Contact3", DEFAULT);
		strMobile= sp.getString("ContactMobile3", DEFAULT);
		strImagePath= sp.getString("ImagePath3", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("3", strContact, strMobile, strImagePath, "Contact 3"));
	    }
		
		//get contact 4
		strContact= sp.getString("Contact4", DEFAULT);
		strMobile= sp.getString("ContactMobile4", DEFAULT);
		strImagePath= sp.getString("ImagePath4", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("4", strContact, strMobile, strImagePath, "Contact 4"));
	    }
		
		//get contact 5
		strContact= sp.getString("Contact5", DEFAULT);
		strMobile= sp.getString("ContactMobile5", DEFAULT);
		strImagePath= sp.getString("ImagePath5", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
			contactList.add(new Contact("5", strContact, strMobile, strImagePath, "Contact 5"));
	    }
		
		//get contact 6
		strContact= sp.getString("Contact6", DEFAULT);
		strMobile= sp.getString("ContactMobile6", DEFAULT);
		strImagePath= sp.getString("ImagePath6", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("6", strContact, strMobile, strImagePath, "Contact 6"));
	    }
		
		
		//get contact 7
		strContact= sp.getString("Contact7", DEFAULT);
		strMobile= sp.getString("ContactMobile7", DEFAULT);
		strImagePath= sp.getString("ImagePath7", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("7", strContact, strMobile, strImagePath, "Contact 7"));
	    }
		
		//get contact 8
		strContact= sp.getString("Contact8", DEFAULT);
		strMobile= sp.getString("ContactMobile8", DEFAULT);
		strImagePath= sp.getString("ImagePath8", DEFAULT);
		if ((!strContact.equals(DEFAULT)) && (!strMobile.equals(DEFAULT))) {
	        contactList.add(new Contact("8", strContact, strMobile, strImagePath, "Contact 8"));
	    }
		
				
	}

	private void populateListView() {
		// A new adapter is made on every call, and its constructor also installs the click
		// listener again.
		ArrayAdapter<Contact> adapter= new MyListAdapter();
		ListView list = (ListView) findViewById(R.id.listContacts);
		list.setAdapter(adapter);
	}

	
	/**
	 * Shares the outer contactList rather than holding a copy, so both getView and the click
	 * handler index it by position.
	 */
	private class MyListAdapter extends ArrayAdapter<Contact> {
	
		
		public MyListAdapter() {
			super(ContactListView.this, R.layout.contact_item, contactList);
			
			ListView list = (ListView) findViewById(R.id.listContacts);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
			    	// The id passed on is the slot number, not the list position, so gaps between
			    	// slots stay correct.
			    	Contact clickedContact= contactList.get(position);
			    	File imgFile = new File(clickedContact.getImgPath());
			    	ImageView imageView = (ImageView) findViewById(R.id.imgTemp);
			    	// The image is loaded into the imgTemp view only so its drawing cache can be
			    	// captured as a bitmap for the dialog.
			    	imageView.setImageURI(Uri.fromFile(imgFile));
			    	
			    	imageView.buildDrawingCache();
			    	Bitmap image = imageView.getDrawingCache();
			    	
			    	Bundle extras = new Bundle();
			    	// The bitmap sits in its own bundle, which myDialog nests under the "image"
			    	// extra.
			    	extras.putParcelable("imagebitmap", image);
			    	
			    	myDialog(clickedContact.getContactID(), clickedContact.getContactName(), clickedContact.getMobile(), extras);
			    }
			});
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View itemView= convertView;
			// Recycled rows are reused; a row is inflated only when none is given, without
			// attaching it, because the ListView adds it itself.
			if (itemView== null) {
				itemView= getLayoutInflater().inflate(R.layout.contact_item, parent, false);
			}
			
			
			//find the Contact to lookup
			Contact currentContact= contactList.get(position);
			File imgFile = new File(currentContact.getImgPath());
			
			//imgContact
			ImageView imageView = (ImageView) itemView.findViewById(R.id.imgContact);
			imageView.setImageURI(Uri.fromFile(imgFile));
			
			//tvDisplayTitle
			TextView tvDisplayTitle= (TextView) itemView.findViewById(R.id.tvDisplayTitle);
			tvDisplayTitle.setText(currentContact.getDisplayTitle());
			
			//name
			TextView txtName = (TextView) itemView.findViewById(R.id.tvName);
			txtName.setText(currentContact.getContactName());
			
			//mobile
			TextView txtPhone = (TextView) itemView.findViewById(R.id.tvPhone);
			txtPhone.setText(currentContact.getMobile());
						
			return itemView;
		}
	}
	
	/**
	 * Sends the contact fields with "from" set to "ListView", and asks for a result so
	 * onActivityResult can reload the list.
	 */
	private void myDialog(String id, String contact, String mobile, Bundle mBundle)
	{
		//Start myDialog
		Intent i = new Intent(ContactListView.this, MyDialog.class);	
		i.putExtra("id", id);
		i.putExtra("image", mBundle);
		i.putExtra("contact", contact);
		i.putExtra("mobile", mobile);
		i.putExtra("from", "ListView");

		
		
		startActivityForResult(i, REQUESTCODE3);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancel returns early, so any other result code for request 3 leads to a reload.
		if(resultCode == RESULT_CANCELED) 
			return;
		else if(resultCode == RESULT_OK || requestCode == REQUESTCODE3) {
			// Clearing first is required because the loader only appends.
			contactList.clear();
			refresh= data.getStringExtra("CONTACT");
			populateContactListFromSharedPreference();
			populateListView();
		}
		
	}
	
	
	
}
