/*
 * Tab strip view for a ViewPager. setViewPager creates one equal-width ImageButton per adapter
 * page and wires each one to show its page. It also registers a page listener so that markSelected
 * keeps the selection and opacity in step with swipes. The adapter must implement
 * PageIconProvider.
 */
package org.zalnevex.taxi.driver.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A row of icon tabs, one per page of a ViewPager. The current page's tab is selected and fully
 * opaque, the others are dimmed. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends LinearLayout {

	/**
	 * Implemented by the pager's adapter to give each page's tab icon.
	 */
	public interface PageIconProvider {
		int getPageIconResId(int position);
	}

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Builds the tabs from the pager's adapter, which must implement PageIconProvider.
	 * smoothScroll tells whether a tap scrolls to the page or jumps to it.
	 */
	public void setViewPager(final ViewPager pager, final boolean smoothScroll) {
		// Throws ClassCastException if the adapter does not implement PageIconProvider; a null
		// adapter fails at getCount below.
		PageIconProvider icons = (PageIconProvider) pager.getAdapter();
		// Clears earlier tabs so a repeated call does not duplicate them; a page listener added by
		// an earlier call stays registered on its pager.
		removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Copied into a final local so that each click listener captures its own index.
			final int position = i;
			ImageButton tab = new ImageButton(getContext());
			tab.setImageResource(icons.getPageIconResId(position));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position, smoothScroll);
				}
			});
			// Width 0 with weight 1 splits the strip equally; three pages get a third each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markSelected(position);
			}
		});
		// Marks the starting page, since onPageSelected fires only on later changes.
		markSelected(pager.getCurrentItem());
	}

	protected void markSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			tab.setSelected(i == position);
			// Only the tab at position is opaque; a position outside the range dims every tab.
			tab.setAlpha(i == position ? 1f : 0.5f);
		}
	}
}
