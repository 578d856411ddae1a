/*
 * Holds typed references to the views of the dialog_refu_card layout: a FrameLayout root and seven
 * required child views (two LinearLayouts, two TextViews, two Buttons and a ProgressBar). Both
 * inflate overloads build the view tree and pass its root to bind. bind looks up each child by id
 * and builds an instance only when every one is found. Otherwise it throws, naming the first
 * absent id. Callers read the public final fields and show getRoot as the content view.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class DialogRefuCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout refuDialogActions;

  @NonNull
  public final LinearLayout refuDialogCard;

  @NonNull
  public final TextView refuDialogMessage;

  @NonNull
  public final Button refuDialogPrimary;

  @NonNull
  public final ProgressBar refuDialogProgress;

  @NonNull
  public final Button refuDialogSecondary;

  @NonNull
  public final TextView refuDialogTitle;

  private DialogRefuCardBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout refuDialogActions, @NonNull LinearLayout refuDialogCard,
      @NonNull TextView refuDialogMessage, @NonNull Button refuDialogPrimary,
      @NonNull ProgressBar refuDialogProgress, @NonNull Button refuDialogSecondary,
      @NonNull TextView refuDialogTitle) {
    this.rootView = rootView;
    this.refuDialogActions = refuDialogActions;
    this.refuDialogCard = refuDialogCard;
    this.refuDialogMessage = refuDialogMessage;
    this.refuDialogPrimary = refuDialogPrimary;
    this.refuDialogProgress = refuDialogProgress;
    this.refuDialogSecondary = refuDialogSecondary;
    this.refuDialogTitle = refuDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRefuCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left unattached for
    // the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRefuCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so the parent only supplies layout params. Attaching
    // happens through addView below, which needs a non-null parent whenever attachToParent is
    // true, or it throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_refu_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup share one path, so a layout missing any required id fails right here
    // rather than later when a field is used.
    return bind(root);
  }

  @NonNull
  public static DialogRefuCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field-name order, and id is reassigned before each one so that a break
      // leaves the failing id behind. Example: if refuDialogCard and refuDialogTitle are both
      // absent, refuDialogActions is found, the second lookup fails, and only refuDialogCard is
      // reported.
      id = R.id.refuDialogActions;
      LinearLayout refuDialogActions = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogActions == null) {
        break missingId;
      }

      id = R.id.refuDialogCard;
      LinearLayout refuDialogCard = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogCard == null) {
        break missingId;
      }

      id = R.id.refuDialogMessage;
      TextView refuDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogMessage == null) {
        break missingId;
      }

      id = R.id.refuDialogPrimary;
      Button refuDialogPrimary = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogPrimary == null) {
        break missingId;
      }

      id = R.id.refuDialogProgress;
      ProgressBar refuDialogProgress = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogProgress == null) {
        break missingId;
      }

      id = R.id.refuDialogSecondary;
      Button refuDialogSecondary = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogSecondary == null) {
        break missingId;
      }

      id = R.id.refuDialogTitle;
      TextView refuDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (refuDialogTitle == null) {
        break missingId;
      }

      // The root is cast only after every child is found. A root that is not a FrameLayout throws
      // ClassCastException here.
      return new DialogRefuCardBinding((FrameLayout) rootView, refuDialogActions, refuDialogCard,
          refuDialogMessage, refuDialogPrimary, refuDialogProgress, refuDialogSecondary,
          refuDialogTitle);
    }
    // getResourceName turns the numeric id into its readable package:type/name form for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
