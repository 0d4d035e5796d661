package cn.lantaria.ter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationSerivceTest {

    Application app = RuntimeEnvironment.getApplication();
    LocationManager locationManager = app.getSystemService(LocationManager.class);

    ServiceController<LocationSerivce> start(Intent intent) {
        return Robolectric.buildService(LocationSerivce.class, intent).create().startCommand(0, 1);
    }

    long interval(String provider) {
        return shadowOf(locationManager).getLocationRequests(provider).get(0).getIntervalMillis();
    }

    @Test
    public void eachFixReachesTheMainScreenAndTheServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which saveSettings stores as the
        // server port.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // This bounds receive to five seconds, so a lost datagram fails the test instead of
            // hanging it.
            server.setSoTimeout(5000);
            TerminatorActivityTest.saveSettings(app.getSharedPreferences("ter_data", Context.MODE_PRIVATE),
                    server.getLocalPort());
            TerminatorActivity main = Robolectric.buildActivity(TerminatorActivity.class).setup().get();
            LocationSerivce service = start(new Intent().putExtra("reIntval", 10)).get();
            // This delivers the locating broadcast that requestUpdates posts, making the indicator
            // visible.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10000, interval(LocationManager.GPS_PROVIDER));
            assertEquals(10000, interval(LocationManager.NETWORK_PROVIDER));
            assertEquals(View.VISIBLE, main.findViewById(R.id.gpsing).getVisibility());

            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "1 Main Street");
            // The shadowed geocoder answers every lookup with this single address.
            shadowOf(service.geocoder).setFromLocation(Collections.singletonList(address));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(116.5);
            fix.setLatitude(39.5);
            fix.setTime(1700000000000L);
            // This hands the fix to the service's listener, which starts the report task.
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            // The time is formatted as the service does, in the same default time zone, so the
            // expected message matches.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fix.getTime());
            assertEquals("*EX,123,LOC,116.5,39.5," + time + "#", SettingActivityTest.receive(server));

            // onPostExecute follows background work, so the looper is polled until the longitude
            // appears instead of being idled once.
            SettingActivityTest.await(() -> TerminatorActivityTest.text(main, R.id.lng_content).equals("116.5"));
            assertEquals("39.5", TerminatorActivityTest.text(main, R.id.lat_content));
            assertEquals(time, TerminatorActivityTest.text(main, R.id.time_content));
            assertEquals("gps", TerminatorActivityTest.text(main, R.id.Provider_content));
            assertEquals("1 Main Street", TerminatorActivityTest.text(main, R.id.address_content));
            // The indicator is hidden again once a fix arrives.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.gpsing).getVisibility());
        }
    }

    @Test
    public void intervalFromTheMainScreenComesAsAString() {
        // A String extra exercises the parse path used when the main screen starts the service.
        start(new Intent().putExtra("reIntval", "30"));
        assertEquals(30000, interval(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void newIntervalTakesEffectAndStoppingEndsTheUpdates() {
        ServiceController<LocationSerivce> controller = start(new Intent().putExtra("reIntval", 10));
        // A broadcast from the app itself reaches the non-exported receiver.
        app.sendBroadcast(new Intent("cn.ter.main.updateintval").putExtra("reIntval", 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, interval(LocationManager.GPS_PROVIDER));
        controller.destroy();
        // removeUpdates in onDestroy must leave no listener registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
