// Stand-in for the MaterialViewPager library (not served by a registry): a plain frame that
// holds the ViewPager whose pages the activity supplies.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialViewPager extends FrameLayout {
    private final ViewPager viewPager;

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
