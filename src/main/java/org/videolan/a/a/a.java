package org.videolan.a.a;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class a<T> extends Handler {
  private WeakReference<T> Hh;

  public a(T t) {
    Hh = new WeakReference<T>(t);
  }

  /**
   * Returns null once the referent has been garbage collected, so callers must check.
   */
  public T gu() {
    return Hh.get();
  }
}
