/*
 * Binds one settings row, a LinearLayout holding chevron, title and value TextViews, to typed
 * references. A row can be inflated on its own, but its bind is also called by the settings screen
 * binding for every row found there, so each row layout must contain all three ids. bind checks
 * them in alphabetical order and throws on the first one that is absent.
 */
package com.zenmelin.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmelin.driver.R;

public final class RowSettingBinding implements ViewBinding {
  /**
   * The row's own root: the view handed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chevron;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView value;

  private RowSettingBinding(@NonNull LinearLayout rootView, @NonNull TextView chevron,
      @NonNull TextView title, @NonNull TextView value) {
    this.rootView = rootView;
    this.chevron = chevron;
    this.title = title;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the result is the row itself, then attaches it by hand when asked. A
    // null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.row_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSettingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.chevron;
      TextView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // A row root of another class makes this cast throw ClassCastException. When called from the
      // settings binding, that exception surfaces as the settings screen's bind failure.
      return new RowSettingBinding((LinearLayout) rootView, chevron, title, value);
    }
    // Reports the inner id, e.g. com.zenmelin.driver:id/title, which does not say which nested
    // row lacked it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
