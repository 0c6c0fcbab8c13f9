/*
 * Decodes the image behind an Intent's content URI into a bitmap downsampled by a power of two
 * toward a 100x100 bound. A first pass reads only the dimensions and a second decodes with the
 * chosen sample size. The result is kept in scaledBitmap and returned; on IOException a toast
 * shows and the field's earlier value is returned.
 */
package my.com.melbelio.panicbutton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class ScaledBitmap extends Activity{
	
	public Bitmap scaledBitmap = null;
	
	public Bitmap ConvertBitmap(Intent data){
		try {
            InputStream stream = getContentResolver().openInputStream(data.getData());
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // reads only the image size into options
            BitmapFactory.decodeStream(stream, null, options);
            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            int maxHeight = 100;
            int maxWidth = 100;

            int calculate_sampleSize = 1;
            // The sample size doubles while both half-dimensions still exceed the bound: 1000x800
            // gives halves 500x400, so the size goes 1, 2, 4, where 100 is not above 100, and the
            // image decodes at 250x200.
            if (actualHeight > maxHeight || actualWidth > maxWidth)
            {
                final int halfHeight = actualHeight / 2;
                final int halfWidth = actualWidth / 2;
                while ((halfHeight / calculate_sampleSize) > maxHeight
                        && (halfWidth / calculate_sampleSize) > maxWidth)
                {
                	calculate_sampleSize *= 2;
                }
            }
            options.inSampleSize = calculate_sampleSize;
            options.inJustDecodeBounds = false;
            stream.close();
            // The bounds pass consumed the first stream, so a fresh one is opened for the real
            // decode.
            InputStream stream2 = getContentResolver().openInputStream(data.getData());
            this.scaledBitmap = BitmapFactory.decodeStream(stream2, null, options);
            stream2.close();
            
        } catch (IOException e) {
            Toast.makeText(ScaledBitmap.this, e.toString(), Toast.LENGTH_LONG).show();
        }

		return this.scaledBitmap;
	}
}
