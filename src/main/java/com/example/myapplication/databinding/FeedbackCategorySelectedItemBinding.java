/*
 * Wraps the feedback_category_selected_item layout, whose root is a single TextView. inflate
 * builds it and passes it to bind, which only null-checks and casts it, so the binding carries
 * nothing beyond getRoot.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.myapplication.R;

public final class FeedbackCategorySelectedItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private FeedbackCategorySelectedItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackCategorySelectedItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackCategorySelectedItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when present, lends layout params. addView below attaches the view and fails on
    // a null parent if attachToParent is true.
    View root = inflater.inflate(R.layout.feedback_category_selected_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackCategorySelectedItemBinding bind(@NonNull View rootView) {
    // An explicit null check, so a missing root is reported with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout root is not a TextView.
    return new FeedbackCategorySelectedItemBinding((TextView) rootView);
  }
}
