/*
 * Binds the door approach routes screen layout to nine typed child-view fields plus its
 * ConstraintLayout root. inflate builds the view tree and delegates to bind. bind looks up the
 * nine ids in a fixed order and constructs the binding only when each lookup succeeds. A missing
 * view stops the sequence and raises an exception naming that id. Callers get the root from
 * getRoot and then use the public fields directly, which cannot be reassigned after construction.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class ActivityDoorApproachRoutesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout approachRoutesContainer;

  @NonNull
  public final ProgressBar approachRoutesProgress;

  @NonNull
  public final ConstraintLayout approachRoutesToolbar;

  @NonNull
  public final ImageButton btnApproachRoutesAdd;

  @NonNull
  public final ImageButton btnApproachRoutesBack;

  @NonNull
  public final ImageButton btnApproachRoutesRefresh;

  @NonNull
  public final TextView textApproachRoutesAttempt;

  @NonNull
  public final TextView textApproachRoutesStatus;

  @NonNull
  public final TextView textApproachRoutesSummary;

  /**
   * Private, so instances come only from bind, which guarantees every argument was found in the
   * same root tree.
   */
  private ActivityDoorApproachRoutesBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout approachRoutesContainer, @NonNull ProgressBar approachRoutesProgress,
      @NonNull ConstraintLayout approachRoutesToolbar, @NonNull ImageButton btnApproachRoutesAdd,
      @NonNull ImageButton btnApproachRoutesBack, @NonNull ImageButton btnApproachRoutesRefresh,
      @NonNull TextView textApproachRoutesAttempt, @NonNull TextView textApproachRoutesStatus,
      @NonNull TextView textApproachRoutesSummary) {
    this.rootView = rootView;
    this.approachRoutesContainer = approachRoutesContainer;
    this.approachRoutesProgress = approachRoutesProgress;
    this.approachRoutesToolbar = approachRoutesToolbar;
    this.btnApproachRoutesAdd = btnApproachRoutesAdd;
    this.btnApproachRoutesBack = btnApproachRoutesBack;
    this.btnApproachRoutesRefresh = btnApproachRoutesRefresh;
    this.textApproachRoutesAttempt = textApproachRoutesAttempt;
    this.textApproachRoutesStatus = textApproachRoutesStatus;
    this.textApproachRoutesSummary = textApproachRoutesSummary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root that was passed to bind, so this is the view to install as content or
    // add to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityDoorApproachRoutesBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent-derived layout parameters; the caller places
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDoorApproachRoutesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false on purpose. Passing true here would attach the root before bind
    // runs and make inflate return the parent instead of the inflated view.
    View root = inflater.inflate(R.layout.activity_door_approach_routes, parent, false);
    if (attachToParent) {
      // Only reached with attachToParent true, where a null parent would throw
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDoorApproachRoutesBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are absent the exception names the
      // earliest one. For example, if both the progress bar and the summary text are missing, the
      // message reports the approachRoutesProgress id.
      id = R.id.approachRoutesContainer;
      LinearLayout approachRoutesContainer = ViewBindings.findChildViewById(rootView, id);
      if (approachRoutesContainer == null) {
        break missingId;
      }

      id = R.id.approachRoutesProgress;
      ProgressBar approachRoutesProgress = ViewBindings.findChildViewById(rootView, id);
      if (approachRoutesProgress == null) {
        break missingId;
      }

      id = R.id.approachRoutesToolbar;
      // This toolbar is itself a ConstraintLayout, but it is a separate child found by id, not the
      // root that is cast later.
      ConstraintLayout approachRoutesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (approachRoutesToolbar == null) {
        break missingId;
      }

      id = R.id.btnApproachRoutesAdd;
      ImageButton btnApproachRoutesAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnApproachRoutesAdd == null) {
        break missingId;
      }

      id = R.id.btnApproachRoutesBack;
      ImageButton btnApproachRoutesBack = ViewBindings.findChildViewById(rootView, id);
      if (btnApproachRoutesBack == null) {
        break missingId;
      }

      id = R.id.btnApproachRoutesRefresh;
      ImageButton btnApproachRoutesRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnApproachRoutesRefresh == null) {
        break missingId;
      }

      id = R.id.textApproachRoutesAttempt;
      TextView textApproachRoutesAttempt = ViewBindings.findChildViewById(rootView, id);
      if (textApproachRoutesAttempt == null) {
        break missingId;
      }

      id = R.id.textApproachRoutesStatus;
      TextView textApproachRoutesStatus = ViewBindings.findChildViewById(rootView, id);
      if (textApproachRoutesStatus == null) {
        break missingId;
      }

      id = R.id.textApproachRoutesSummary;
      TextView textApproachRoutesSummary = ViewBindings.findChildViewById(rootView, id);
      if (textApproachRoutesSummary == null) {
        break missingId;
      }

      // Reached only after all nine lookups returned non-null, which is what lets every field be
      // declared @NonNull.
      return new ActivityDoorApproachRoutesBinding((ConstraintLayout) rootView,
          approachRoutesContainer, approachRoutesProgress, approachRoutesToolbar,
          btnApproachRoutesAdd, btnApproachRoutesBack, btnApproachRoutesRefresh,
          textApproachRoutesAttempt, textApproachRoutesStatus, textApproachRoutesSummary);
    }
    // At this point id still holds the value assigned just before the failing lookup, so the
    // resolved name identifies that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
