/*
 * Horizontal strip that builds one equal-width TextView tab per adapter page. Tapping a tab
 * switches the pager to that page; a page-change listener and an initial call keep exactly the
 * current tab bold.
 */
package com.ralvimex.drive.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** A row of tab titles for a ViewPager: a tap opens that page, the current page's title is bold. */
public class PagerSlidingTabStrip extends LinearLayout {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager pager) {
        // Clears the tabs of a previous call so they are not duplicated.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter no tabs are made.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            // Width 0 with weight 1 gives all tabs equal width.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Keeps the bold tab in step when the page changes by swiping as well as by tapping.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // Marks the current page now, since the listener fires only on later changes.
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int position) {
        // A position outside the tab range leaves every tab normal.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
