package cn.lantaria.ter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences ter = app.getSharedPreferences("ter_data", Context.MODE_PRIVATE);

    SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    static String field(SettingActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    static void fill(SettingActivity activity, String ip, String port, String mobile, String jg) {
        ((EditText) activity.findViewById(R.id.ipEdt)).setText(ip);
        ((EditText) activity.findViewById(R.id.portEdt)).setText(port);
        ((EditText) activity.findViewById(R.id.mobileEdt)).setText(mobile);
        ((EditText) activity.findViewById(R.id.jgEdt)).setText(jg);
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts. */
    static void await(BooleanSupplier condition) {
        // The deadline is five seconds of SystemClock uptime from the first check.
        long end = SystemClock.uptimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            // Runs whatever the background thread has posted to the main looper since the previous
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the background thread time to run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String receive(DatagramSocket server) throws Exception {
        // Datagrams longer than 256 bytes are cut to 256.
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        server.receive(packet);
        // Decoded with the default charset, matching getBytes() on the sending side.
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    public void savedValuesAreFilledIn() {
        TerminatorActivityTest.saveSettings(ter, 9000);
        SettingActivity activity = start();
        assertEquals("127.0.0.1", field(activity, R.id.ipEdt));
        assertEquals("9000", field(activity, R.id.portEdt));
        assertEquals("123", field(activity, R.id.mobileEdt));
        assertEquals("30", field(activity, R.id.jgEdt));
    }

    @Test
    public void phoneDeviceIdIsFilledInWhenNoneIsSaved() {
        // With no mobile saved, the field is filled with the phone's device id.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("865000000000001");
        assertEquals("865000000000001", field(start(), R.id.mobileEdt));
    }

    @Test
    public void unreadableDeviceIdLeavesTheFieldEmpty() {
        // A denied phone-state permission must leave the field empty rather than crash.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals("", field(start(), R.id.mobileEdt));
        ActivityController<SettingActivity> noTelephony = Robolectric.buildActivity(SettingActivity.class);
        ((ShadowContextImpl) Shadow.extract(noTelephony.get().getBaseContext()))
                .removeSystemService(Context.TELEPHONY_SERVICE);
        assertEquals("", field(noTelephony.setup().get(), R.id.mobileEdt));
    }

    @Test
    public void invalidInputShowsItsMessageAndSavesNothing() {
        // Each row breaks exactly one field. 9 and 301 fall just outside the accepted 10 to 300.
        // 99999999999 overflows int and must still get the interval message instead of a crash.
        String[][] inputs = {{"", "9000", "123", "30"}, {"127.0.0.1", "", "123", "30"},
                {"127.0.0.1", "9000", "", "30"}, {"127.0.0.1", "9000", "123", ""},
                {"127.0.0.1", "9000", "123", "9"}, {"127.0.0.1", "9000", "123", "301"},
                {"127.0.0.1", "9000", "123", "99999999999"}};
        // messages[i] is the dialog text expected for inputs[i].
        int[] messages = {R.string.iperrorcontent, R.string.porterrorcontent, R.string.deviceerrorcontent,
                R.string.intervalerrorcentent, R.string.intervalerror, R.string.intervalerror,
                R.string.intervalerror};
        SettingActivity activity = start();
        for (int i = 0; i < inputs.length; i++) {
            fill(activity, inputs[i][0], inputs[i][1], inputs[i][2], inputs[i][3]);
            activity.findViewById(R.id.saveBtn).performClick();
            assertEquals(app.getString(messages[i]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // None of the rejected saves may write any setting.
        assertFalse(ter.contains("ip"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveLinksSavesStartsTheServiceAndOpensTheMainScreen() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            SettingActivity activity = start();
            fill(activity, "127.0.0.1", String.valueOf(server.getLocalPort()), "123", "10");
            activity.findViewById(R.id.saveBtn).performClick();
            // A progress dialog stays up while the link message is sent.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Save first sends "*EX,<mobile>,LINK#" to the entered address and port.
            assertEquals("*EX,123,LINK#", receive(server));
            // The screen finishes only after the background send, so the looper is polled.
            await(activity::isFinishing);

            assertEquals(String.valueOf(server.getLocalPort()), ter.getString("port", null));
            assertEquals("123", ter.getString("mobile", null));
            assertEquals("10", ter.getString("jg", null));
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(LocationSerivce.class.getName(), service.getComponent().getClassName());
            // After save the interval travels as an int, unlike the String the main screen sends.
            assertEquals(10, service.getIntExtra("reIntval", 0));
            Intent main = shadowOf(activity).getNextStartedActivity();
            assertEquals(TerminatorActivity.class.getName(), main.getComponent().getClassName());
            // This extra tells the main screen to skip its settings check and service start.
            assertEquals("startLocationSerice", main.getStringExtra("startLocationSerice"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void saveHandsARunningServiceTheNewInterval() {
        // A LocationSerivce reported as running makes save broadcast the new interval instead of
        // starting the service again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationSerivce.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        SettingActivity activity = start();
        fill(activity, "127.0.0.1", "9", "123", "300");
        activity.findViewById(R.id.saveBtn).performClick();
        await(activity::isFinishing);

        // No second start is issued for the running service.
        assertNull(shadowOf(app).getNextStartedService());
        Intent update = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "cn.ter.main.updateintval".equals(i.getAction())).findFirst().get();
        assertEquals(300, update.getIntExtra("reIntval", 0));
    }

    @Test
    public void backButtonLeavesTheScreen() {
        SettingActivity activity = start();
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
