package cn.lantaria.ter.main;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Location service. It asks for fixes at the report interval, tells the main screen that it is
 * locating, and sends each fix to the main screen and, by UDP, to the server in "ter_data".
 */
public class LocationSerivce extends Service {
	
	LocationManager locationManager;
	
	Geocoder geocoder;
	
	//定位监听器
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Geocoding and the UDP send can block, so each fix is handed to a background task
			// instead of being handled on the listener's thread.
			new ReportAsyncTask().execute(location);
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
	};
	
	//更新时间间隔广播接收器
	BroadcastReceiver updateIntvalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra yields 0, which requests updates with no minimum time
			// between fixes.
			requestUpdates(intent.getIntExtra("reIntval", 0));
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		geocoder = new Geocoder(this);
		IntentFilter intentFilter = new IntentFilter("cn.ter.main.updateintval");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a runtime receiver must declare whether it is exported; not exported
			// means only this app's own broadcasts reach it.
			registerReceiver(updateIntvalReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateIntvalReceiver, intentFilter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// TerminatorActivity passes the interval as a String, SettingActivity as an int.
		if (intent != null && intent.hasExtra("reIntval")) {
			// String.valueOf lets one parse cover both types: " 30" and 30 both become 30. A
			// non-numeric string throws NumberFormatException out of onStartCommand.
			requestUpdates(Integer.parseInt(String.valueOf(intent.getExtras().get("reIntval")).trim()));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	//按时间间隔(秒)请求定位
	void requestUpdates(int reIntval) {
		// Dropping the old registration first means a new interval replaces the previous one
		// rather than adding a second set of updates.
		locationManager.removeUpdates(locationListener);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			// Only providers the device has are requested.
			if (locationManager.getProvider(provider) != null) {
				// Seconds become milliseconds as a long, so 30 becomes 30000. A minimum distance
				// of 0 leaves time as the only throttle.
				locationManager.requestLocationUpdates(provider, reIntval * 1000L, 0, locationListener);
			}
		}
		Intent intent = new Intent();
		// Sent on every interval change so the main screen shows its locating indicator.
		intent.setAction("cn.ter.broadcast.GPSingBroadcastReceiver");
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		locationManager.removeUpdates(locationListener);
		unregisterReceiver(updateIntvalReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Looks up the fix's address and reports the fix to the server off the main thread, then
	 * sends it to the main screen.
	 */
	class ReportAsyncTask extends AsyncTask<Location, Void, String[]> {
		
		@Override
		protected String[] doInBackground(Location... params) {
			Location location = params[0];
			String address = "";
			try {
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				// The address stays "" when the geocoder returns nothing, has a null first line,
				// or throws.
				if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
					address = addresses.get(0).getAddressLine(0);
				}
			} catch (Exception e) {
			}
			// The order lng, lat, time, provider, address is relied on by index in the UDP message
			// and in onPostExecute.
			String[] fix = {String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime())),
					location.getProvider(), address};
			SharedPreferences sharedPreferences = getSharedPreferences("ter_data", MODE_PRIVATE);
			try {
				UdpClientSocket client = new UdpClientSocket();
				client.setSoTimeout(1000);
				// With mobile 123, lng 116.5 and lat 39.5 this gives
				// "*EX,123,LOC,116.5,39.5,<time>#".
				String message = "*EX," + sharedPreferences.getString("mobile", "") + ",LOC," + fix[0] + "," + fix[1] + "," + fix[2] + "#";
				// A missing or non-numeric port throws NumberFormatException, which is caught, so
				// the fix still reaches the main screen.
				client.send(sharedPreferences.getString("ip", ""), Integer.parseInt(sharedPreferences.getString("port", "")), message.getBytes());
			} catch (Exception e) {
			}
			return fix;
		}
		
		@Override
		protected void onPostExecute(String[] fix) {
			Intent intent = new Intent();
			intent.setAction("cn.ter.broadcast.LocBroadcastReceiver");
			intent.putExtra("lng", fix[0]);
			intent.putExtra("lat", fix[1]);
			intent.putExtra("time", fix[2]);
			intent.putExtra("provider", fix[3]);
			intent.putExtra("address", fix[4]);
			sendBroadcast(intent);
		}
	}
}
