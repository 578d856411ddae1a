/*
 * Binds the views of the sheet_refu_choice layout (title, message, progress bar, item container
 * and cancel and confirm buttons) into one object of typed, non-null fields. inflate creates the
 * layout and passes its root to bind; bind looks up each child by ID, treats the root LinearLayout
 * itself as refuChoiceSheet, and throws naming the first missing ID.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class SheetRefuChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button refuChoiceCancel;

  @NonNull
  public final Button refuChoiceConfirm;

  @NonNull
  public final LinearLayout refuChoiceItems;

  @NonNull
  public final TextView refuChoiceMessage;

  @NonNull
  public final ProgressBar refuChoiceProgress;

  @NonNull
  public final LinearLayout refuChoiceSheet;

  @NonNull
  public final TextView refuChoiceTitle;

  private SheetRefuChoiceBinding(@NonNull LinearLayout rootView, @NonNull Button refuChoiceCancel,
      @NonNull Button refuChoiceConfirm, @NonNull LinearLayout refuChoiceItems,
      @NonNull TextView refuChoiceMessage, @NonNull ProgressBar refuChoiceProgress,
      @NonNull LinearLayout refuChoiceSheet, @NonNull TextView refuChoiceTitle) {
    this.rootView = rootView;
    this.refuChoiceCancel = refuChoiceCancel;
    this.refuChoiceConfirm = refuChoiceConfirm;
    this.refuChoiceItems = refuChoiceItems;
    this.refuChoiceMessage = refuChoiceMessage;
    this.refuChoiceProgress = refuChoiceProgress;
    this.refuChoiceSheet = refuChoiceSheet;
    this.refuChoiceTitle = refuChoiceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetRefuChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetRefuChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_refu_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetRefuChoiceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // Lookups run in alphabetical field order, and id is set before each one, so a break leaves
      // id on the first missing view in that order.
      id = R.id.refuChoiceCancel;
      Button refuChoiceCancel = ViewBindings.findChildViewById(rootView, id);
      if (refuChoiceCancel == null) {
        break missingId;
      }

      id = R.id.refuChoiceConfirm;
      Button refuChoiceConfirm = ViewBindings.findChildViewById(rootView, id);
      if (refuChoiceConfirm == null) {
        break missingId;
      }

      id = R.id.refuChoiceItems;
      LinearLayout refuChoiceItems = ViewBindings.findChildViewById(rootView, id);
      if (refuChoiceItems == null) {
        break missingId;
      }

      id = R.id.refuChoiceMessage;
      TextView refuChoiceMessage = ViewBindings.findChildViewById(rootView, id);
      if (refuChoiceMessage == null) {
        break missingId;
      }

      id = R.id.refuChoiceProgress;
      ProgressBar refuChoiceProgress = ViewBindings.findChildViewById(rootView, id);
      if (refuChoiceProgress == null) {
        break missingId;
      }

      // The sheet field is the root itself, which carries this ID; it is cast here in its
      // alphabetical place between the progress and title lookups, and needs no null check.
      LinearLayout refuChoiceSheet = (LinearLayout) rootView;

      id = R.id.refuChoiceTitle;
      TextView refuChoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (refuChoiceTitle == null) {
        break missingId;
      }

      return new SheetRefuChoiceBinding((LinearLayout) rootView, refuChoiceCancel, refuChoiceConfirm,
          refuChoiceItems, refuChoiceMessage, refuChoiceProgress, refuChoiceSheet, refuChoiceTitle);
    }
    // For example, if only refuChoiceTitle is absent, the first five lookups succeed, id holds
    // R.id.refuChoiceTitle, and the message ends with id/refuChoiceTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
