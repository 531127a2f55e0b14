/*
 * Binds the diagnostics screen layout to typed, non-null view references held in one immutable
 * object. Callers either use one of the two inflate methods, which both end in bind, or pass an
 * already inflated root straight to bind. bind looks up five required views in a fixed order. It
 * then either builds the object or throws naming the first absent id, so any returned instance
 * holds every view.
 */
package com.zenmelin.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmelin.driver.R;

public final class ActivityDiagnosticsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view passed to bind, after the
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final TextView diagText;

  @NonNull
  public final TextView flightText;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final Button shareLog;

  private ActivityDiagnosticsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton close, @NonNull TextView diagText, @NonNull TextView flightText,
      @NonNull SwipeRefreshLayout refresh, @NonNull Button shareLog) {
    this.rootView = rootView;
    this.close = close;
    this.diagText = diagText;
    this.flightText = flightText;
    this.refresh = refresh;
    this.shareLog = shareLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater ignores the root's layout_ attributes, so the caller must
    // supply layout parameters when it adds the view to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the returned View is the layout root rather than the parent.
    // If attachToParent is true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagnosticsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.close;
      ImageButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.diagText;
      TextView diagText = ViewBindings.findChildViewById(rootView, id);
      if (diagText == null) {
        break missingId;
      }

      id = R.id.flightText;
      TextView flightText = ViewBindings.findChildViewById(rootView, id);
      if (flightText == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.shareLog;
      Button shareLog = ViewBindings.findChildViewById(rootView, id);
      if (shareLog == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root given to bind is not a LinearLayout, even
      // when every child view was found.
      return new ActivityDiagnosticsBinding((LinearLayout) rootView, close, diagText, flightText,
          refresh, shareLog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
