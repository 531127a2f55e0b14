// Stand-in for androidx.viewbinding (not served by Maven) for running the app off-device.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: the root view of the layout it was made from. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
