/*
 * Pages through the shared PhotoStore.items list and decodes each photo from its file path when
 * the pager creates that page. A one-based "n/total" counter tracks the selected page, and tapping
 * any photo slides the top bar up off screen or back down.
 */
package com.melbelio.jinxingda.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbelio.jinxingda.b.PhotoStore;
import com.melbelio.jjrc.R;

/**
 * Full-screen pager over PhotoStore.items, opened at the "position" extra, which defaults to 0.
 */
public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {

    private int startPosition;
    private TextView pageCounter;
    private View topBar;
    /**
     * Tracks the bar state so each tap on a page runs the opposite animation.
     */
    private boolean controlsVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        startPosition = getIntent().getIntExtra("position", 0);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.BtnBack).setOnClickListener(this);
        pageCounter = (TextView) findViewById(R.id.tv_photo_size);
        topBar = findViewById(R.id.top_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(startPosition);
        // The counter is one-based: opening at position 2 of 10 photos shows 3/10, and
        // onPageSelected keeps it current afterwards.
        pageCounter.setText((startPosition + 1) + "/" + PhotoStore.items.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageCounter.setText((position + 1) + "/" + PhotoStore.items.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void hideControls() {
        controlsVisible = false;
        // Moving by the bar's own negative height places it just above the top edge;
        // AccelerateInterpolator(2) makes it speed up as it leaves.
        topBar.animate().translationY(-topBar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
    }

    private void showControls() {
        controlsVisible = true;
        // Returning to 0 restores the bar's laid-out position, and DecelerateInterpolator(2) slows
        // it as it arrives.
        topBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BtnBack:
                finish();
                break;
        }
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        /**
         * The page view itself is the key object returned to the pager, which is why
         * isViewFromObject compares by identity.
         */
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            return createPageView(viewGroup, position);
        }

        @Override
        public int getCount() {
            return PhotoStore.items.size();
        }

        public View createPageView(ViewGroup viewGroup, int position) {
            ImageView page = new ImageView(getApplicationContext());
            // Each page decodes its bitmap from the stored path every time it is instantiated.
            Bitmap bitmap = BitmapFactory.decodeFile(PhotoStore.items.get(position).path);
            page.setImageBitmap(bitmap);
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlsVisible) {
                        hideControls();
                    } else {
                        showControls();
                    }
                }
            });
            viewGroup.addView(page);
            return page;
        }

        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            // Removes the same view that instantiateItem added and returned for this position.
            viewGroup.removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
