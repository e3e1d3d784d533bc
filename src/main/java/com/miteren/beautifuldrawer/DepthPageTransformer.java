/*
 * A ViewPager page transformer: the page leaving to the left keeps its normal slide, while the
 * page coming in from the right is pushed back against the pager's scroll so it stays in place,
 * and it scales and fades up as it nears the centre.
 */
package com.miteren.beautifuldrawer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The "layers" transition: the page on the left slides as usual, while the page on the right
 * stays in place underneath it, growing and fading in.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) { // off screen
			page.setAlpha(0);
		} else if (position <= 0) { // the left page slides normally
			page.setAlpha(1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
		} else { // the right page counters the slide, grows and fades in
			// At position 0.5, scale is 0.75 + 0.25 × 0.5 = 0.875 and alpha is 0.5; translationX
			// is -width/2, which cancels the half-page scroll so the page stays put.
			float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			page.setAlpha(1 - position);
			page.setTranslationX(page.getWidth() * -position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}

}
