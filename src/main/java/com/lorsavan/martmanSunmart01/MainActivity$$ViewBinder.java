/*
 * Binds MainActivity's mViewPager for ButterKnife. bind creates an InnerUnbinder, which looks up
 * the required materialViewPager view in the source and assigns it. unbind clears that field and
 * drops the target reference.
 */
package com.lorsavan.martmanSunmart01;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.github.florent37.materialviewpager.MaterialViewPager;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.mViewPager = finder.findRequiredViewAsType(source, R.id.materialViewPager, "field 'mViewPager'", MaterialViewPager.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // The first unbind nulls target, so a second call throws instead of clearing the field
      // twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mViewPager = null;

      this.target = null;
    }
  }
}
