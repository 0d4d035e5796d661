package cn.lantaria.ter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TerminatorActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences ter = app.getSharedPreferences("ter_data", Context.MODE_PRIVATE);
    SharedPreferences gps = app.getSharedPreferences("gps_data", Context.MODE_PRIVATE);
    /**
     * A stored fix is shown only when its "nowtime" equals this yyyyMMdd string.
     */
    String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * commit writes synchronously, so the values are in place before the activity reads them.
     */
    static void saveSettings(SharedPreferences ter, int port) {
        ter.edit().putString("ip", "127.0.0.1").putString("port", String.valueOf(port))
                .putString("mobile", "123").putString("jg", "30").commit();
    }

    TerminatorActivity start() {
        return Robolectric.buildActivity(TerminatorActivity.class).setup().get();
    }

    static String text(TerminatorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs what the click posts, such as the dismissal and any started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingSettingsAreAskedForInOrder() {
        // Settings are checked in this order. Each pass fills the key the previous dialog
        // complained about, so the next message appears.
        String[] keys = {"ip", "port", "mobile", "jg"};
        int[] messages = {R.string.iperrorcontent, R.string.porterrorcontent,
                R.string.deviceerrorcontent, R.string.intervalerrorcentent};
        for (int i = 0; i < keys.length; i++) {
            start();
            assertEquals(app.getString(messages[i]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ter.edit().putString(keys[i], "1").commit();
        }
        // No pass had all four settings at start, so the service was never started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingSettingOkOpensSettingsCancelStays() {
        // With empty settings the first dialog is the one for the missing ip.
        TerminatorActivity stays = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(stays.isFinishing());

        TerminatorActivity leaves = start();
        // OK opens settings and closes the main screen; cancel above keeps it open.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(leaves).getNextStartedActivity().getComponent().getClassName());
        assertTrue(leaves.isFinishing());
    }

    @Test
    public void savedSettingsShowTodaysFixAndStartTheService() {
        saveSettings(ter, 9000);
        // Stamping nowtime with today marks the stored fix as current.
        gps.edit().putString("lng", "116.4").putString("lat", "39.9").putString("gpstime", "t")
                .putString("provider", "gps").putString("address", "a").putString("nowtime", today).commit();
        TerminatorActivity activity = start();
        assertEquals("116.4", text(activity, R.id.lng_content));
        assertEquals("39.9", text(activity, R.id.lat_content));
        assertEquals("t", text(activity, R.id.time_content));
        assertEquals("gps", text(activity, R.id.Provider_content));
        assertEquals("a", text(activity, R.id.address_content));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationSerivce.class.getName(), service.getComponent().getClassName());
        // The main screen passes the stored interval on as the String "30".
        assertEquals("30", service.getStringExtra("reIntval"));
        // The indicator stays hidden until the service's locating broadcast arrives.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gpsing).getVisibility());
    }

    @Test
    public void fixFromAnEarlierDayIsNotShown() {
        saveSettings(ter, 9000);
        // A nowtime from another day hides the stored longitude.
        gps.edit().putString("lng", "116.4").putString("nowtime", "20000101").commit();
        assertEquals("", text(start(), R.id.lng_content));
    }

    @Test
    public void openedFromSettingsOnlyHidesTheIndicator() {
        // When opened from settings after a save, no dialog is shown and no second service start
        // is made.
        Intent intent = new Intent(app, TerminatorActivity.class)
                .putExtra("startLocationSerice", "startLocationSerice");
        TerminatorActivity activity = Robolectric.buildActivity(TerminatorActivity.class, intent).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gpsing).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void broadcastsShowTheIndicatorAndTheFix() {
        saveSettings(ter, 9000);
        TerminatorActivity activity = start();
        app.sendBroadcast(new Intent("cn.ter.broadcast.GPSingBroadcastReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gpsing).getVisibility());

        app.sendBroadcast(new Intent("cn.ter.broadcast.LocBroadcastReceiver").putExtra("lng", "1.5")
                .putExtra("lat", "2.5").putExtra("time", "t").putExtra("provider", "network").putExtra("address", "a"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.5", text(activity, R.id.lng_content));
        assertEquals("network", text(activity, R.id.Provider_content));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gpsing).getVisibility());
        // Each received fix is stored in gps_data stamped with today, so it reappears on the next
        // open the same day.
        assertEquals("2.5", gps.getString("lat", null));
        assertEquals(today, gps.getString("nowtime", null));
    }

    @Test
    public void settingsBackgroundAndBackButtons() {
        saveSettings(ter, 9000);
        TerminatorActivity activity = start();
        activity.findViewById(R.id.setBtn).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.houtaibtn).performClick();
        // The background button shows the home screen and finishes the main screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());

        TerminatorActivity back = start();
        // Back behaves like the background button rather than only finishing.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(back).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(back.isFinishing());
    }

    @Test
    public void exitAsksThenStopsTheServiceAndEndsTheProcess() {
        saveSettings(ter, 9000);
        TerminatorActivity activity = start();
        activity.findViewById(R.id.logoutBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exitcontent), shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        activity.findViewById(R.id.logoutBtn).performClick();
        int[] exitStatus = {-1};
        // Intercepting System.exit keeps the test JVM alive; checkPermission is empty so every
        // other check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops the exit, and the exception comes out of the click below.
                throw new SecurityException("exit");
            }
        });
        try {
            click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        } finally {
            // Cleared in finally so later tests run without the intercepting manager.
            System.setSecurityManager(null);
        }
        // A recorded 0 proves System.exit(0) was called.
        assertEquals(0, exitStatus[0]);
        // The service must be stopped before the process exits.
        assertEquals(LocationSerivce.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
