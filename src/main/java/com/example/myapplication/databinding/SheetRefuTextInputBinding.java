/*
 * Binds the views of the sheet_refu_text_input layout (title, message, error label, text field,
 * progress bar and cancel and confirm buttons) into one object of typed fields. Both inflate
 * overloads create the layout and hand its root to bind, which resolves each child by ID below the
 * root. bind reuses the root LinearLayout as refuTextInputSheet and throws a NullPointerException
 * naming the first ID it cannot find, so a returned binding never holds a null view.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class SheetRefuTextInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button refuTextInputCancel;

  @NonNull
  public final Button refuTextInputConfirm;

  @NonNull
  public final TextView refuTextInputError;

  @NonNull
  public final TextView refuTextInputMessage;

  @NonNull
  public final ProgressBar refuTextInputProgress;

  @NonNull
  public final LinearLayout refuTextInputSheet;

  @NonNull
  public final TextView refuTextInputTitle;

  @NonNull
  public final EditText refuTextInputValue;

  /**
   * Private, so instances come only from bind after each view has been found, which is what lets
   * every field be marked NonNull.
   */
  private SheetRefuTextInputBinding(@NonNull LinearLayout rootView,
      @NonNull Button refuTextInputCancel, @NonNull Button refuTextInputConfirm,
      @NonNull TextView refuTextInputError, @NonNull TextView refuTextInputMessage,
      @NonNull ProgressBar refuTextInputProgress, @NonNull LinearLayout refuTextInputSheet,
      @NonNull TextView refuTextInputTitle, @NonNull EditText refuTextInputValue) {
    this.rootView = rootView;
    this.refuTextInputCancel = refuTextInputCancel;
    this.refuTextInputConfirm = refuTextInputConfirm;
    this.refuTextInputError = refuTextInputError;
    this.refuTextInputMessage = refuTextInputMessage;
    this.refuTextInputProgress = refuTextInputProgress;
    this.refuTextInputSheet = refuTextInputSheet;
    this.refuTextInputTitle = refuTextInputTitle;
    this.refuTextInputValue = refuTextInputValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetRefuTextInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetRefuTextInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent for its layout params but without attaching, then attaches by hand
    // when attachToParent is true; that case needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_refu_text_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetRefuTextInputBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // Each lookup first stores its ID in id and runs in alphabetical field order, so a break
      // leaves id holding the first missing view in that order.
      id = R.id.refuTextInputCancel;
      Button refuTextInputCancel = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputCancel == null) {
        break missingId;
      }

      id = R.id.refuTextInputConfirm;
      Button refuTextInputConfirm = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputConfirm == null) {
        break missingId;
      }

      id = R.id.refuTextInputError;
      TextView refuTextInputError = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputError == null) {
        break missingId;
      }

      id = R.id.refuTextInputMessage;
      TextView refuTextInputMessage = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputMessage == null) {
        break missingId;
      }

      id = R.id.refuTextInputProgress;
      ProgressBar refuTextInputProgress = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputProgress == null) {
        break missingId;
      }

      // The sheet field is the root view cast to LinearLayout, not a child lookup, since
      // findChildViewById only searches below the root; a root of another type throws
      // ClassCastException here.
      LinearLayout refuTextInputSheet = (LinearLayout) rootView;

      id = R.id.refuTextInputTitle;
      TextView refuTextInputTitle = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputTitle == null) {
        break missingId;
      }

      id = R.id.refuTextInputValue;
      // Checked last, so if this text field is the only view missing, the seven earlier steps
      // succeed and the exception names refuTextInputValue.
      EditText refuTextInputValue = ViewBindings.findChildViewById(rootView, id);
      if (refuTextInputValue == null) {
        break missingId;
      }

      return new SheetRefuTextInputBinding((LinearLayout) rootView, refuTextInputCancel,
          refuTextInputConfirm, refuTextInputError, refuTextInputMessage, refuTextInputProgress,
          refuTextInputSheet, refuTextInputTitle, refuTextInputValue);
    }
    // getResourceName converts the failing int ID into its package:type/entry name, so the message
    // reads like Missing required view with ID: followed by a name ending in
    // id/refuTextInputValue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
