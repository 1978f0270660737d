/*
 * Binds five views of SetActivity into its fields by ID and returns an Unbinder that nulls them
 * again. Each lookup goes through findRequiredView, so binding fails if any of the five IDs is
 * missing from the layout.
 */
package com.melbelio.jinxingda.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melbelio.jjrc.R;

public class SetActivity$$ViewBinder<T extends com.melbelio.jinxingda.activity.SetActivity> implements ViewBinder<T> {
  @Override public butterknife.Unbinder bind(Finder finder, final T target, Object source) {
    ViewUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.set_back, "field 'mSetBack'");
    target.mSetBack = finder.castView(view, R.id.set_back, "field 'mSetBack'");
    view = finder.findRequiredView(source, R.id.smooth_cb, "field 'mSmoothCb'");
    target.mSmoothCb = finder.castView(view, R.id.smooth_cb, "field 'mSmoothCb'");
    view = finder.findRequiredView(source, R.id.low_cb, "field 'mLowCb'");
    target.mLowCb = finder.castView(view, R.id.low_cb, "field 'mLowCb'");
    view = finder.findRequiredView(source, R.id.high_cb, "field 'mHighCb'");
    target.mHighCb = finder.castView(view, R.id.high_cb, "field 'mHighCb'");
    view = finder.findRequiredView(source, R.id.splic_cb, "field 'mSplicCb'");
    target.mSplicCb = finder.castView(view, R.id.splic_cb, "field 'mSplicCb'");
    return unbinder;
  }

  /**
   * A separate factory method lets a subclass binder supply its own unbinder type.
   */
  protected ViewUnbinder<T> createUnbinder(T target) {
    return new ViewUnbinder<>(target);
  }

  /**
   * Keeps a reference to the bound SetActivity until unbind clears its five fields.
   */
  protected static class ViewUnbinder<T extends com.melbelio.jinxingda.activity.SetActivity> implements Unbinder {
    private T target;

    protected ViewUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      target.mSetBack = null;
      target.mSmoothCb = null;
      target.mLowCb = null;
      target.mHighCb = null;
      target.mSplicCb = null;
      // Clearing target ends this unbinder's hold on the activity after the fields are nulled.
      target = null;
    }
  }
}
