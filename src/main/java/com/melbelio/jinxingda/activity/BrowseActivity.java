/*
 * Lists the .jpg files, or the .mp4 and .avi files, directly inside one folder into the shared
 * static PhotoStore.items list, and shows them in a grid through an inner adapter that reads that
 * list on every call. onCreate picks the mode from the intent, then loadFiles fills the list and
 * sortItems orders it before the adapter is attached. A long press enters select mode, where taps
 * toggle each item's selected flag instead of opening it. Confirmed deletes remove files from
 * disk, then the list is rebuilt and re-sorted. Selection lives on the list items plus the
 * selectMode and allSelected flags, and clearSelection resets all of them together.
 */
package com.melbelio.jinxingda.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mediedictionary.playerlibrary.PlayerActivity;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.b.PhotoStore;
import com.melbelio.jinxingda.d.AppInitializer;
import com.melbelio.jinxingda.d.BitmapLoader;
import com.melbelio.jjrc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Grid of the photos or videos in the media folder, with multi-select and delete.
 */

public class BrowseActivity extends BaseActivity implements View.OnClickListener {
    private GridView gridView;
    MyApplication app;
    /**
     * Holds either imageType or videoType; loadFiles compares it by equals to choose which
     * extensions to keep.
     */
    String mode;
    /**
     * Set to rootPath in onCreate and read again after a delete to rebuild the list from the same
     * folder.
     */
    private String currentPath;
    private String rootPath;
    private BrowseAdapter adapter;
    /**
     * True from a long press until clearSelection or a confirmed delete; it decides whether a tap
     * toggles or opens an item and whether the adapter draws selection markers.
     */
    boolean selectMode = false;
    /**
     * Tracks only the last press of the select-all button; single taps do not update it, so after
     * manual toggles it can disagree with the items.
     */
    boolean allSelected = false;
    Button deleteButton;
    Button cancelButton;
    private Button selectAllButton;
    /**
     * Created on first use and then reused, so every call to getSelectedPaths returns this same
     * list.
     */
    private ArrayList<String> selectedPaths;
    private TextView titleView;
    private final String imageType = "jpg";
    private final String videoType = "video";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        app = (MyApplication) getApplication();
        // Folder comes from AppInitializer.getString with key "path" and MyApplication.rootDir as
        // the second argument.
        rootPath = AppInitializer.getString("path", MyApplication.rootDir);

        // Must run before the mode branch below, because titleView is only assigned inside
        // initViews.
        initViews();

        // Matching is case-insensitive, so "video" or "VIDEO" both give video mode; a missing
        // extra or any other value, such as "Photo", falls to image mode.
        String str = getIntent().getStringExtra("Mode");
        if (str != null && str.equalsIgnoreCase("Video")) {
            mode = videoType;
            titleView.setText("Video");
        } else {
            mode = imageType;
            titleView.setText("Picture");
        }
        adapter = new BrowseAdapter(app);
        currentPath = rootPath;
        File dir = new File(currentPath);
        // Filling and sorting happen before setAdapter so the first layout already shows the
        // ordered list.
        loadFiles(dir);
        sortItems();
        gridView.setAdapter(adapter);
    }

    /**
     * Sorts the shared list in place, newest-looking names first: names are lowercased, every
     * ".jpg", ".mp4" and ".avi" is removed wherever it occurs, and the results are compared in
     * reverse. Example: "IMG_0002.JPG" and "img_0010.jpg" become "img_0002" and "img_0010", so
     * "img_0010.jpg" sorts first. An empty list returns at once.
     */
    void sortItems() {
        if (PhotoStore.items.isEmpty()) {
            return;
        }
        Collections.sort(PhotoStore.items, new Comparator<PhotoStore>() {
            @Override
            public int compare(PhotoStore o1, PhotoStore o2) {
                return compareItems(o1, o2);
            }

            public int compareItems(PhotoStore p1, PhotoStore p2){
                String a = p1.title.toLowerCase();
                a = a.replace(".jpg", "");
                a = a.replace(".mp4", "");
                a = a.replace(".avi","");
                String b = p2.title.toLowerCase();
                b = b.replace(".jpg", "");
                b = b.replace(".mp4", "");
                b = b.replace(".avi","");
                // Comparing b to a rather than a to b is what reverses the natural order.
                return b.compareTo(a);
            }
        });
    }

    void initViews() {
        titleView = (TextView) findViewById(R.id.TvTitle);

        findViewById(R.id.BtnBack).setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.BtnCancel);
        cancelButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.BtnDelete);
        deleteButton.setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.GridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes PhotoStore.items directly, the same list and order
                // the adapter draws from.
                PhotoStore photoStore = PhotoStore.items.get(position);
                if (selectMode) {
                    photoStore.selected = !photoStore.selected;
                    adapter.notifyDataSetChanged();
                } else {
                    openItem(photoStore.path, position);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoStore photoStore = PhotoStore.items.get(position);
                photoStore.selected = true;
                selectMode = true;
                cancelButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    void openItem(String path, int idx) {
        // The extension runs from the last dot to the end and keeps the dot, so "CLIP.AVI" yields
        // ".AVI", which the case-insensitive checks accept.
        String ext = path.substring(path.lastIndexOf('.'), path.length());
        if (".jpg".equalsIgnoreCase(ext)) {
            Intent i = new Intent(BrowseActivity.this, PhotoPreviewActivity.class);
            // Only the grid position is passed to the preview screen, not the path.
            i.putExtra("position", idx);
            startActivity(i);
        } else if (".mp4".equalsIgnoreCase(ext) || ".avi".equalsIgnoreCase(ext)) {
            Intent i = new Intent(BrowseActivity.this, PlayerActivity.class);
            i.putExtra("url", "file://" + path);
            startActivity(i);
        }
    }

    /**
     * Returns the extension with its dot, e.g. "clip.MP4" gives ".MP4"; a name without a dot gives
     * "", which matches none of the filters in loadFiles.
     */
    public String getExtension(File f) {
        String s = f.getName();
        int i = s.lastIndexOf('.');
        if (i < 0) {
            return "";
        }

        return s.substring(i, s.length());
    }

    public void loadFiles(File dir) {
        // Clearing first means that when listFiles returns null (folder missing, not a directory,
        // or unreadable) the grid ends up empty rather than stale.
        PhotoStore.items.clear();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Only direct children are scanned; subfolders are skipped, and listFiles gives no defined
        // order, which is why sortItems runs afterwards.
        for (File file : files) {
            if (file.isFile()) {
                String ext = getExtension(file);
                if (mode.equals(imageType)) {
                    if (ext.equalsIgnoreCase(".jpg")) {
                        String size = "";
                        long n = file.length();
                        // Sizes below 1 MiB are shown in KB, larger ones in MB, both with
                        // 1024-based units and one decimal: 512000 bytes gives "500.0KB", 3145728
                        // gives "3.0MB"; String.format uses the default locale, so the decimal
                        // mark may be a comma.
                        if (n < 1024 * 1024)
                            size = String.format("%.1fKB", n / 1024f);
                        else
                            size = String.format("%.1fMB", n / (1024f * 1024f));

                        PhotoStore photoStore = new PhotoStore();
                        photoStore.title = file.getName();
                        photoStore.summary = size;
                        photoStore.path = file.getAbsolutePath();
                        // isVideo decides later whether the adapter shows the play icon and
                        // whether a delete also removes a thumbnail.
                        photoStore.isVideo = false;
                        PhotoStore.items.add(photoStore);
                    }
                } else if (mode.equals(videoType)) {
                    if (ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".avi")) {
                        String size = "";
                        long n = file.length();
                        if (n < 1024 * 1024)
                            size = String.format("%.1fKB", n / 1024f);
                        else
                            size = String.format("%.1fMB", n / (1024f * 1024f));

                        PhotoStore photoStore = new PhotoStore();
                        photoStore.title = file.getName();
                        photoStore.summary = size;
                        photoStore.path = file.getAbsolutePath();
                        photoStore.isVideo = true;
                        PhotoStore.items.add(photoStore);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnBack:
                // Back during selection only leaves select mode; outside it, it closes the screen.
                if (selectMode) {
                    clearSelection();
                } else {
                    finish();
                }
                break;
            case R.id.BtnCancel:
                clearSelection();
                break;
            case R.id.btn_select_all:
                // Ignored outside select mode; the label swaps between the select_all and inverse
                // strings to show what the next press will do.
                if (selectMode){
                    if (allSelected){
                        allSelected = false;
                        for(PhotoStore ps : PhotoStore.items) {
                            ps.selected = false;
                        }
                        selectAllButton.setText(getString(R.string.select_all));
                        adapter.notifyDataSetChanged();
                    }else {
                        allSelected = true;
                        for(PhotoStore ps : PhotoStore.items) {
                            ps.selected = true;
                        }
                        selectAllButton.setText(getString(R.string.inverse));
                        adapter.notifyDataSetChanged();
                    }

                }
                break;
            case R.id.BtnDelete:
                if (selectMode) {
                    // The paths are used only to detect an empty selection; the delete loop below
                    // reads the selected flags again.
                    ArrayList<String> paths = getSelectedPaths();
                    if (paths.size() == 0) {
                        Toast.makeText(this, "Please select item", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder ab = new AlertDialog.Builder(this);

                    String tip = "Delete these items ?";
                    ab.setMessage(tip)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Each selected file that exists is deleted; for a video
                                        // the sibling thumbnail is found by replacing the last
                                        // three characters with "thm", e.g. "/d/clip.mp4" becomes
                                        // "/d/clip.thm", the same rule the adapter uses to load
                                        // it. The result of delete is not checked, so the reload
                                        // below reflects what is really left on disk.
                                        for (int i = 0; i < PhotoStore.items.size(); i++) {

                                            PhotoStore photoStore = PhotoStore.items.get(i);
                                            if (photoStore.selected) {
                                                File f = new File(photoStore.path);
                                                if (f.exists()) {
                                                    f.delete();
                                                    if (photoStore.isVideo){
                                                        String tmbPath = photoStore.path.substring(0, photoStore.path.length()-3);
                                                        File thumbnail = new File(tmbPath+"thm");
                                                        if (thumbnail.exists()){
                                                            thumbnail.delete();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // Rebuilding from disk replaces every item with a new object,
                                    // which also drops all selected flags before select mode is
                                    // turned off.
                                    loadFiles(new File(currentPath));
                                    sortItems();
                                    selectMode = false;
                                    allSelected = false;
                                    selectAllButton.setText(getString(R.string.select_all));
                                    deleteButton.setVisibility(View.INVISIBLE);
                                    cancelButton.setVisibility(View.INVISIBLE);
                                    selectAllButton.setVisibility(View.INVISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                break;
        }
    }

    /**
     * Clears and refills the shared buffer on every call, so a list returned earlier changes
     * contents when this runs again.
     */
    private ArrayList<String> getSelectedPaths() {
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<String>();
        }
        selectedPaths.clear();
        for (PhotoStore photoStore : PhotoStore.items) {
            if (photoStore.selected) {
                selectedPaths.add(photoStore.path);
            }
        }
        return selectedPaths;
    }

    /**
     * Holds no copy of the data; every count, item and view comes straight from PhotoStore.items,
     * so any change there followed by notifyDataSetChanged is shown.
     */
    public class BrowseAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public BrowseAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return PhotoStore.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return PhotoStore.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is just the position, so it does not stay with an item when the list is
            // re-sorted or reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoStore photoStore = PhotoStore.items.get(position);
            if (convertView == null) {
                // GridView hands back recycled views, which is why every image and marker below is
                // set on each bind rather than only on inflation.
                convertView = inflater.inflate(R.layout.browse_grid_item, null);
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.ImgThumb);
            ImageView iv_selected_back = (ImageView) convertView.findViewById(R.id.iv_selected_back);
            ImageView iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            ImageView iv_play = (ImageView) convertView.findViewById(R.id.iv_play);

            TextView tv = (TextView) convertView.findViewById(R.id.Name);
            tv.setText(photoStore.title);
            if (photoStore.isVideo){
                iv_play.setVisibility(View.VISIBLE);
                //load thumbnail created previous
                String tmbPath = photoStore.path.substring(0, photoStore.path.length()-3);
                // A missing or undecodable thumbnail makes decodeFile return null, which falls
                // through to the generic video drawable.
                Bitmap bitmap = BitmapFactory.decodeFile(tmbPath+"thm");
                if (bitmap != null) {
                    img.setImageBitmap(bitmap);
                }else {
                    img.setImageResource(R.drawable.videothumb);
                }

            } else {
                // Image thumbnails are decoded again through BitmapLoader.createThumbnail on every
                // bind with 108 and 87 as size arguments; a null result shows the video
                // placeholder drawable.
                Bitmap bitmap = BitmapLoader.createThumbnail(photoStore.path, 108, 87);
                iv_play.setVisibility(View.GONE);
                if (bitmap != null) {
                    img.setImageBitmap(bitmap);
                } else {
                    img.setImageResource(R.drawable.videothumb);
                }
            }
            // The background marker appears on every cell in select mode, while the check marker
            // appears only on selected items.
            if (selectMode) {
                iv_selected_back.setVisibility(View.VISIBLE);
            } else {
                iv_selected_back.setVisibility(View.INVISIBLE);
            }
            if (selectMode && photoStore.selected) {
                iv_selected.setVisibility(View.VISIBLE);
            } else {
                iv_selected.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(photoStore);
            return convertView;
        }
    }

    /**
     * Shared exit from select mode used by the back button, the cancel button, the system back key
     * and onRestart; it resets both flags, the select-all label, the three buttons and every
     * item's flag, then redraws.
     */
    private void clearSelection() {
        selectMode = false;
        allSelected = false;
        selectAllButton.setText(getString(R.string.select_all));
        cancelButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        selectAllButton.setVisibility(View.INVISIBLE);
        for (int i = 0; i < PhotoStore.items.size(); i++) {
            PhotoStore photoStore = PhotoStore.items.get(i);
            photoStore.selected = false;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the on-screen back button: the first press only ends selection.
        if (selectMode) {
            clearSelection();
            return;
        }
        super.onBackPressed();
    }


    @Override
    protected void onRestart() {
        // Returning from a stopped state ends any selection, but the file list is not reloaded
        // here.
        clearSelection();
        super.onRestart();
    }
}
