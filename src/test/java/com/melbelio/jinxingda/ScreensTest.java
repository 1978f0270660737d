package com.melbelio.jinxingda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.melbelio.jinxingda.activity.HelpActivity;
import com.melbelio.jjrc.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {
    @Test
    public void helpShowsTwoPagesAndBackCloses() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.ppp);
        assertEquals(2, pager.getAdapter().getCount());
        help.findViewById(R.id.helpe_back).performClick();
        assertTrue(help.isFinishing());
    }
}
