/*
 * Binds prodListFragment's mRecyclerView to the view with id prodRecyclerView and clears it on
 * unbind. The returned unbinder holds the fragment until unbind, and a second unbind throws.
 */
package com.lorsavan.martmanSunmart01.fragment;

import android.support.v7.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lorsavan.martmanSunmart01.R;

public class prodListFragment$$ViewBinder<T extends prodListFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends prodListFragment> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.mRecyclerView = finder.findRequiredViewAsType(source, R.id.prodRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mRecyclerView = null;

      // Dropping the target releases the fragment and marks the bindings as cleared for the check
      // above.
      this.target = null;
    }
  }
}
