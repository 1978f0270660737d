/*
 * Robolectric tests drive the help, settings, browse-selection, browse-grid and photo-preview
 * screens by clicks and direct listener calls, then check view state, started intents, activity
 * results and files on disk. The browse tests first write files into MyApplication.rootDir with
 * file(), then build the screen through browse(), which calls AppInitializer.init before
 * BrowseActivity is set up with a "Mode" extra. Item order and captions are read from the static
 * PhotoStore.items list, and item() binds a cell from the grid's adapter. Deletions only land
 * after the confirmation dialog's positive button is clicked and the main looper is idled.
 */
package com.melbelio.jinxingda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mediedictionary.playerlibrary.PlayerActivity;
import com.melbelio.jinxingda.activity.BrowseActivity;
import com.melbelio.jinxingda.activity.BrowseSelActivity;
import com.melbelio.jinxingda.activity.HelpActivity;
import com.melbelio.jinxingda.activity.PhotoPreviewActivity;
import com.melbelio.jinxingda.activity.SetActivity;
import com.melbelio.jinxingda.b.PhotoStore;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.d.AppInitializer;
import com.melbelio.jjrc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Uses the app field inherited from AppTest as the Context for intents and for
 * AppInitializer.init.
 */
public class ScreensTest extends AppTest {
    @Test
    public void helpShowsTwoPagesAndBackCloses() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.ppp);
        assertEquals(2, pager.getAdapter().getCount());
        help.findViewById(R.id.helpe_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void shortDialogGivesItsSecondButtonTheNeutralPlace() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // Only two button labels are given, each with a null listener; the test expects the second
        // label in the neutral slot and the negative button hidden.
        AlertDialog dialog = com.melbelio.jinxingda.d.DialogHelper.showDialog(help, "Tips", "Retry?", "OK", null, "Later", null);
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void settingsKeepOneDefinitionAndReturnIt() {
        Intent intent = new Intent(app, SetActivity.class)
                .putExtra("mDefinition", 9).putExtra("mSplic", true);
        SetActivity set = Robolectric.buildActivity(SetActivity.class, intent).setup().get();
        CheckBox smooth = set.findViewById(R.id.smooth_cb), low = set.findViewById(R.id.low_cb),
                high = set.findViewById(R.id.high_cb), splic = set.findViewById(R.id.splic_cb);
        assertTrue(high.isChecked() && splic.isChecked() && !low.isChecked());
        smooth.performClick();
        assertFalse(high.isChecked() || low.isChecked());
        splic.performClick();
        // The back button is expected to set result code 1, which is Activity.RESULT_FIRST_USER
        // rather than RESULT_OK (-1), and then finish.
        set.findViewById(R.id.set_back).performClick();
        assertEquals(1, shadowOf(set).getResultCode());
        Intent result = shadowOf(set).getResultIntent();
        // The defaults here (0, and true on the next line) differ from the expected values, so a
        // missing extra fails the assertion instead of passing by accident.
        assertEquals(1, result.getIntExtra("definition", 0));
        assertFalse(result.getBooleanExtra("splic", true));
        assertTrue(set.isFinishing());
    }

    @Test
    public void browseSelectionOpensEachMode() {
        BrowseSelActivity sel = Robolectric.setupActivity(BrowseSelActivity.class);
        sel.findViewById(R.id.BtnBrowseVideo).performClick();
        Intent next = shadowOf(sel).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Video", next.getStringExtra("Mode"));
        sel.findViewById(R.id.BtnBrowsePhoto).performClick();
        assertEquals("Photo", shadowOf(sel).getNextStartedActivity().getStringExtra("Mode"));
        sel.findViewById(R.id.BtnBack).performClick();
        assertTrue(sel.isFinishing());
    }

    private static File file(String name) throws IOException {
        File f = new File(MyApplication.rootDir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1536]);
        }
        return f;
    }

    /**
     * Files must already be written before this is called, because the grid is filled while the
     * activity is set up. The "Mode" value is "Photo" or "Video", matching what the selection
     * screen sends.
     */
    private BrowseActivity browse(String mode) {
        AppInitializer.init(app);
        return Robolectric.buildActivity(BrowseActivity.class,
                new Intent(app, BrowseActivity.class).putExtra("Mode", mode)).setup().get();
    }

    /**
     * Passes null as the recycled view, so the adapter has nothing to reuse and returns a cell
     * bound to the item's current state.
     */
    private static View item(BrowseActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.GridView);
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void browseListsPhotosNewestFirstAndDeletesTheChosenOnes() throws IOException {
        // Two photos and one video; photo mode must list only the two .jpg files, with the later
        // timestamp name first.
        file("20260101120000.jpg");
        file("20260102120000.jpg");
        file("20260101130000.mp4");
        BrowseActivity activity = browse("Photo");
        GridView grid = activity.findViewById(R.id.GridView);
        assertEquals(2, grid.getCount());
        assertEquals("20260102120000.jpg", PhotoStore.items.get(0).title);
        assertEquals("1.5KB", PhotoStore.items.get(0).summary);
        assertEquals(View.GONE, item(activity, 0).findViewById(R.id.iv_play).getVisibility());

        // This click comes before any long press, with nothing selected, and no assertion follows
        // it.
        activity.findViewById(R.id.BtnDelete).performClick();
        // The listener is called directly with a null view. Position 1 is the older photo,
        // 20260101120000.jpg.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnDelete).getVisibility());
        assertEquals(View.VISIBLE, item(activity, 1).findViewById(R.id.iv_selected).getVisibility());
        // Clicking the already selected item deselects it, so the delete on the next line finds
        // nothing selected and shows a toast instead of a dialog.
        grid.performItemClick(null, 1, 1);
        activity.findViewById(R.id.BtnDelete).performClick();
        assertEquals("Please select item", ShadowToast.getTextOfLatestToast());

        // Select-all marks every item and relabels the button "Inverse". Clicking position 0
        // afterwards deselects the newer photo, leaving only the older one to delete.
        activity.findViewById(R.id.btn_select_all).performClick();
        assertEquals("Inverse", ((TextView) activity.findViewById(R.id.btn_select_all)).getText());
        grid.performItemClick(null, 0, 0);
        activity.findViewById(R.id.BtnDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the delete posted to the main looper; the file and grid checks below depend on
        // it having run.
        ShadowLooper.idleMainLooper();
        assertFalse(new File(MyApplication.rootDir, "20260101120000.jpg").exists());
        assertTrue(new File(MyApplication.rootDir, "20260102120000.jpg").exists());
        assertEquals(1, grid.getCount());
        // After deleting, the screen is expected to leave select mode, which hides the delete
        // button again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.BtnDelete).getVisibility());
    }

    @Test
    public void browseCancelAndBackLeaveSelectMode() throws IOException {
        // A name that is not a timestamp is still listed as a photo.
        file("a.jpg");
        BrowseActivity activity = browse("Photo");
        GridView grid = activity.findViewById(R.id.GridView);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        activity.findViewById(R.id.BtnCancel).performClick();
        assertFalse(PhotoStore.items.get(0).selected);
        assertEquals(View.INVISIBLE, item(activity, 0).findViewById(R.id.iv_selected_back).getVisibility());
        // With select mode on again, back must only leave select mode (cancel hidden, activity not
        // finishing). Only BtnBack finishes.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.BtnCancel).getVisibility());
        activity.findViewById(R.id.BtnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videosShowThePlayMarkAndOpenInThePlayer() throws IOException {
        // The .mp4 and .avi count as videos, while the .thm and .jpg must not appear, giving 2
        // items. The .mp4 with the later timestamp comes first.
        File clip = file("20260102120000.mp4");
        file("20260101120000.avi");
        file("20260101120000.thm");
        file("20260103120000.jpg");
        BrowseActivity activity = browse("Video");
        GridView grid = activity.findViewById(R.id.GridView);
        assertEquals(2, grid.getCount());
        assertEquals(clip.getAbsolutePath(), PhotoStore.items.get(0).path);
        assertEquals(View.VISIBLE, item(activity, 0).findViewById(R.id.iv_play).getVisibility());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        activity.findViewById(R.id.BtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(MyApplication.rootDir, "20260101120000.thm").exists());
        assertFalse(new File(MyApplication.rootDir, "20260101120000.avi").exists());

        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("file://" + clip.getAbsolutePath(), play.getStringExtra("url"));
        // PlayerActivity here sets a VideoView as its only content child and starts it with the
        // "url" extra. The next lines read that child back and check its URI and START state.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        VideoView video = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(play.getStringExtra("url"), shadowOf(video).getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void previewCountsPagesAndTogglesTheTopBar() throws IOException {
        file("1.jpg");
        file("2.jpg");
        file("3.jpg");
        BrowseActivity activity = browse("Photo");
        ((GridView) activity.findViewById(R.id.GridView)).performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, open).setup().visible().get();
        TextView counter = preview.findViewById(R.id.tv_photo_size);
        // Opening position 1 of three items gives the 1-based counter "2/3". Moving the pager to
        // index 2 gives "3/3".
        assertEquals("2/3", counter.getText().toString());
        ViewPager pager = preview.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        assertEquals("3/3", counter.getText().toString());
        ShadowLooper.idleMainLooper();
        View top = preview.findViewById(R.id.top_layout);
        // Tapping a page toggles the top bar. One second of looper time lets the movement finish,
        // ending at minus the bar's height, that is, just off the top. A second tap brings it back
        // to 0, with a tolerance of 0.5 px.
        pager.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.5);
        pager.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, top.getTranslationY(), 0.5);
    }
}
