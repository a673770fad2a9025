/*
 * Checks two behaviours of the sectioned product list under Robolectric. The first is the
 * adapter's section title, which joins the adapter's label with the group of the product at a
 * given position. The second is the list view's nested scrolling, observed through a parent that
 * records each vertical distance handed to it. Each test builds its own views against the
 * application context, so the tests share no state.
 */
package com.lorsavan.martmanSunmart01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The sectioned product list: its group title and its part in a parent's nested scroll. */
@RunWith(RobolectricTestRunner.class)
public class ProdSectionListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the group id is set, so these rows differ from one another by group alone.
     */
    private static SyncData product(String group) {
        SyncData data = new SyncData();
        data.setBiz_group_id(group);
        return data;
    }

    @Test
    public void theTitleNamesTheGroupAtTheTopOfTheList() {
        // Positions 0 and 1 share one group and position 2 starts another, so the two calls below
        // land on different groups.
        ArrayAdapter<SyncData> products = new ArrayAdapter<>(context, 0, List.of(product("과일"), product("과일"), product("채소")));
        prodSectionListAdapter adapter = new prodSectionListAdapter(LayoutInflater.from(context), products, "특가세일", R.layout.section_view);
        // The title view is fetched once and read twice: the same TextView is expected to change
        // its text as the position moves from 0 to 2.
        TextView title = (TextView) adapter.getTransparentSectionView().findViewById(R.id.listTextView);
        adapter.makeSectionInvisibleIfFirstInList(0);
        assertEquals("특가세일: 과일", title.getText().toString());
        adapter.makeSectionInvisibleIfFirstInList(2);
        assertEquals("특가세일: 채소", title.getText().toString());
    }

    /** A parent that takes part in vertical nested scrolls and consumes none of them. */
    static class ScrollParent extends FrameLayout {
        /**
         * Holds dyUnconsumed from every onNestedScroll call in arrival order; the drag test
         * compares it to an expected list.
         */
        final List<Integer> unconsumed = new ArrayList<>();

        ScrollParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepting every start, whatever the axes, lets the list find this view as its nested
            // scrolling parent on ACTION_DOWN.
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            unconsumed.add(dyUnconsumed);
        }
    }

    private static void touch(View view, int action, int y) {
        // Only action and y vary; x stays at 10 and both event times at 0, so consecutive moves
        // differ by y alone.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void aDragHandsEachMoveToTheParentAndTheLiftEndsTheNestedScroll() {
        ScrollParent parent = new ScrollParent(context);
        prodSectionListView list = new prodSectionListView(context);
        parent.addView(list);
        touch(list, MotionEvent.ACTION_DOWN, 100);
        assertTrue(list.hasNestedScrollingParent());
        // Going from y 100 to 90 and then to 80 is a drag of 10 each step; the parent consumes
        // nothing, so each 10 is expected back as unconsumed.
        touch(list, MotionEvent.ACTION_MOVE, 90);
        touch(list, MotionEvent.ACTION_MOVE, 80);
        assertEquals(List.of(10, 10), parent.unconsumed);
        // Lifting at the same y adds no movement, and afterwards the list must no longer have a
        // nested scrolling parent.
        touch(list, MotionEvent.ACTION_UP, 80);
        assertFalse(list.hasNestedScrollingParent());
    }
}
