/*
 * Gives typed references to the views of the door inside-exit screen, so an activity can reach its
 * buttons, radio groups, progress bar and text views without looking each one up by id. Callers
 * get an instance from inflate, which builds the layout and hands its root to bind, or from bind
 * directly on a view tree that already exists. bind looks up nineteen required children in a fixed
 * order and builds the binding only when all of them are found; otherwise it throws and names the
 * first absent id. Every field is final, and getRoot returns the top-level layout to pass to
 * setContentView or to add to a parent.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;
import com.google.android.material.button.MaterialButton;

/**
 * Implements ViewBinding so code that takes any binding can still reach the root view through
 * getRoot.
 */
public final class ActivityDoorInsideExitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnInsideExitBack;

  @NonNull
  public final MaterialButton btnInsideExitCalibrate;

  @NonNull
  public final MaterialButton btnInsideExitCopyDiagnostic;

  @NonNull
  public final MaterialButton btnInsideExitPreview;

  @NonNull
  public final ImageButton btnInsideExitRefresh;

  @NonNull
  public final RadioGroup insideExitDiagnosticSideGroup;

  @NonNull
  public final RadioGroup insideExitModeGroup;

  @NonNull
  public final ProgressBar insideExitProgress;

  /**
   * A nested layout, not the root, so it is a different view from rootView even though both are
   * ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout insideExitToolbar;

  @NonNull
  public final RadioButton radioInsideExitDiagnosticInside;

  @NonNull
  public final RadioButton radioInsideExitDiagnosticOutside;

  @NonNull
  public final RadioButton radioInsideExitIntent;

  @NonNull
  public final RadioButton radioInsideExitLegacy;

  @NonNull
  public final TextView textInsideExitCalibration;

  @NonNull
  public final TextView textInsideExitDiagnostic;

  @NonNull
  public final TextView textInsideExitDiagnosticCopy;

  @NonNull
  public final TextView textInsideExitRuleNote;

  @NonNull
  public final TextView textInsideExitStatus;

  @NonNull
  public final TextView textInsideExitSummary;

  private ActivityDoorInsideExitBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnInsideExitBack, @NonNull MaterialButton btnInsideExitCalibrate,
      @NonNull MaterialButton btnInsideExitCopyDiagnostic,
      @NonNull MaterialButton btnInsideExitPreview, @NonNull ImageButton btnInsideExitRefresh,
      @NonNull RadioGroup insideExitDiagnosticSideGroup, @NonNull RadioGroup insideExitModeGroup,
      @NonNull ProgressBar insideExitProgress, @NonNull ConstraintLayout insideExitToolbar,
      @NonNull RadioButton radioInsideExitDiagnosticInside,
      @NonNull RadioButton radioInsideExitDiagnosticOutside,
      @NonNull RadioButton radioInsideExitIntent, @NonNull RadioButton radioInsideExitLegacy,
      @NonNull TextView textInsideExitCalibration, @NonNull TextView textInsideExitDiagnostic,
      @NonNull TextView textInsideExitDiagnosticCopy, @NonNull TextView textInsideExitRuleNote,
      @NonNull TextView textInsideExitStatus, @NonNull TextView textInsideExitSummary) {
    this.rootView = rootView;
    this.btnInsideExitBack = btnInsideExitBack;
    this.btnInsideExitCalibrate = btnInsideExitCalibrate;
    this.btnInsideExitCopyDiagnostic = btnInsideExitCopyDiagnostic;
    this.btnInsideExitPreview = btnInsideExitPreview;
    this.btnInsideExitRefresh = btnInsideExitRefresh;
    this.insideExitDiagnosticSideGroup = insideExitDiagnosticSideGroup;
    this.insideExitModeGroup = insideExitModeGroup;
    this.insideExitProgress = insideExitProgress;
    this.insideExitToolbar = insideExitToolbar;
    this.radioInsideExitDiagnosticInside = radioInsideExitDiagnosticInside;
    this.radioInsideExitDiagnosticOutside = radioInsideExitDiagnosticOutside;
    this.radioInsideExitIntent = radioInsideExitIntent;
    this.radioInsideExitLegacy = radioInsideExitLegacy;
    this.textInsideExitCalibration = textInsideExitCalibration;
    this.textInsideExitDiagnostic = textInsideExitDiagnostic;
    this.textInsideExitDiagnosticCopy = textInsideExitDiagnosticCopy;
    this.textInsideExitRuleNote = textInsideExitRuleNote;
    this.textInsideExitStatus = textInsideExitStatus;
    this.textInsideExitSummary = textInsideExitSummary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object on every call; it is the view to show on screen, while the other
    // fields are views inside it.
    return rootView;
  }

  @NonNull
  public static ActivityDoorInsideExitBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the result is detached, and layout parameters on the
    // XML root that need a parent to resolve are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDoorInsideExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attach so that inflate returns the layout root itself and not the
    // parent; attaching is done on its own line below.
    View root = inflater.inflate(R.layout.activity_door_inside_exit, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Hands the new root to bind, so a layout that lacks a required id fails right here, at
    // inflation.
    return bind(root);
  }

  @NonNull
  public static ActivityDoorInsideExitBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Each step sets id before its lookup, so when a break leaves the block, id still holds the id
    // that failed and not the one before it.
    missingId: {
      // The order of these lookups decides which id is reported when several are missing; for
      // example, if both btnInsideExitBack and textInsideExitSummary are absent, only
      // btnInsideExitBack is named.
      id = R.id.btnInsideExitBack;
      ImageButton btnInsideExitBack = ViewBindings.findChildViewById(rootView, id);
      if (btnInsideExitBack == null) {
        break missingId;
      }

      id = R.id.btnInsideExitCalibrate;
      MaterialButton btnInsideExitCalibrate = ViewBindings.findChildViewById(rootView, id);
      if (btnInsideExitCalibrate == null) {
        break missingId;
      }

      id = R.id.btnInsideExitCopyDiagnostic;
      MaterialButton btnInsideExitCopyDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (btnInsideExitCopyDiagnostic == null) {
        break missingId;
      }

      id = R.id.btnInsideExitPreview;
      MaterialButton btnInsideExitPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnInsideExitPreview == null) {
        break missingId;
      }

      id = R.id.btnInsideExitRefresh;
      ImageButton btnInsideExitRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnInsideExitRefresh == null) {
        break missingId;
      }

      id = R.id.insideExitDiagnosticSideGroup;
      RadioGroup insideExitDiagnosticSideGroup = ViewBindings.findChildViewById(rootView, id);
      if (insideExitDiagnosticSideGroup == null) {
        break missingId;
      }

      id = R.id.insideExitModeGroup;
      RadioGroup insideExitModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (insideExitModeGroup == null) {
        break missingId;
      }

      id = R.id.insideExitProgress;
      ProgressBar insideExitProgress = ViewBindings.findChildViewById(rootView, id);
      if (insideExitProgress == null) {
        break missingId;
      }

      id = R.id.insideExitToolbar;
      // The type of the local variable decides what the found view is cast to; a view with this id
      // but of another class throws ClassCastException here instead of taking the break.
      ConstraintLayout insideExitToolbar = ViewBindings.findChildViewById(rootView, id);
      if (insideExitToolbar == null) {
        break missingId;
      }

      id = R.id.radioInsideExitDiagnosticInside;
      RadioButton radioInsideExitDiagnosticInside = ViewBindings.findChildViewById(rootView, id);
      if (radioInsideExitDiagnosticInside == null) {
        break missingId;
      }

      id = R.id.radioInsideExitDiagnosticOutside;
      RadioButton radioInsideExitDiagnosticOutside = ViewBindings.findChildViewById(rootView, id);
      if (radioInsideExitDiagnosticOutside == null) {
        break missingId;
      }

      id = R.id.radioInsideExitIntent;
      RadioButton radioInsideExitIntent = ViewBindings.findChildViewById(rootView, id);
      if (radioInsideExitIntent == null) {
        break missingId;
      }

      id = R.id.radioInsideExitLegacy;
      RadioButton radioInsideExitLegacy = ViewBindings.findChildViewById(rootView, id);
      if (radioInsideExitLegacy == null) {
        break missingId;
      }

      id = R.id.textInsideExitCalibration;
      TextView textInsideExitCalibration = ViewBindings.findChildViewById(rootView, id);
      if (textInsideExitCalibration == null) {
        break missingId;
      }

      id = R.id.textInsideExitDiagnostic;
      TextView textInsideExitDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (textInsideExitDiagnostic == null) {
        break missingId;
      }

      id = R.id.textInsideExitDiagnosticCopy;
      TextView textInsideExitDiagnosticCopy = ViewBindings.findChildViewById(rootView, id);
      if (textInsideExitDiagnosticCopy == null) {
        break missingId;
      }

      id = R.id.textInsideExitRuleNote;
      TextView textInsideExitRuleNote = ViewBindings.findChildViewById(rootView, id);
      if (textInsideExitRuleNote == null) {
        break missingId;
      }

      id = R.id.textInsideExitStatus;
      TextView textInsideExitStatus = ViewBindings.findChildViewById(rootView, id);
      if (textInsideExitStatus == null) {
        break missingId;
      }

      id = R.id.textInsideExitSummary;
      TextView textInsideExitSummary = ViewBindings.findChildViewById(rootView, id);
      if (textInsideExitSummary == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups have succeeded; rootView is cast to
      // ConstraintLayout, so a root of any other class throws ClassCastException instead of the
      // missing-view error.
      return new ActivityDoorInsideExitBinding((ConstraintLayout) rootView, btnInsideExitBack,
          btnInsideExitCalibrate, btnInsideExitCopyDiagnostic, btnInsideExitPreview,
          btnInsideExitRefresh, insideExitDiagnosticSideGroup, insideExitModeGroup,
          insideExitProgress, insideExitToolbar, radioInsideExitDiagnosticInside,
          radioInsideExitDiagnosticOutside, radioInsideExitIntent, radioInsideExitLegacy,
          textInsideExitCalibration, textInsideExitDiagnostic, textInsideExitDiagnosticCopy,
          textInsideExitRuleNote, textInsideExitStatus, textInsideExitSummary);
    }
    // Turns the numeric id into its full resource name, so the message names the view and not just
    // a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown for the first absent view only; later lookups never run, so fixing one missing id may
    // reveal the next on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
