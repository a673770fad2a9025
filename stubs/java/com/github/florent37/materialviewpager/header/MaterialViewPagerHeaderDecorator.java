// Stand-in for the MaterialViewPager library's header decorator (not served by a registry): the
// stand-in pager has no collapsing header, so the decorator leaves no room for one.
package com.github.florent37.materialviewpager.header;

import android.support.v7.widget.RecyclerView;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {
}
