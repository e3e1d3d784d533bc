/*
 * A five-page walkthrough in a ViewPager whose adapter inflates each page's layout on demand and
 * removes it once the pager lets it go. Next advances one page and closes the activity on the last
 * page, while Skip closes it from any page. Page order is the order of the PAGES array.
 */
package com.miteren.beautifuldrawer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown on the first start: five pages on what the app does, with Next and Skip.
 */
public class Tutorial extends Activity {

	/**
	 * The array order is the page order, and its length is the page count that both the adapter
	 * and the Next button use.
	 */
	static final int[] PAGES = { R.layout.tutorial_1, R.layout.tutorial_2, R.layout.tutorial_3,
			R.layout.tutorial_4, R.layout.tutorial_5 };

	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_main);

		viewPager = (ViewPager) findViewById(R.id.tutorialViewPager);
		viewPager.setAdapter(new android.support.v4.view.PagerAdapter() {

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so identity is the
				// whole match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Inflated without attaching so the container's layout params apply; the view is
				// then added by hand, which a PagerAdapter must do itself.
				View page = getLayoutInflater().inflate(PAGES[position], container, false);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Without this, pages the pager drops would stay in the container and pile up.
				container.removeView((View) object);
			}
		});

		// Next moves one page on, and ends the tutorial on the last page.
		findViewById(R.id.tutorial_button_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last page (item 4), next is 5, which is not below PAGES.length of 5, so
				// the activity finishes instead of moving on.
				int next = viewPager.getCurrentItem() + 1;
				if (next < PAGES.length)
					viewPager.setCurrentItem(next);
				else
					finish();
			}
		});

		findViewById(R.id.tutorial_button_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
