/*
 * Receives the location updates that MainActivity.GetLocation asks for. GetLocation reads the
 * provider's last known location, so a fix only needs to reach the provider; this listener logs it.
 */
package my.com.melbelio.panicbutton;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class MyLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		Log.d("MyLocationListener", "latitute " + location.getLatitude()
				+ " longitute " + location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
