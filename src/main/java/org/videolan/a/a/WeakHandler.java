/*
 * Android Handler base that holds its owner only through a weak reference, so the handler does not
 * keep the owner alive.
 */
package org.videolan.a.a;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
  private WeakReference<T> owner;

  public WeakHandler(T t) {
    owner = new WeakReference<T>(t);
  }

  /**
   * Returns null once the owner has been garbage collected.
   */
  public T getOwner() {
    return owner.get();
  }
}
