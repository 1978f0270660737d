/*
 * Drives the app end to end under Robolectric: the main screen, the Bluetooth scan dialog,
 * connecting through BluetoothLeService, and the telemetry screen fed by broadcast frames. scan is
 * the shared first step of the scan tests; it clicks through the enable-Bluetooth request and
 * returns the dialog that opens. frame builds telemetry packets with a chosen checksum, and send
 * broadcasts one as BluetoothLeService would, then idles so the receiver runs.
 */
package com.melbelio.jinxingda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.ImageView;

import com.melbelio.jinxingda.activity.BlutoothActivity;
import com.melbelio.jinxingda.activity.G58Activity;
import com.melbelio.jinxingda.view.OritationView;

import org.robolectric.RuntimeEnvironment;
import com.melbelio.jinxingda.activity.HelpActivity;
import com.melbelio.jinxingda.activity.MainActivity;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.fragment.BlueDialogFragment;
import com.melbelio.jinxingda.service.BluetoothLeService;
import com.melbelio.jjrc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.UUID;

public class BluetoothTest extends AppTest {
    /**
     * Starts MainActivity with the launcher intent and runs it through setup to the resumed state.
     */
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Beyond the two button targets, this checks the double back press. The real 2.1 s sleep lets
     * the first press lapse, so the second press only shows the toast again, and the third,
     * straight after, finishes the activity. Last, with storage unmounted, initRootDir must leave
     * rootDir null.
     */
    @Test
    public void launchShowsTheMainScreenAndItsButtons() throws InterruptedException {
        MainActivity main = launch();
        assertTrue(new File(MyApplication.rootDir).isDirectory());
        main.findViewById(R.id.btn_start).performClick();
        assertEquals(G58Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(2100);
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // rootDir is cleared first, so the null afterwards shows that initRootDir set nothing.
        MyApplication.rootDir = null;
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        MyApplication.initRootDir();
        assertNull(MyApplication.rootDir);
    }

    /**
     * Clicking the background asks to enable Bluetooth with request code 1. Feeding RESULT_OK back
     * and idling 10 ms opens the dialog, which is read from the activity's private blueDialog
     * field with its spinner showing.
     */
    BlueDialogFragment scan(MainActivity main) {
        main.findViewById(R.id.iv_background).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(1, ask.requestCode);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idleFor(10);
        BlueDialogFragment dialog = ReflectionHelpers.getField(main, "blueDialog");
        assertTrue(dialog.isAdded());
        assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());
        return dialog;
    }

    /**
     * Builds a shadow device for the address and sets its name on the shadow.
     */
    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Two reports from one address and one from another must give two rows, the second showing the
     * other address. After 8 s of looper time the scan callback must be gone and the spinner
     * hidden, while the dialog stays because devices were found.
     */
    @Test
    public void scanListsEachDeviceOnceUntilTheTimeout() {
        MainActivity main = launch();
        BlueDialogFragment dialog = scan(main);
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        callback.onLeScan(device("00:11:22:33:44:55", "G58"), -40, new byte[0]);
        callback.onLeScan(device("00:11:22:33:44:55", "G58"), -41, new byte[0]);
        callback.onLeScan(device("00:11:22:33:44:66", "G58"), -50, new byte[0]);
        idleFor(10);
        ListView list = dialog.getView().findViewById(R.id.lv_devices);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("G58", ((TextView) row.findViewById(R.id.blue_item_name)).getText().toString());
        assertEquals("00:11:22:33:44:66", ((TextView) row.findViewById(R.id.blue_item_address)).getText().toString());
        idleFor(8000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, dialog.progressBar.getVisibility());
        assertTrue(dialog.isAdded());
    }

    /**
     * With nothing found, the same 8 s must close the dialog and show a toast.
     */
    @Test
    public void scanWithoutDevicesClosesTheDialog() {
        MainActivity main = launch();
        BlueDialogFragment dialog = scan(main);
        idleFor(8000);
        assertFalse(dialog.isAdded());
        assertEquals("No device found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The service is created directly and its binder registered for its component name.
     * MainActivity's bindService thus gets this very instance, and the test can read its
     * bluetoothGatt.
     */
    @Test
    public void connectTurnsOnNotificationsAndBroadcastsData() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        MainActivity main = launch();
        BlueDialogFragment dialog = scan(main);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(device("00:11:22:33:44:55", "G58"), -40, new byte[0]);
        idleFor(10);
        ListView list = dialog.getView().findViewById(R.id.lv_devices);
        // Clicking row 0 must dismiss the dialog and make the service open GATT to that row's
        // address.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleFor(10);
        assertFalse(dialog.isAdded());
        BluetoothGatt gatt = service.bluetoothGatt;
        assertEquals("00:11:22:33:44:55", gatt.getDevice().getAddress());

        // Both characteristics can notify, but only data is allowed notifications. After the
        // simulated connect, MainActivity must pick data as notifyCharacteristic.
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        gattService.addCharacteristic(other);
        gattService.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleFor(10);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertSame(data, MainActivity.notifyCharacteristic);

        data.setValue(new byte[]{1, 2, 3});
        // The GATT callback is called directly, so the broadcast must carry the value set just
        // before as EXTRA_DATA.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BluetoothLeService.ACTION_DATA_AVAILABLE.equals(i.getAction())).findFirst().get();
        assertArrayEquals(new byte[]{1, 2, 3}, broadcast.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));

        // Disconnecting must show a toast and unbind the service connection.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(10);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    /** A 20-byte telemetry frame: length at 1, values low byte first, status at 17, sum at 18. */
    static byte[] frame(int volts100, int heading10, int horizontal, int status, boolean good) {
        byte[] f = new byte[20];
        f[1] = 20;
        // Byte 2 is expected to show as "6" in tv_moon_count.
        f[2] = 6;
        // Bytes 3 to 12 hold five 16-bit values, low byte first. 840 is 0x348, so f[3] = 0x48 and
        // f[4] = 3, and -700 is stored in two's complement as 0x44, 0xFD. The last two values stay
        // fixed and show as "30" and "01:05". Bytes 13 to 16 and 19 stay zero.
        int[] values = {volts100, heading10, horizontal, 30, 65};
        for (int i = 0; i < 5; i++) {
            f[3 + 2 * i] = (byte) values[i];
            f[4 + 2 * i] = (byte) (values[i] >> 8);
        }
        f[17] = (byte) status;
        byte sum = 0;
        // The sum of bytes 0 to 17 wraps as a byte. good=false stores one more than that sum, so
        // the check must fail.
        for (int i = 0; i < 18; i++) {
            sum += f[i];
        }
        f[18] = (byte) (good ? sum : sum + 1);
        return f;
    }

    /**
     * Broadcasts the frame the way BluetoothLeService does, then idles 10 ms so receivers run.
     */
    static void send(byte[] frame) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, frame));
        idleFor(10);
    }

    @Test
    public void telemetryFramesFillTheScreen() {
        BlutoothActivity screen = Robolectric.setupActivity(BlutoothActivity.class);
        OritationView heading = screen.findViewById(R.id.my_oritation);
        TextView battery = screen.findViewById(R.id.tv_battery);
        View lowPressure = screen.findViewById(R.id.iv_low_pressure);
        View radar = screen.findViewById(R.id.iv_back_air);
        // Values 840, 900 and 200 with status 0x40 must read as 100%, with the battary_1 image,
        // heading sector 2 and a debug text containing 90.
        send(frame(840, 900, 200, 0x40, true));
        assertEquals("100%", battery.getText().toString());
        assertEquals(R.drawable.battary_1, shadowOf(((ImageView) screen.findViewById(R.id.iv_battery)).getDrawable()).getCreatedFromResId());
        assertEquals("6", ((TextView) screen.findViewById(R.id.tv_moon_count)).getText().toString());
        assertEquals("200", ((TextView) screen.findViewById(R.id.tv_hor_distance)).getText().toString());
        assertEquals("30", ((TextView) screen.findViewById(R.id.tv_ver_distance)).getText().toString());
        assertEquals("01:05", ((TextView) screen.findViewById(R.id.tv_fly_time)).getText().toString());
        assertEquals(2, (int) ReflectionHelpers.getField(heading, "oritation"));
        assertTrue(((TextView) screen.findViewById(R.id.test)).getText().toString().contains("90"));

        // A frame with a wrong sum and one padded to 21 bytes must both leave the battery text at
        // 100%.
        send(frame(780, 900, 200, 0, false));
        send(java.util.Arrays.copyOf(frame(780, 900, 200, 0, true), 21));
        assertEquals("100%", battery.getText().toString());

        // A good 780 frame reads as 50%. Heading -700 gives sector 6, and status 0x20 | 0x80 shows
        // the low-pressure icon.
        send(frame(780, -700, 200, 0x20 | 0x80, true));
        assertEquals("50%", battery.getText().toString());
        assertEquals(6, (int) ReflectionHelpers.getField(heading, "oritation"));
        assertEquals(View.VISIBLE, lowPressure.getVisibility());
        // With that status, the radar's right margin is 5 dp at horizontal 200 and 50 dp at 100.
        // Status 0 hides the icon and returns the margin to 5 dp, as does status 0x20 alone at 50.
        assertEquals(dp(screen, 5), margin(radar));
        send(frame(780, 0, 100, 0x20 | 0x80, true));
        assertEquals(dp(screen, 50), margin(radar));
        send(frame(780, 0, 100, 0, true));
        assertEquals(View.GONE, lowPressure.getVisibility());
        assertEquals(dp(screen, 5), margin(radar));
        send(frame(780, 0, 50, 0x20, true));
        assertEquals(dp(screen, 5), margin(radar));
    }

    static int margin(View view) {
        return ((android.widget.RelativeLayout.LayoutParams) view.getLayoutParams()).rightMargin;
    }

    static int dp(Activity activity, float dp) {
        // Expected margins in px for this activity's display, through DisplayUtil.dpToPx.
        return com.melbelio.jinxingda.d.DisplayUtil.dpToPx(activity, dp);
    }

    @Test
    public void headingSectorsFollowTheCompass() {
        BlutoothActivity screen = Robolectric.setupActivity(BlutoothActivity.class);
        OritationView heading = screen.findViewById(R.id.my_oritation);
        // Each pair is an input heading and the sector expected. 210 and 220 sit on either side of
        // the first boundary. Negative inputs turn the other way: 7 for -220, 5 for -1120 and 4
        // for -1800.
        int[][] cases = {{210, 0}, {220, 1}, {670, 2}, {1570, 4}, {-210, 0}, {-220, 7}, {-1120, 5}, {-1800, 4}};
        for (int[] c : cases) {
            send(frame(800, c[0], 10, 0, true));
            assertEquals("heading " + c[0], c[1], (int) ReflectionHelpers.getField(heading, "oritation"));
        }
    }
}
