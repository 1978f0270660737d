/*
 * Shows a help screen of two swipeable full-screen images, with a back button that closes it.
 */
package com.melbelio.jinxingda.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melbelio.jjrc.R;

import java.util.ArrayList;

/**
 * 帮助说明
 */
public class HelpActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		findViewById(R.id.helpe_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//关闭帮助界面
			}
		});
		ViewPager viewPager = (ViewPager)findViewById(R.id.ppp);

		ArrayList<View> viewList = new ArrayList<View>();
		// Two pages, one per help image; each is stretched to fill the pager.
		for (int i = 0; i < 2; i++) {
			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			switch (i) {
			case 0:
				view.setImageResource(R.drawable.help1);
				break;
			case 1:
				view.setImageResource(R.drawable.help2);
				break;
			default:
				break;
			}
			viewList.add(view);
		}

		ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(viewList);
		viewPager.setAdapter(pagerAdapter);
	}
	
	/**
	 * Pages are built in advance. instantiateItem adds the stored view and returns it as the page
	 * key, so isViewFromObject can compare identities, and destroyItem removes the same view.
	 */
	class ImagePagerAdapter extends PagerAdapter{
		private ArrayList<View> pages;

		public ImagePagerAdapter(ArrayList<View> imagePage) {
			this.pages = imagePage;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}
	}
	
}
