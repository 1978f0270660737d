package com.melbelio.jinxingda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbelio.jinxingda.activity.G58Activity;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.d.AppInitializer;
import com.melbelio.jjrc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import drone.Drone;

public class LiveViewTest extends AppTest {
    Drone drone;
    ActivityController<G58Activity> controller;
    G58Activity activity;

    @Before
    public void startDrone() throws IOException {
        drone = new Drone(0, 0, 0);
        drone.start();
        MyApplication.serverHost = "127.0.0.1";
        MyApplication.serverUrl = "http://127.0.0.1:" + drone.streamPort() + "/ch1";
        MyApplication.serverSocketUrl = "sf://127.0.0.1:" + drone.commandPort();
        MyApplication.cachedBytes = null;
        AppInitializer.init(app);
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        drone.stop();
    }

    G58Activity start() {
        controller = Robolectric.buildActivity(G58Activity.class).setup();
        activity = controller.get();
        waitFor(() -> sent(0x2B) > 0);
        return activity;
    }

    int sent(int id) {
        return (int) drone.received.stream().filter(c -> c.id() == id).count();
    }

    static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void pictureFramesShowInTheImageViewAsTheyChange() {
        start();
        ImageView image = activity.findViewById(R.id.WfImageView);
        waitFor(() -> shown(image) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.WfSurfaceView).getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap first = shown(image);
        assertTrue(Color.blue(first.getPixel(2, 2)) > 100);
        waitFor(() -> !shown(image).sameAs(first));
    }

    @Test
    public void videoFramesGoToTheRendererOnTheSurface() {
        drone.streamKind = 2;
        start();
        Object renderer = ReflectionHelpers.getField(activity, "renderer");
        waitFor(() -> ReflectionHelpers.getField(renderer, "frame") != null
                && activity.findViewById(R.id.WfSurfaceView).getVisibility() == View.VISIBLE);
        Bitmap first = ReflectionHelpers.getField(renderer, "frame");
        waitFor(() -> ReflectionHelpers.getField(renderer, "frame") != first);
        assertEquals(View.GONE, activity.findViewById(R.id.WfImageView).getVisibility());
    }

    @Test
    public void aPictureAddressMovesTheViewToItsFrames() {
        drone.announcePicture = true;
        start();
        ImageView image = activity.findViewById(R.id.WfImageView);
        waitFor(() -> shown(image) != null && Color.green(shown(image).getPixel(2, 2)) > 100);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    TextView text(int id) {
        return activity.findViewById(id);
    }

    int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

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
        drone.flightSeconds = 124;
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
        flight(false);
        assertEquals("80%", text(R.id.tv_battery).getText().toString());
        flight(true);
        assertEquals(R.drawable.battary_5, icon(R.id.iv_battery));
        assertEquals(R.drawable.speed_100, icon(R.id.iv_speed));
        assertEquals(View.GONE, lowVoltage.getVisibility());
        drone.status = 0;
        flight(true);
        assertEquals(R.drawable.speed_30, icon(R.id.iv_speed));
    }

    byte[] last(int id) {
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
        drone.horizontal = 100;
        flight(true);
        waitFor(() -> sent(0x39) == 1);
        assertArrayEquals(new byte[]{0, 2, 0, 0}, java.util.Arrays.copyOfRange(last(0x39), 4, 8));
        drone.address[3] = 2;
        drone.horizontal = 95;
        flight(true);
        drone.horizontal = 90;
        flight(true);
        assertEquals(1, sent(0x37));
        drone.horizontal = 89;
        flight(true);
        waitFor(() -> sent(0x39) == 2);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, java.util.Arrays.copyOfRange(last(0x39), 4, 8));
        assertEquals(24, last(0x39).length);
        assertEquals(2, sent(0x37));
    }
}
