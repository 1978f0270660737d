/*
 * Drives the G58 and OSD screens under Robolectric against a Drone started on loopback before each
 * test, whose stream and command ports replace the app's static server addresses. A test starts an
 * activity and waits for a 0x2B command to reach the drone. It then sets fields on the drone, has
 * it send frames, and checks the views, the files saved under the root directory and the commands
 * the drone received. Helpers such as sent, last, flight, diskQuery and frames wrap these waits,
 * and network and wifiLost replay connectivity broadcasts. Private activity fields are read
 * through reflection.
 */
package com.melbelio.jinxingda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.melbelio.jinxingda.activity.BrowseSelActivity;
import com.melbelio.jinxingda.activity.G58Activity;
import com.melbelio.jinxingda.activity.OsdActivity;
import com.melbelio.jinxingda.util.StreamController;

import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.d.AppInitializer;
import com.melbelio.jjrc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import drone.Drone;

public class LiveViewTest extends AppTest {
    /**
     * A new one is made for each test; its received list holds every command the app sent, which
     * sent() counts and last() searches.
     */
    Drone drone;
    ActivityController<G58Activity> controller;
    G58Activity activity;

    @Before
    public void startDrone() throws IOException {
        drone = new Drone(0, 0, 0);
        drone.start();
        // These static addresses outlive a single test, so each test points them at its own
        // drone's ports and clears the cached bytes before initializing.
        MyApplication.serverHost = "127.0.0.1";
        MyApplication.serverUrl = "http://127.0.0.1:" + drone.streamPort() + "/ch1";
        MyApplication.serverSocketUrl = "sf://127.0.0.1:" + drone.commandPort();
        MyApplication.cachedBytes = null;
        AppInitializer.init(app);
    }

    @After
    public void stopAll() {
        // Null when a test never called start(), as in the test that only uses StreamController.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        drone.stop();
    }

    G58Activity start() {
        controller = Robolectric.buildActivity(G58Activity.class).setup();
        activity = controller.get();
        // Every test begins only after the app has sent at least one 0x2B command, so the command
        // link is known to be up.
        waitFor(() -> sent(0x2B) > 0);
        return activity;
    }

    int sent(int id) {
        // Counts matching commands rather than testing for presence, so tests can wait for an
        // exact number such as a second or third send.
        return (int) drone.received.stream().filter(c -> c.id() == id).count();
    }

    static Bitmap shown(ImageView view) {
        // Returns null while the view shows no drawable or a non-bitmap one, which lets waitFor
        // poll it until the first frame arrives.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void pictureFramesShowInTheImageViewAsTheyChange() {
        start();
        ImageView image = activity.findViewById(R.id.WfImageView);
        waitFor(() -> shown(image) != null);
        // With the default stream kind, frames go to the ImageView and the surface stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.WfSurfaceView).getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap first = shown(image);
        assertTrue(Color.blue(first.getPixel(2, 2)) > 100);
        // Passes only once the view holds a bitmap whose pixels differ from the first one, so a
        // single frame shown and never replaced fails.
        waitFor(() -> !shown(image).sameAs(first));
    }

    @Test
    public void videoFramesGoToTheRendererOnTheSurface() {
        // Stream kind 2 sends video, which must reach the renderer's frame field and show the
        // surface instead of the ImageView.
        drone.streamKind = 2;
        start();
        Object renderer = ReflectionHelpers.getField(activity, "renderer");
        waitFor(() -> ReflectionHelpers.getField(renderer, "frame") != null
                && activity.findViewById(R.id.WfSurfaceView).getVisibility() == View.VISIBLE);
        Bitmap first = ReflectionHelpers.getField(renderer, "frame");
        // Compares by identity, since each decoded frame is a new Bitmap object.
        waitFor(() -> ReflectionHelpers.getField(renderer, "frame") != first);
        assertEquals(View.GONE, activity.findViewById(R.id.WfImageView).getVisibility());
    }

    @Test
    public void aPictureAddressMovesTheViewToItsFrames() {
        drone.announcePicture = true;
        start();
        ImageView image = activity.findViewById(R.id.WfImageView);
        // After the drone announces a picture address, the view must switch to frames whose sample
        // pixel is green rather than the first stream's blue.
        waitFor(() -> shown(image) != null && Color.green(shown(image).getPixel(2, 2)) > 100);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    TextView text(int id) {
        return activity.findViewById(id);
    }

    int icon(int id) {
        // Reads, through the Robolectric shadow, the resource id the current drawable was made
        // from, so icons can be compared to R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Bumps the flight time by one second before each frame, so a good frame always changes the
     * time text and can be waited for.
     */
    void flight(boolean goodChecksum) {
        String before = text(R.id.tv_fly_time).getText().toString();
        drone.flightSeconds++;
        drone.sendFlight(goodChecksum);
        if (goodChecksum) {
            waitFor(() -> !text(R.id.tv_fly_time).getText().toString().equals(before));
        } else {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(10);
        }
    }

    @Test
    public void flightFramesShowTheDronesState() {
        start();
        waitFor(() -> drone.flightLinks() > 0);
        drone.battery = 80;
        drone.satellites = 7;
        drone.horizontal = 12;
        drone.vertical = 5;
        // Set to 124 because flight() adds one before sending, so the time text reads 125 seconds
        // as "02:05".
        drone.flightSeconds = 124;
        // With these status bits the speed icon must be speed_60, and the low-voltage view stays
        // hidden after one frame but shows with an animation after a second frame.
        drone.status = 0x20 | 0x08;
        flight(true);
        assertEquals("80%", text(R.id.tv_battery).getText().toString());
        assertEquals(R.drawable.battary_2, icon(R.id.iv_battery));
        assertEquals("7", text(R.id.tv_moon_count).getText().toString());
        assertEquals("12m", text(R.id.tv_hor_distance).getText().toString());
        assertEquals("5m", text(R.id.tv_ver_distance).getText().toString());
        assertEquals("02:05", text(R.id.tv_fly_time).getText().toString());
        assertEquals(R.drawable.speed_60, icon(R.id.iv_speed));
        View lowVoltage = activity.findViewById(R.id.iv_low_pressure);
        assertEquals(View.GONE, lowVoltage.getVisibility());
        flight(true);
        assertEquals(View.VISIBLE, lowVoltage.getVisibility());
        assertNotNull(lowVoltage.getAnimation());

        drone.battery = 20;
        drone.status = 0x04;
        // Frame with a bad checksum: the battery text must still read 80% even though the drone
        // now reports 20.
        flight(false);
        assertEquals("80%", text(R.id.tv_battery).getText().toString());
        // The same values with a good checksum take effect: 20% gives battary_5, status 0x04 gives
        // speed_100 and hides the low-voltage view.
        flight(true);
        assertEquals(R.drawable.battary_5, icon(R.id.iv_battery));
        assertEquals(R.drawable.speed_100, icon(R.id.iv_speed));
        assertEquals(View.GONE, lowVoltage.getVisibility());
        drone.status = 0;
        flight(true);
        assertEquals(R.drawable.speed_30, icon(R.id.iv_speed));
    }

    byte[] last(int id) {
        // Keeps overwriting, so the payload returned is that of the most recent matching command,
        // or null if none was sent.
        byte[] payload = null;
        for (Drone.Command c : drone.received) {
            if (c.id() == id) {
                payload = c.payload();
            }
        }
        return payload;
    }

    @Test
    public void distanceCrossingsSwapTheAddressWithHysteresis() {
        start();
        waitFor(() -> drone.flightLinks() > 0);
        drone.horizontal = 95;
        flight(true);
        drone.horizontal = 89;
        flight(true);
        waitFor(() -> sent(0x39) == 1);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, java.util.Arrays.copyOfRange(last(0x39), 4, 8));
        drone.horizontal = 100;
        flight(true);
        waitFor(() -> sent(0x39) == 2);
        assertArrayEquals(new byte[]{0, 2, 0, 0}, java.util.Arrays.copyOfRange(last(0x39), 4, 8));
        drone.address[3] = 2;
        drone.horizontal = 95;
        flight(true);
        // At 90 the 0x37 count must still be two, so 90 does not cross back; only 89 does, leaving
        // a gap between 90 and 100 where no swap is sent.
        drone.horizontal = 90;
        flight(true);
        assertEquals(2, sent(0x37));
        drone.horizontal = 89;
        flight(true);
        waitFor(() -> sent(0x39) == 3);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, java.util.Arrays.copyOfRange(last(0x39), 4, 8));
        // The third 0x39 is 24 bytes long and comes with a third 0x37.
        assertEquals(24, last(0x39).length);
        assertEquals(3, sent(0x37));
    }

    @Test
    public void aClosedFlightLinkEndsItsReadLoop() {
        start();
        waitFor(() -> drone.flightLinks() > 0);
        drone.stop();
        android.os.Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // Once the drone's socket closes, the client must mark itself disconnected and queue
        // message 144180 on the activity's handler.
        waitFor(() -> !com.melbelio.jinxingda.c.SocketClient.connected && handler.hasMessages(144180));
    }

    void diskQuery() {
        // The query is sent only after the app has idled a second; waiting for exactly one 0x50
        // also fails if it repeats.
        idleFor(1000);
        waitFor(() -> sent(0x50) == 1);
    }

    @Test
    public void diskQueryShowsCardAndSpace() {
        drone.cardPresent = true;
        drone.freeSpace = 50000;
        start();
        diskQuery();
        waitFor(() -> icon(R.id.iv_no_sdcard) == R.drawable.no_sdcard2);
        // 50000 bytes shows as 50000 / 1024 = 48.83, formatted to one decimal as 48.8KB.
        assertEquals("Free space on the drone: 48.8KB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diskQueryErrorsShowNoCardOrMemoryFull() {
        drone.cardPresent = true;
        drone.freeSpace = 0;
        start();
        ((ImageView) activity.findViewById(R.id.iv_no_sdcard)).setImageResource(R.drawable.no_sdcard2);
        diskQuery();
        waitFor(() -> icon(R.id.iv_no_sdcard) == R.drawable.no_sdcard1);
        assertEquals("The drone's memory is full", ShadowToast.getTextOfLatestToast());
    }

    void frames() {
        waitFor(() -> activity.findViewById(R.id.WfImageView).getVisibility() == View.VISIBLE
                && shown(activity.findViewById(R.id.WfImageView)) != null);
    }

    File[] saved(String ending) {
        return new File(MyApplication.rootDir).listFiles((dir, name) -> name.endsWith(ending));
    }

    @Test
    public void photoIsSavedHereWithoutTheDronesCard() {
        start();
        frames();
        activity.findViewById(R.id.iv_pic).performClick();
        // Without the drone's card the photo is written here at once on the click, so the file is
        // checked without waiting, and no 0xD2 may be sent.
        assertEquals(1, saved(".jpg").length);
        assertNotNull(BitmapFactory.decodeFile(saved(".jpg")[0].getPath()));
        assertEquals("Picture saved", text(R.id.tv_save_pic).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.tv_save_pic).getVisibility());
        // Saving also broadcasts a media scanner intent for the new file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(0, sent(0xD2));
    }

    /** Starts with the drone's card in and waits until the disk query has found it. */
    void startWithCard() {
        drone.cardPresent = true;
        start();
        frames();
        diskQuery();
        waitFor(() -> icon(R.id.iv_no_sdcard) == R.drawable.no_sdcard2);
    }

    @Test
    public void photoWithTheDronesCardIsTakenOnItsAnswer() {
        startWithCard();
        activity.findViewById(R.id.iv_pic).performClick();
        // With the card in, the click sends 0xD2 and the local picture appears only after the
        // drone answers, so both are waited for.
        waitFor(() -> sent(0xD2) == 1 && saved(".jpg").length == 1);
        assertEquals("Picture saved", text(R.id.tv_save_pic).getText().toString());
    }

    /** The MP4's frame count, after checking that its first frame is a JPEG picture. */
    static long frameCount(File mp4) throws IOException {
        try (FileChannelWrapper in = NIOUtils.readableChannel(mp4)) {
            AbstractMP4DemuxerTrack track = (AbstractMP4DemuxerTrack) MP4Demuxer.createMP4Demuxer(in).getVideoTrack();
            // The first frame is read into a 64 KB buffer and must decode as a bitmap, which fails
            // if the track holds anything but still pictures.
            java.nio.ByteBuffer first = track.getNextFrame(java.nio.ByteBuffer.allocate(1 << 16)).getData();
            assertNotNull(BitmapFactory.decodeByteArray(first.array(), first.arrayOffset() + first.position(), first.remaining()));
            return track.getFrameCount();
        }
    }

    @Test
    public void recordingWritesAnMp4AndThumbnailWithTimerAndTips() throws Exception {
        start();
        frames();
        ImageView rec = activity.findViewById(R.id.iv_rec);
        rec.performClick();
        // The thumbnail file is written at the click, before any frames are recorded.
        assertEquals(1, saved(".thm").length);
        // Waits until the stream client has counted at least two frames, so the MP4 will hold more
        // than one.
        waitFor(() -> (int) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "client"), "frameNo") >= 2);
        idleFor(1500);
        // After 1.5 seconds the timer reads one second and the record button is unselected; half a
        // second later it is selected and the timer reads two, so the button toggles as time
        // passes.
        assertEquals("00:01", text(R.id.tv_rec_time).getText().toString());
        assertFalse(rec.isSelected());
        idleFor(500);
        assertTrue(rec.isSelected());
        assertEquals("00:02", text(R.id.tv_rec_time).getText().toString());

        // While recording, back neither finishes the activity nor opens the file browser; it only
        // shows the tip.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Stop recording first", text(R.id.tv_save_pic).getText().toString());
        activity.findViewById(R.id.btn_file).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        rec.performClick();
        assertEquals("Video saved", text(R.id.tv_save_pic).getText().toString());
        assertEquals("00:00", text(R.id.tv_rec_time).getText().toString());
        File mp4 = saved(".mp4")[0];
        assertTrue(frameCount(mp4) >= 2);
        long frames = frameCount(mp4);
        // The frame count must not grow after stopping, which shows writing ended with the stop
        // click.
        Thread.sleep(300);
        assertEquals(frames, frameCount(mp4));
    }

    @Test
    public void recordingWithTheDronesCardFollowsItsAnswers() {
        startWithCard();
        activity.findViewById(R.id.iv_rec).performClick();
        // With the drone's card in, recording starts only once the drone has received 0x1B and the
        // activity's flag is set; stopping needs 0x1F.
        waitFor(() -> sent(0x1B) == 1 && (boolean) ReflectionHelpers.getField(activity, "recording"));
        assertTrue(drone.recording);
        idleFor(1000);
        waitFor(() -> saved(".mp4").length == 1);
        activity.findViewById(R.id.iv_rec).performClick();
        waitFor(() -> sent(0x1F) == 1 && !(boolean) ReflectionHelpers.getField(activity, "recording"));
        assertEquals("Video saved", text(R.id.tv_save_pic).getText().toString());
        assertEquals(1, saved(".mp4").length);
    }

    @Test
    public void backFilesAndTheArrowBox() {
        start();
        activity.findViewById(R.id.btn_file).performClick();
        assertEquals(BrowseSelActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        View top = activity.findViewById(R.id.top_view);
        // The arrow slides the top view up by its own height and back to zero, each step given 400
        // ms to finish.
        assertTrue(top.getHeight() > 0);
        activity.findViewById(R.id.iv_arrow).performClick();
        idleFor(400);
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.5);
        activity.findViewById(R.id.iv_arrow).performClick();
        idleFor(400);
        assertEquals(0, top.getTranslationY(), 0.5);
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    static void network(int type, boolean connected) {
        // Builds a network of the given type in the connected or disconnected state and delivers
        // it through the connectivity broadcast, as the activities' receivers expect.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idleFor(10);
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or the latest one was dismissed, so an assertNull means no
        // dialog is showing.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** Wi-Fi whose DHCP server is the drone, the state delivered on registering, a mobile loss that
     * changes nothing, then the Wi-Fi's loss. */
    static void wifiLost(StreamController streamController) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        network(ConnectivityManager.TYPE_WIFI, true);
        // The connected state delivered on registering must not open a dialog.
        assertNull(dialogMessage());
        waitFor(() -> streamController.isConnected());
        // Losing a mobile network must leave the stream running, since only Wi-Fi loss counts.
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertNull(dialogMessage());
        assertTrue(streamController.isConnected());
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals("Wi-Fi disconnected", dialogMessage());
        assertFalse(streamController.isConnected());
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("Wi-Fi connected again", dialogMessage());
        waitFor(() -> streamController.isConnected());
    }

    @Test
    public void wifiLossStopsAndItsReturnRestarts() {
        start();
        frames();
        activity.findViewById(R.id.iv_rec).performClick();
        waitFor(() -> saved(".mp4").length == 1);
        wifiLost(ReflectionHelpers.getField(activity, "client"));
        // The Wi-Fi loss also ends a recording, keeping the one MP4 already written.
        assertFalse((boolean) ReflectionHelpers.getField(activity, "recording"));
        assertEquals(1, saved(".mp4").length);
    }

    /**
     * Separate from controller so the OSD screen has its own teardown in stopOsd.
     */
    ActivityController<OsdActivity> osd;

    OsdActivity startOsd() {
        osd = Robolectric.buildActivity(OsdActivity.class).setup();
        waitFor(() -> sent(0x2B) > 0);
        return osd.get();
    }

    @After
    public void stopOsd() {
        if (osd != null) {
            osd.pause().stop().destroy();
        }
    }

    @Test
    public void osdFollowsAPictureAddress() {
        drone.announcePicture = true;
        OsdActivity screen = startOsd();
        ImageView image = screen.findViewById(R.id.WfImageView);
        waitFor(() -> shown(image) != null && Color.green(shown(image).getPixel(2, 2)) > 100);
        assertEquals(View.GONE, screen.findViewById(R.id.WfSurfaceView).getVisibility());
    }

    @Test
    public void osdDrawsVideoAndHandlesWifi() {
        drone.streamKind = 2;
        OsdActivity screen = startOsd();
        Object renderer = ReflectionHelpers.getField(screen, "renderer");
        waitFor(() -> ReflectionHelpers.getField(renderer, "frame") != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.WfSurfaceView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.WfImageView).getVisibility());
        // Uses the OSD's streamController field, so the same Wi-Fi sequence is checked on this
        // screen.
        wifiLost(ReflectionHelpers.getField(screen, "streamController"));
    }

    @Test
    public void framesSplitAcrossReadsAndAnswersWithoutAHandler() throws Exception {
        byte[] jpeg;
        try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg = out.toByteArray();
        }
        // A 36-byte little-endian header with kind 2 at byte 0 and the JPEG length at byte 16,
        // followed by the JPEG itself.
        byte[] packet = java.nio.ByteBuffer.allocate(36 + jpeg.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put(0, (byte) 2).putInt(16, jpeg.length).put(36, jpeg).array();
        // Port 0 takes any free loopback port, which the stream URL then points at.
        java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket socket = server.accept()) {
                java.io.OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                // Sends the packet in 7-byte pieces with short pauses, so the reader must join
                // header and picture from many partial reads.
                for (int i = 0; i < packet.length; i += 7) {
                    out.write(packet, i, Math.min(7, packet.length - i));
                    out.flush();
                    Thread.sleep(1);
                }
                // Holds the connection open so the stream does not end before the test finishes.
                Thread.sleep(2000);
            } catch (Exception ignored) {
            }
        }).start();
        MyApplication.serverUrl = "http://127.0.0.1:" + server.getLocalPort() + "/ch1";
        java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        StreamController stream = StreamController.getInstance();
        stream.setDataListener(new com.zennora.DataListener() {
            public void onData(int kind, byte[] data, int length) {
                events.add("data " + kind + " " + length + " " + java.util.Arrays.equals(data, jpeg));
            }

            public void onStatus(int status, int detail) {
                events.add("status " + status + " " + detail);
            }
        });
        java.util.List<Object> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        // With no handler, the drone's answers cannot be delivered until one is set below.
        StreamController.setHandler(null);
        stream.start();
        waitFor(() -> events.size() == 2 && sent(0x2B) == 1);
        // Expects exactly one status event then one data event whose bytes equal the JPEG, in that
        // order.
        assertEquals(java.util.List.of("status 1 8", "data 2 " + jpeg.length + " true"), events);
        Thread.sleep(300); // the 0x2C answer reaches no handler
        StreamController.setHandler(new android.os.Handler(android.os.Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                // Each answer arrives as a Pair whose first element is the answer id; sending 0x50
                // must yield 0x51.
                answers.add(((android.util.Pair<?, ?>) msg.obj).first);
            }
        });
        stream.sendCommand(0x50, null);
        waitFor(() -> answers.size() == 1);
        assertEquals(0x51, answers.get(0));
        StreamController.releaseAll();
        server.close();
    }
}
