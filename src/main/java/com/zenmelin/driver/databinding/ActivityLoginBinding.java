/*
 * Binds the login screen layout, rooted in a ScrollView, to six typed non-null view references:
 * four EditText inputs, one Button and one TextView. Both inflate paths end in bind. bind checks
 * the six ids in alphabetical order and builds the instance only when all are found; otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package com.zenmelin.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmelin.driver.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and set once in the private constructor, so callers read these
   * fields directly without null checks.
   */
  @NonNull
  public final EditText companyCode;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final TextView loginReason;

  @NonNull
  public final EditText password;

  @NonNull
  public final EditText serverUrl;

  @NonNull
  public final EditText username;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull EditText companyCode,
      @NonNull Button loginButton, @NonNull TextView loginReason, @NonNull EditText password,
      @NonNull EditText serverUrl, @NonNull EditText username) {
    this.rootView = rootView;
    this.companyCode = companyCode;
    this.loginButton = loginButton;
    this.loginReason = loginReason;
    this.password = password;
    this.serverUrl = serverUrl;
    this.username = username;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment, so the ScrollView root comes back
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; attaching here instead keeps the return value as the
    // inflated root. bind then reads its children whether or not the root was added to a parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.companyCode;
      // The lookup result is assigned to an EditText, so a view of another class under this id
      // raises ClassCastException here rather than reaching the null check.
      EditText companyCode = ViewBindings.findChildViewById(rootView, id);
      if (companyCode == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginReason;
      TextView loginReason = ViewBindings.findChildViewById(rootView, id);
      if (loginReason == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.serverUrl;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the ScrollView cast fails if bind is handed a
      // root of another class.
      return new ActivityLoginBinding((ScrollView) rootView, companyCode, loginButton, loginReason,
          password, serverUrl, username);
    }
    // The name comes back in "package:type/name" form, e.g. com.zenmelin.driver:id/password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
