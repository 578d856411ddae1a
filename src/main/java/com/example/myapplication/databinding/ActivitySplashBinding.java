/*
 * Binds the splash layout's two child views to typed fields: inflate builds
 * R.layout.activity_splash, and bind looks up splashContent then tvSplashIcon, throwing a
 * NullPointerException that names the first one missing.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

/**
 * Binding layer generated bridge：connect Java the program 和 XML in View。
 */
public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Holds the inflated root; bind casts it to ConstraintLayout, so another root class throws
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout splashContent;

  @NonNull
  public final TextView tvSplashIcon;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout splashContent, @NonNull TextView tvSplashIcon) {
    this.rootView = rootView;
    this.splashContent = splashContent;
    this.tvSplashIcon = tvSplashIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout root, not the parent, reaches bind; attaching is done
    // by addView when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If splashContent is missing, the search stops there and tvSplashIcon is never looked up, so
    // only splashContent is reported.
    missingId: {
      id = R.id.splashContent;
      LinearLayout splashContent = ViewBindings.findChildViewById(rootView, id);
      if (splashContent == null) {
        break missingId;
      }

      id = R.id.tvSplashIcon;
      TextView tvSplashIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashIcon == null) {
        break missingId;
      }

      return new ActivitySplashBinding((ConstraintLayout) rootView, splashContent, tvSplashIcon);
    }
    // id still holds the failed lookup's ID after the break; getResourceName turns it into a
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
