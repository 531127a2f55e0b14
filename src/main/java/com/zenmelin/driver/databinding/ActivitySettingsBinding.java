/*
 * Binds the settings screen, rooted in a LinearLayout, to a back ImageButton, a footer TextView
 * and six rows that each carry their own nested RowSettingBinding. bind finds each row's root view
 * by its id in this layout and binds it at once with RowSettingBinding.bind, so each row provides
 * its chevron, title and value views instead of a bare View. The outer lookups follow alphabetical
 * id order and stop at the first missing id. A row that is present but incomplete fails inside the
 * nested bind instead.
 */
package com.zenmelin.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmelin.driver.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton back;

  /**
   * The row fields hold nested bindings rather than views; each row's own root is reached through
   * its getRoot.
   */
  @NonNull
  public final RowSettingBinding rowAccount;

  @NonNull
  public final RowSettingBinding rowButtons;

  @NonNull
  public final RowSettingBinding rowDiagnostics;

  @NonNull
  public final RowSettingBinding rowDisplay;

  @NonNull
  public final RowSettingBinding rowLogout;

  @NonNull
  public final RowSettingBinding rowTracking;

  @NonNull
  public final TextView versionFooter;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton back,
      @NonNull RowSettingBinding rowAccount, @NonNull RowSettingBinding rowButtons,
      @NonNull RowSettingBinding rowDiagnostics, @NonNull RowSettingBinding rowDisplay,
      @NonNull RowSettingBinding rowLogout, @NonNull RowSettingBinding rowTracking,
      @NonNull TextView versionFooter) {
    this.rootView = rootView;
    this.back = back;
    this.rowAccount = rowAccount;
    this.rowButtons = rowButtons;
    this.rowDiagnostics = rowDiagnostics;
    this.rowDisplay = rowDisplay;
    this.rowLogout = rowLogout;
    this.rowTracking = rowTracking;
    this.versionFooter = versionFooter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are ignored until the caller places the
    // view in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.rowAccount;
      // Looked up as a plain View because the row's class is checked by the nested bind, which
      // casts it to LinearLayout.
      View rowAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowAccount == null) {
        break missingId;
      }
      // Runs before the next outer lookup. A row missing an inner view therefore throws from
      // RowSettingBinding.bind and never reaches the missingId handling below; the message names
      // the inner id, such as title, not rowAccount.
      RowSettingBinding binding_rowAccount = RowSettingBinding.bind(rowAccount);

      id = R.id.rowButtons;
      View rowButtons = ViewBindings.findChildViewById(rootView, id);
      if (rowButtons == null) {
        break missingId;
      }
      RowSettingBinding binding_rowButtons = RowSettingBinding.bind(rowButtons);

      id = R.id.rowDiagnostics;
      View rowDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (rowDiagnostics == null) {
        break missingId;
      }
      RowSettingBinding binding_rowDiagnostics = RowSettingBinding.bind(rowDiagnostics);

      id = R.id.rowDisplay;
      View rowDisplay = ViewBindings.findChildViewById(rootView, id);
      if (rowDisplay == null) {
        break missingId;
      }
      RowSettingBinding binding_rowDisplay = RowSettingBinding.bind(rowDisplay);

      id = R.id.rowLogout;
      View rowLogout = ViewBindings.findChildViewById(rootView, id);
      if (rowLogout == null) {
        break missingId;
      }
      RowSettingBinding binding_rowLogout = RowSettingBinding.bind(rowLogout);

      id = R.id.rowTracking;
      View rowTracking = ViewBindings.findChildViewById(rootView, id);
      if (rowTracking == null) {
        break missingId;
      }
      RowSettingBinding binding_rowTracking = RowSettingBinding.bind(rowTracking);

      id = R.id.versionFooter;
      TextView versionFooter = ViewBindings.findChildViewById(rootView, id);
      if (versionFooter == null) {
        break missingId;
      }

      // Reached only when the back button, the footer and all six rows, with their inner views,
      // are present.
      return new ActivitySettingsBinding((LinearLayout) rootView, back, binding_rowAccount,
          binding_rowButtons, binding_rowDiagnostics, binding_rowDisplay, binding_rowLogout,
          binding_rowTracking, versionFooter);
    }
    // Covers only ids checked directly in this layout: back, the six row ids and versionFooter.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
