/*
 * Edits one numbered contact slot (name, mobile number and icon image) kept in the "MyContact"
 * SharedPreferences under keys built from the "id" extra. onCreate fills the views from intent
 * extras and the saved image file. Tapping the name placeholder or an icon with no saved image
 * opens the contacts picker, whose result fills in name, number and photo; tapping an icon that
 * has a saved image opens an image chooser instead. Save validates the fields, writes the icon to
 * a PNG and stores the keys before returning a result to the caller. Delete blanks all three keys.
 */
package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDialog extends Activity {
	/**
	 * Extra keys for the result intent built in passDataBackToContactActivity and onClickDelete.
	 */
	public static final String IMAGE="IMAGE";
	public static final String CONTACT_OBJECT_NAME="CONTACT";
	public static final String MOBILE_NUMBER="MobileNumber";

	/**
	 * Request codes that let onActivityResult tell a contact pick from an image pick.
	 */
	protected static final int PICK_CONTACT = 2;
	private static final int REQUEST_CODE = 1;

	/**
	 * Set from the contact picker result; retrieveContactName and retrieveContactNumber both query
	 * this URI, so it must be assigned before either is called.
	 */
	private Uri contactData;
	private Bitmap bitmap;
	/**
	 * Preference keys for this slot, built once in onCreate and reused by load, save and delete.
	 */
	String imagePath;
	String contact;
	String mobile;
	EditText etContactName;
	EditText etMobileNumber;
	Bundle image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydialog);

		try {
			Intent i=getIntent();
			image=i.getBundleExtra("image");

			// For id "3" the keys are "ImagePath3", "Contact3" and "ContactMobile3".
			imagePath="ImagePath" + i.getStringExtra("id");
			contact="Contact" + i.getStringExtra("id");
			mobile="ContactMobile" + i.getStringExtra("id");

			// Loads the saved icon or a default first; the "Main" branch below may then replace it
			// with the assign drawable.
			getImageFromSharedPreferences(contact,imagePath);

			ImageView iconContact=(ImageView) findViewById(R.id.iconContact);
			// The tag carries the id so that savePicture names the file "contact<id>.png".
			iconContact.setTag(i.getStringExtra("id"));

			TextView tvContact=(TextView) findViewById(R.id.etContactName);
			tvContact.setText(i.getStringExtra("contact"));

			TextView tvMobile=(TextView) findViewById(R.id.etMobileNumber);
			tvMobile.setText(i.getStringExtra("mobile"));

			Button btnDelete=(Button) findViewById(R.id.btnDelete);
			//when opened from Main... disable the delete button
			if	(i.getStringExtra("from").equals("Main")){

				if	(!i.getStringExtra("id").equals("0")){
					Drawable myDrawable = getResources().getDrawable(R.drawable.ic_contact_assign);
					iconContact.setImageDrawable(myDrawable);
				}

				btnDelete.setEnabled(false);
				btnDelete.setTextColor(getResources().getColor(android.R.color.white));
			}
			else{
				btnDelete.setEnabled(true);
			}

			final TextView txtName=(TextView) findViewById(R.id.etContactName);
			// Returning false lets the touch still focus and edit the field; the picker opens only
			// while the field shows the placeholder "Name".
			txtName.setOnTouchListener(new View.OnTouchListener() { 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						if	(txtName.getText().toString().trim().equals("Name")){
							Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
							startActivityForResult(intent, PICK_CONTACT);
						}
					}
					return false;}
			});

			final TextView txtPhone=(TextView) findViewById(R.id.etMobileNumber);
			txtPhone.setOnTouchListener(new View.OnTouchListener() { 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						if	(txtPhone.getText().toString().trim().contains("this phone number")){
							txtPhone.setText("");
						}
					}
					return false;}
			});
		}
		catch(Exception e){
			Toast.makeText(this,"Upexpected error...Please report to developer", Toast.LENGTH_LONG).show();
			Log.d("MyDialog",e.getMessage());
		}
	}

	/**
	 * The parameters shadow the fields of the same names. An unset key yields "", and File("")
	 * does not exist, so the default drawable is used: the panic button for slot 0 and the assign
	 * icon for the others.
	 */
	private void getImageFromSharedPreferences(String contact,String imagePath){
		SharedPreferences sp=getApplicationContext().getSharedPreferences("MyContact",Context.MODE_PRIVATE);
		String strImagePath=sp.getString(imagePath,"");

		File imgFile = new File(strImagePath);	

		ImageView myImage = (ImageView) findViewById(R.id.iconContact);

		if(imgFile.exists()){
			// Clearing the drawable first makes setImageURI reload the file even when the view
			// already holds the same URI.
			myImage.setImageDrawable(null); 
			myImage.setImageURI(Uri.fromFile(imgFile));
		}
		else
		{
			if	(contact.equals("Contact0")){
				myImage.setImageResource(R.drawable.panic_button);
			}
			else{
				myImage.setImageResource(R.drawable.ic_contact_assign);
			}
		}
	}

	/**
	 * Slot 0 keeps its fixed icon. For other slots, an existing saved image leads to the image
	 * chooser, and no image leads to the contact picker, whose photo then becomes the icon.
	 */
	public void onClickImage(View v){
		ImageView iconContact=(ImageView) findViewById(R.id.iconContact);
		iconContact.setAdjustViewBounds(true);

		if	(contact.equals("Contact0")){
			Toast.makeText(this,"Panic button icon cannot be changed...",Toast.LENGTH_LONG).show();

		}
		else
		{
			SharedPreferences sp=getApplicationContext().getSharedPreferences("MyContact",Context.MODE_PRIVATE);
			String strImagePath=sp.getString(imagePath,"");
			File imgFile = new File(strImagePath);		  
			if	(imgFile.exists()){
				getImageFile();
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, PICK_CONTACT);
			}
		}
	}

	private void getImageFile(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Maps a content URI to a file path through the media store DATA column. The result is used
	 * only to read EXIF orientation, and it is null when the URI has no such path.
	 */
	public String getPath(Uri uri) {
	String[] projection = { MediaStore.Images.Media.DATA };
	Cursor cursor = managedQuery(uri, projection, null, null, null);
	// a file or document outside the media store has no path there
	if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || !cursor.moveToFirst())
		return null;
	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

	return cursor.getString(column_index);
	}	

	/**
	 * Unlisted orientations, the default value 1 and mirrored values included, leave the bitmap as
	 * it is; an unreadable file also returns the input unchanged.
	 */
	private Bitmap imageOreintationValidator(Bitmap bitmap, String path) {

 ExifInterface ei;
 try {
  ei = new ExifInterface(path);
  int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

  switch (orientation) {
  case ExifInterface.ORIENTATION_ROTATE_90:
   bitmap = rotateImage(bitmap, 90);
   break;
  case ExifInterface.ORIENTATION_ROTATE_180:
   bitmap = rotateImage(bitmap, 180);
   break;
  case ExifInterface.ORIENTATION_ROTATE_270:
   bitmap = rotateImage(bitmap, 270);
   break;
  }
 } catch (IOException e) {
  e.printStackTrace();
 }
 return bitmap;
	}

	/**
	 * Rotating about the origin with filtering gives a new bitmap with swapped sides for 90 and
	 * 270 degrees; for example, 400x300 becomes 300x400.
	 */
	private Bitmap rotateImage(Bitmap source, float angle) {
 Bitmap bitmap = source;
 Matrix matrix = new Matrix();
 matrix.postRotate(angle);
 try {
  // On OutOfMemoryError this returns the source bitmap unturned.
  bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),source.getHeight(), matrix, true);
 } catch (OutOfMemoryError err) {
  err.printStackTrace();
 }
 return bitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The name is read first, then the number, which also returns the contact ID that the
		// photo lookup needs. An empty ID makes new Long throw NumberFormatException, which the
		// catch reports as an invalid number.
		if (requestCode==MyDialog.PICK_CONTACT){
			if (resultCode==RESULT_OK){
				try{
					contactData = data.getData();
					retrieveContactName();
					String contactID=retrieveContactNumber();
					retrieveContactPhoto(contactID);
				}
				catch(Exception ex){
					Toast.makeText(getBaseContext(), "Invalid Phone number", Toast.LENGTH_LONG).show();
					Log.d("",ex.getMessage());
				}
			}

			Log.d(" 1 outside... ","photo");
		}

		if (requestCode == REQUEST_CODE) {
			if (resultCode==RESULT_OK) {
				try { 
					// Frees the previously held bitmap before a new pick replaces it.
					if	(this.bitmap != null)
						this.bitmap.recycle();

					Log.d("2 inside... ","photo");
					InputStream stream = getContentResolver().openInputStream(data.getData());

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the dimensions into options without allocating
					// pixels.
					options.inJustDecodeBounds = true;
					this.bitmap = BitmapFactory.decodeStream(stream, null, options);
					stream.close();
					int imageHeight=options.outHeight;
					int imageWidth=options.outWidth;
					int inSampleSize=1;
					ImageView iconContact=(ImageView) findViewById(R.id.iconContact);
					int height=iconContact.getHeight();
					int width=iconContact.getWidth();

					if(imageHeight > height || imageWidth > width)
					{
						//double the sample size while the image is still larger than the view
						while(imageHeight/inSampleSize > height && imageWidth/inSampleSize > width)
						{
							inSampleSize *=2;
						}
					}

					// Example: a 2000x1500 image and a 200x200 view double the sample size to 2, 4
					// and then 8. At 8, 1500/8 = 187 is not above 200, so the loop stops and the
					// decode is about 250x187.
					options.inSampleSize = inSampleSize;
					options.inJustDecodeBounds = false;

					// The first stream was consumed by the bounds pass, so the pixels need a fresh
					// stream.
					InputStream stream2 = getContentResolver().openInputStream(data.getData());
					Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options);
					stream2.close();
					if (bitmap == null)
						throw new IOException("not an image: " + data.getData());

					Uri selectedImageUri = data.getData();
					String selectedImagePath = getPath(selectedImageUri);

					if (selectedImagePath != null)
						bitmap=imageOreintationValidator(bitmap, selectedImagePath);

					// Fixed output size regardless of the source aspect ratio.
					Bitmap scaledBitmap=Bitmap.createScaledBitmap(bitmap, 240, 270, true);

					iconContact.setImageBitmap(scaledBitmap);
					
				} catch (IOException e) {
					Toast.makeText(this,"Error in retrieving...",Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
		// Called for every request code, after both branches.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * contactID must parse as a long. NumberFormatException is not caught here and goes to
	 * onActivityResult; an IOException is only logged. A contact without a photo gives a null
	 * stream and leaves the icon unchanged.
	 */
	private void retrieveContactPhoto(String contactID){ 
		try { 
			InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactID)));

			if (inputStream != null) { 
				Bitmap photo = BitmapFactory.decodeStream(inputStream);
				ImageView imageView = (ImageView) findViewById(R.id.iconContact);
				imageView.setImageBitmap(photo);
			}
			if (inputStream != null) {
				inputStream.close();
			}
		} 
		catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * The first query resolves the picked URI to _ID, and the second takes the first mobile-type
	 * phone row for that ID. The ID is returned even when no mobile number is found, and the
	 * number field is then left as it was.
	 */
	private String retrieveContactNumber() { 
		String contactNumber="";
		String contactID="";

		Cursor cursorID = getContentResolver().query(contactData,new String[]{Contacts._ID}, null, null, null);
		if (cursorID.moveToFirst()) {
			contactID = cursorID.getString(cursorID.getColumnIndex(Contacts._ID));
		}

		cursorID.close();

		Log.d("Contact ID: ",contactID);
		Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + 
				" = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[] { contactID }, null);
		if (cursorPhone.moveToFirst()) {
			contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			// Strips whitespace and hyphens; "012-345 6789" becomes "0123456789".
			contactNumber = contactNumber.replaceAll("\\s+","");
			contactNumber=contactNumber.replace("-", "");

			TextView tvMobile=(TextView) findViewById(R.id.etMobileNumber);
			tvMobile.setText(contactNumber);
		}
		cursorPhone.close();
		return contactID;
	}

	/**
	 * Puts the picked contact's DISPLAY_NAME into the name field if the cursor has a row.
	 */
	private void retrieveContactName(){
		Cursor cursor = getContentResolver().query(contactData,null,null,null,null);

		if (cursor.moveToFirst()) { 
			String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			TextView tvContact=(TextView) findViewById(R.id.etContactName);
			tvContact.setText(contactName);
		}
		cursor.close();
	}

	/**
	 * On a validation failure a toast is shown and the screen stays open for correction.
	 */
	public void onClickSave(View v){
		boolean pass=saveToSharedPreferences();

		if	(pass){
			passDataBackToContactActivity();
			finish();
		}
	}

	/**
	 * Checks run in order: either field empty, name still the placeholder "Name", then the phone
	 * pattern. Only when all pass is anything written. This also assigns etMobileNumber, which
	 * passDataBackToContactActivity reads afterward.
	 */
	private boolean saveToSharedPreferences(){
		boolean pass;
		etContactName=(EditText) findViewById(R.id.etContactName);
		etMobileNumber=(EditText) findViewById(R.id.etMobileNumber);

		if	((etContactName.getText().toString())
				.equals("")||etMobileNumber.getText().toString().equals("")){
			Toast.makeText(this,"Please enter Contact Name/Mobile Number",Toast.LENGTH_LONG).show();
			pass=false;
		}
		else
		{
			if	(etContactName.getText().toString().equals("Name")){
				Toast.makeText(this,"Please enter Contact Name",Toast.LENGTH_LONG).show();
				pass=false;
			}
			else
			{
				// The formatted number, not the raw text, is both validated and stored.
				String formatedMobileNumber=PhoneNumberUtils.formatNumber(etMobileNumber.getText().toString());
				if	(!isPhoneValid(formatedMobileNumber)){
					Toast.makeText(this,"Invalid phone number",Toast.LENGTH_LONG).show();
					pass=false;
				}
				else
				{
					ImageView iconContact=(ImageView) findViewById(R.id.iconContact);
					// Captures whatever the icon currently shows, whether a saved file, a contact
					// photo, a chosen image or a default drawable.
					iconContact.buildDrawingCache();
					Bitmap bmp=iconContact.getDrawingCache();
					String pathToImage=savePicture(bmp,"contact"+iconContact.getTag().toString());
					SharedPreferences sp=getApplicationContext().getSharedPreferences("MyContact",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=sp.edit();
					editor.putString(imagePath,pathToImage);
					editor.putString(contact,etContactName.getText().toString());
					editor.putString(mobile,formatedMobileNumber);
					// commit writes synchronously, so the values are stored before the result is
					// returned.
					editor.commit();
					Toast.makeText(this,"Data saved successfully",Toast.LENGTH_LONG).show();
					pass=true;
				}
			}
		}
		return pass;
	}

	static boolean isPhoneValid(String phoneNo) {
		// Accepts 9 to 15 characters drawn from digits, '-' and '+' in any position. "012-3456789"
		// (11 characters) passes, while "12345678" (8) or anything with a space fails.
		// CASE_INSENSITIVE has no effect on these characters.
		String expression = "^[0-9-+]{9,15}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(phoneNo);
		return matcher.matches();
	}

	//save image into external storage
	private String savePicture(Bitmap bmp, String imgName)
	{
		// The path is returned whether or not the write succeeded; when the file is absent,
		// getImageFromSharedPreferences later falls back to a default icon.
		FileOutputStream fOut;
		String file_path="";
		try
		{
			file_path= Environment.getExternalStorageDirectory().getAbsolutePath()+
					"/PanicButtonContact";

			File dir = new File(file_path);

			if(!dir.exists())
				dir.mkdirs();

			// One file per slot, so each save overwrites that slot's previous image.
			File file = new File(dir, imgName+".png");

			fOut = new FileOutputStream(file);

			// PNG is lossless, so the quality value 85 is ignored by the encoder.
			bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);

			try
			{
				fOut.flush();
				fOut.close();
			} 
			catch (IOException e) 
			{
				Toast.makeText(this, "saving error ",Toast.LENGTH_LONG).show();
				e.printStackTrace(); 
			}
		} 
		catch (FileNotFoundException ex)
		{
			Toast.makeText(this, "saving error ",Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
		return	file_path+"/"+imgName+".png";
	}

	/**
	 * The icon bitmap goes in a nested bundle under IMAGE as "returnImage". The CONTACT extra
	 * carries the preference key, such as "Contact3", rather than the entered name.
	 */
	private void passDataBackToContactActivity(){
		ImageView iconContact=(ImageView) findViewById(R.id.iconContact);
		iconContact.buildDrawingCache();
		Bitmap image=iconContact.getDrawingCache();

		Bundle extras = new Bundle();

		extras.putParcelable("returnImage",image);

		Intent i=new Intent();
		i.putExtra(IMAGE,extras);
		i.putExtra(CONTACT_OBJECT_NAME,contact);
		i.putExtra(MOBILE_NUMBER,etMobileNumber.getText().toString());

		setResult(RESULT_OK,i);
	}

	/**
	 * Returns RESULT_CANCELED with an empty intent and saves nothing.
	 */
	public void onClickCancel(View v){
		Intent i=new Intent();
		setResult(RESULT_CANCELED,i);
		finish();
	}

	public void onClickDelete(View v){
		final TextView name=(TextView) findViewById(R.id.etContactName);
		//ask for confirmation using yes/no popup

		new AlertDialog.Builder(this)
		.setTitle("Delete " +name.getText().toString())
		.setMessage(" Are you sure ?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			// Blank values act as deletion: an empty image path matches no file, so the next load
			// shows the default icon. The caller gets RESULT_OK with "image deleted" in the
			// CONTACT extra as its marker.
			public void onClick(DialogInterface dialog, int which) {
				//for delete operation,need to just put empty string
				SharedPreferences sp=getApplicationContext().getSharedPreferences("MyContact",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=sp.edit();
				editor.putString(imagePath,"");
				editor.putString(contact,"");
				editor.putString(mobile,"");
				editor.commit();
				Toast.makeText(MyDialog.this,"Record deleted", Toast.LENGTH_SHORT).show();

				//pass on defined bundle (image is deleted)
				Intent i=new Intent();
				i.putExtra(CONTACT_OBJECT_NAME,"image deleted");
				setResult(RESULT_OK,i);

				finish();
			}})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing...close the dialog box
				}})
				.setIcon(R.drawable.ic_delete)
				.show();	
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
