/*
 * Binds the door firmware update screen layout to twelve typed child views (buttons, two progress
 * bars and status texts) under a ConstraintLayout root. inflate creates the view tree and passes
 * its root to bind. bind checks the twelve ids one after another and either returns a fully
 * populated binding or throws on the first id that has no view. Because bind fixes each field's
 * type, the layout must declare each view with a compatible class. A mismatch surfaces as a
 * ClassCastException during binding rather than later.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class ActivityDoorFirmwareUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * btnFirmwareBack, btnFirmwareCancel, btnFirmwareInstall and btnFirmwareSelect need an
   * AppCompatButton (or subclass) in the layout; btnFirmwareRefresh accepts any Button.
   */
  @NonNull
  public final AppCompatButton btnFirmwareBack;

  @NonNull
  public final AppCompatButton btnFirmwareCancel;

  @NonNull
  public final AppCompatButton btnFirmwareInstall;

  @NonNull
  public final Button btnFirmwareRefresh;

  @NonNull
  public final AppCompatButton btnFirmwareSelect;

  /**
   * firmwareProgress and firmwareUpdateProgress are distinct ProgressBar ids; bind requires both,
   * so removing either from the layout breaks binding.
   */
  @NonNull
  public final ProgressBar firmwareProgress;

  @NonNull
  public final ProgressBar firmwareUpdateProgress;

  @NonNull
  public final TextView textFirmwareAppVersion;

  @NonNull
  public final TextView textFirmwareDoor;

  @NonNull
  public final TextView textFirmwareFile;

  @NonNull
  public final TextView textFirmwareProgress;

  @NonNull
  public final TextView textFirmwareStatus;

  /**
   * Only bind calls this, and only after every lookup succeeded, so no argument is ever null.
   */
  private ActivityDoorFirmwareUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnFirmwareBack, @NonNull AppCompatButton btnFirmwareCancel,
      @NonNull AppCompatButton btnFirmwareInstall, @NonNull Button btnFirmwareRefresh,
      @NonNull AppCompatButton btnFirmwareSelect, @NonNull ProgressBar firmwareProgress,
      @NonNull ProgressBar firmwareUpdateProgress, @NonNull TextView textFirmwareAppVersion,
      @NonNull TextView textFirmwareDoor, @NonNull TextView textFirmwareFile,
      @NonNull TextView textFirmwareProgress, @NonNull TextView textFirmwareStatus) {
    this.rootView = rootView;
    this.btnFirmwareBack = btnFirmwareBack;
    this.btnFirmwareCancel = btnFirmwareCancel;
    this.btnFirmwareInstall = btnFirmwareInstall;
    this.btnFirmwareRefresh = btnFirmwareRefresh;
    this.btnFirmwareSelect = btnFirmwareSelect;
    this.firmwareProgress = firmwareProgress;
    this.firmwareUpdateProgress = firmwareUpdateProgress;
    this.textFirmwareAppVersion = textFirmwareAppVersion;
    this.textFirmwareDoor = textFirmwareDoor;
    this.textFirmwareFile = textFirmwareFile;
    this.textFirmwareProgress = textFirmwareProgress;
    this.textFirmwareStatus = textFirmwareStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDoorFirmwareUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent; the returned root is unattached and lacks
    // parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDoorFirmwareUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the explicit addView below, so the inflated view, not the parent,
    // is what bind receives.
    View root = inflater.inflate(R.layout.activity_door_firmware_update, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDoorFirmwareUpdateBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Order matters only for error reporting. If both btnFirmwareBack and textFirmwareStatus are
      // absent, the exception names btnFirmwareBack, because its check runs first and breaks out
      // before the rest.
      id = R.id.btnFirmwareBack;
      AppCompatButton btnFirmwareBack = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareBack == null) {
        break missingId;
      }

      id = R.id.btnFirmwareCancel;
      AppCompatButton btnFirmwareCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareCancel == null) {
        break missingId;
      }

      id = R.id.btnFirmwareInstall;
      AppCompatButton btnFirmwareInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareInstall == null) {
        break missingId;
      }

      id = R.id.btnFirmwareRefresh;
      Button btnFirmwareRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareRefresh == null) {
        break missingId;
      }

      id = R.id.btnFirmwareSelect;
      AppCompatButton btnFirmwareSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareSelect == null) {
        break missingId;
      }

      id = R.id.firmwareProgress;
      ProgressBar firmwareProgress = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgress == null) {
        break missingId;
      }

      id = R.id.firmwareUpdateProgress;
      ProgressBar firmwareUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (firmwareUpdateProgress == null) {
        break missingId;
      }

      id = R.id.textFirmwareAppVersion;
      TextView textFirmwareAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textFirmwareAppVersion == null) {
        break missingId;
      }

      id = R.id.textFirmwareDoor;
      TextView textFirmwareDoor = ViewBindings.findChildViewById(rootView, id);
      if (textFirmwareDoor == null) {
        break missingId;
      }

      id = R.id.textFirmwareFile;
      TextView textFirmwareFile = ViewBindings.findChildViewById(rootView, id);
      if (textFirmwareFile == null) {
        break missingId;
      }

      id = R.id.textFirmwareProgress;
      TextView textFirmwareProgress = ViewBindings.findChildViewById(rootView, id);
      if (textFirmwareProgress == null) {
        break missingId;
      }

      id = R.id.textFirmwareStatus;
      TextView textFirmwareStatus = ViewBindings.findChildViewById(rootView, id);
      if (textFirmwareStatus == null) {
        break missingId;
      }

      // Casting the root is the last check; a layout whose top element is not a ConstraintLayout
      // passes all twelve lookups yet fails here.
      return new ActivityDoorFirmwareUpdateBinding((ConstraintLayout) rootView, btnFirmwareBack,
          btnFirmwareCancel, btnFirmwareInstall, btnFirmwareRefresh, btnFirmwareSelect,
          firmwareProgress, firmwareUpdateProgress, textFirmwareAppVersion, textFirmwareDoor,
          textFirmwareFile, textFirmwareProgress, textFirmwareStatus);
    }
    // The labeled block is left only through a break, so id is always the one whose lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is used for a missing view, so callers that want to recover must catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
