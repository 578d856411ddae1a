/*
 * Holds typed references to the admin web screen's views, so callers can reach them without
 * repeated id lookups. Either inflate overload builds the layout and hands its root to bind. bind
 * resolves each required child by id and builds the instance only if all five are found. Otherwise
 * it throws, naming the first absent id. The fields are fixed at construction, so a binding stays
 * tied to the view tree it was built from.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class ActivityAdminWebBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout adminWebToolbar;

  @NonNull
  public final WebView adminWebView;

  @NonNull
  public final ImageButton btnAdminWebBack;

  @NonNull
  public final Button btnAdminWebRetry;

  @NonNull
  public final TextView textAdminWebContainerStatus;

  private ActivityAdminWebBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout adminWebToolbar, @NonNull WebView adminWebView,
      @NonNull ImageButton btnAdminWebBack, @NonNull Button btnAdminWebRetry,
      @NonNull TextView textAdminWebContainerStatus) {
    this.rootView = rootView;
    this.adminWebToolbar = adminWebToolbar;
    this.adminWebView = adminWebView;
    this.btnAdminWebBack = btnAdminWebBack;
    this.btnAdminWebRetry = btnAdminWebRetry;
    this.textAdminWebContainerStatus = textAdminWebContainerStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminWebBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attach off, so the root is inflated detached and the caller must
    // place it in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off even when a parent is given, so the parent only supplies layout
    // parameters. Attaching happens explicitly below, which requires parent to be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_admin_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminWebBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.adminWebToolbar;
      LinearLayout adminWebToolbar = ViewBindings.findChildViewById(rootView, id);
      if (adminWebToolbar == null) {
        break missingId;
      }

      id = R.id.adminWebView;
      WebView adminWebView = ViewBindings.findChildViewById(rootView, id);
      if (adminWebView == null) {
        break missingId;
      }

      id = R.id.btnAdminWebBack;
      ImageButton btnAdminWebBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminWebBack == null) {
        break missingId;
      }

      id = R.id.btnAdminWebRetry;
      Button btnAdminWebRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminWebRetry == null) {
        break missingId;
      }

      id = R.id.textAdminWebContainerStatus;
      TextView textAdminWebContainerStatus = ViewBindings.findChildViewById(rootView, id);
      if (textAdminWebContainerStatus == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type makes this
      // throw ClassCastException.
      return new ActivityAdminWebBinding((ConstraintLayout) rootView, adminWebToolbar, adminWebView,
          btnAdminWebBack, btnAdminWebRetry, textAdminWebContainerStatus);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows which
    // view is absent rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
