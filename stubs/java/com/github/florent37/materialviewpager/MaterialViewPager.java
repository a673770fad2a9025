// Stand-in for the MaterialViewPager library (not served by a registry): a plain frame that
// holds the ViewPager whose pages the activity supplies, with a strip of the pages' titles.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialViewPager extends FrameLayout {
    private final ViewPager viewPager;

    public MaterialViewPager(Context context, AttributeSet attrs) {
        // The attributes are only passed on, unlike the library, which reads its header settings
        // from them.
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewPager.LayoutParams strip = new ViewPager.LayoutParams();
        strip.height = LayoutParams.WRAP_CONTENT;
        strip.gravity = android.view.Gravity.TOP;
        viewPager.addView(new PagerTabStrip(context), strip);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
