// Stand-in for androidx.viewbinding (not served by Maven) for running the app off-device.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public final class ViewBindings {
  private ViewBindings() {}

  /**
   * The first view with this id below rootView (rootView itself is not checked, so a nested
   * layout's root may carry an id of its own), or null when there is none.
   */
  @Nullable
  public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
    if (!(rootView instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      // findViewById checks the child and then everything below it.
      T view = group.getChildAt(i).findViewById(id);
      if (view != null) return view;
    }
    return null;
  }
}
