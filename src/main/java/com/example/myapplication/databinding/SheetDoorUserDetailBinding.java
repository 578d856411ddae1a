/*
 * Wraps the views of the sheet_door_user_detail layout in one object, so callers reach each
 * button, text field, switch and label through a typed field instead of repeated ID lookups. Both
 * inflate overloads create the layout and pass its root to bind, and a caller can also pass an
 * already inflated root to bind directly. bind resolves each field by ID beneath the root and
 * hands the results to the private constructor, so every view field of a returned binding is
 * non-null. If any ID is absent, bind throws instead of returning a partly filled binding.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Immutable holder: every field is final and set once in the constructor, so a binding stays tied
 * to the single view tree it was built from.
 */
public final class SheetDoorUserDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which satisfies the ViewBinding contract that
   * lets generic code reach the root without knowing this class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnArchiveUser;

  @NonNull
  public final Button btnCancelPairingCode;

  @NonNull
  public final ImageButton btnCloseUserDetail;

  @NonNull
  public final Button btnCopyPairingInvitation;

  @NonNull
  public final Button btnGeneratePairingCode;

  @NonNull
  public final Button btnSaveUserDetail;

  @NonNull
  public final LinearLayout detailDeviceList;

  @NonNull
  public final ImageView imagePairingInvitationQr;

  @NonNull
  public final EditText inputDetailDepartment;

  @NonNull
  public final EditText inputDetailEmployeeNo;

  @NonNull
  public final EditText inputDetailName;

  @NonNull
  public final EditText inputPairingDeviceLabel;

  @NonNull
  public final SwitchMaterial switchDetailAdministrator;

  @NonNull
  public final SwitchMaterial switchDetailAttendanceOfficer;

  @NonNull
  public final SwitchMaterial switchDetailEnabled;

  @NonNull
  public final TextView textAdministratorHint;

  @NonNull
  public final TextView textAttendanceOfficerHint;

  @NonNull
  public final TextView textDetailStatus;

  @NonNull
  public final TextView textDetailSubtitle;

  @NonNull
  public final TextView textDetailTitle;

  @NonNull
  public final TextView textNoDevices;

  @NonNull
  public final TextView textPairingCodeState;

  @NonNull
  public final TextView textPairingCodeValue;

  @NonNull
  public final TextView textPairingInvitationState;

  /**
   * Refers to the same LinearLayout object as rootView, because the root of the layout itself
   * carries this ID and bind casts the root instead of searching for it.
   */
  @NonNull
  public final LinearLayout userDetailSheetRoot;

  /**
   * Private, so the only way to get an instance is bind (directly or through inflate), which
   * guarantees that each argument was found and checked for null first.
   */
  private SheetDoorUserDetailBinding(@NonNull LinearLayout rootView, @NonNull Button btnArchiveUser,
      @NonNull Button btnCancelPairingCode, @NonNull ImageButton btnCloseUserDetail,
      @NonNull Button btnCopyPairingInvitation, @NonNull Button btnGeneratePairingCode,
      @NonNull Button btnSaveUserDetail, @NonNull LinearLayout detailDeviceList,
      @NonNull ImageView imagePairingInvitationQr, @NonNull EditText inputDetailDepartment,
      @NonNull EditText inputDetailEmployeeNo, @NonNull EditText inputDetailName,
      @NonNull EditText inputPairingDeviceLabel, @NonNull SwitchMaterial switchDetailAdministrator,
      @NonNull SwitchMaterial switchDetailAttendanceOfficer,
      @NonNull SwitchMaterial switchDetailEnabled, @NonNull TextView textAdministratorHint,
      @NonNull TextView textAttendanceOfficerHint, @NonNull TextView textDetailStatus,
      @NonNull TextView textDetailSubtitle, @NonNull TextView textDetailTitle,
      @NonNull TextView textNoDevices, @NonNull TextView textPairingCodeState,
      @NonNull TextView textPairingCodeValue, @NonNull TextView textPairingInvitationState,
      @NonNull LinearLayout userDetailSheetRoot) {
    this.rootView = rootView;
    this.btnArchiveUser = btnArchiveUser;
    this.btnCancelPairingCode = btnCancelPairingCode;
    this.btnCloseUserDetail = btnCloseUserDetail;
    this.btnCopyPairingInvitation = btnCopyPairingInvitation;
    this.btnGeneratePairingCode = btnGeneratePairingCode;
    this.btnSaveUserDetail = btnSaveUserDetail;
    this.detailDeviceList = detailDeviceList;
    this.imagePairingInvitationQr = imagePairingInvitationQr;
    this.inputDetailDepartment = inputDetailDepartment;
    this.inputDetailEmployeeNo = inputDetailEmployeeNo;
    this.inputDetailName = inputDetailName;
    this.inputPairingDeviceLabel = inputPairingDeviceLabel;
    this.switchDetailAdministrator = switchDetailAdministrator;
    this.switchDetailAttendanceOfficer = switchDetailAttendanceOfficer;
    this.switchDetailEnabled = switchDetailEnabled;
    this.textAdministratorHint = textAdministratorHint;
    this.textAttendanceOfficerHint = textAttendanceOfficerHint;
    this.textDetailStatus = textDetailStatus;
    this.textDetailSubtitle = textDetailSubtitle;
    this.textDetailTitle = textDetailTitle;
    this.textNoDevices = textNoDevices;
    this.textPairingCodeState = textPairingCodeState;
    this.textPairingCodeValue = textPairingCodeValue;
    this.textPairingInvitationState = textPairingInvitationState;
    this.userDetailSheetRoot = userDetailSheetRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDoorUserDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDoorUserDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_door_user_detail, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly; with false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDoorUserDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // Each step stores the ID in id before looking it up, so at a break id still holds the ID
      // that failed; lookups run in alphabetical field order, so if several views are missing only
      // the first one in that order is reported.
      id = R.id.btnArchiveUser;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants,
      // not rootView itself, which is why the root is obtained by a cast further down rather than
      // by a lookup.
      Button btnArchiveUser = ViewBindings.findChildViewById(rootView, id);
      if (btnArchiveUser == null) {
        break missingId;
      }

      id = R.id.btnCancelPairingCode;
      Button btnCancelPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelPairingCode == null) {
        break missingId;
      }

      id = R.id.btnCloseUserDetail;
      ImageButton btnCloseUserDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseUserDetail == null) {
        break missingId;
      }

      id = R.id.btnCopyPairingInvitation;
      Button btnCopyPairingInvitation = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyPairingInvitation == null) {
        break missingId;
      }

      id = R.id.btnGeneratePairingCode;
      Button btnGeneratePairingCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGeneratePairingCode == null) {
        break missingId;
      }

      id = R.id.btnSaveUserDetail;
      Button btnSaveUserDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveUserDetail == null) {
        break missingId;
      }

      id = R.id.detailDeviceList;
      LinearLayout detailDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (detailDeviceList == null) {
        break missingId;
      }

      id = R.id.imagePairingInvitationQr;
      ImageView imagePairingInvitationQr = ViewBindings.findChildViewById(rootView, id);
      if (imagePairingInvitationQr == null) {
        break missingId;
      }

      id = R.id.inputDetailDepartment;
      EditText inputDetailDepartment = ViewBindings.findChildViewById(rootView, id);
      if (inputDetailDepartment == null) {
        break missingId;
      }

      id = R.id.inputDetailEmployeeNo;
      EditText inputDetailEmployeeNo = ViewBindings.findChildViewById(rootView, id);
      if (inputDetailEmployeeNo == null) {
        break missingId;
      }

      id = R.id.inputDetailName;
      EditText inputDetailName = ViewBindings.findChildViewById(rootView, id);
      if (inputDetailName == null) {
        break missingId;
      }

      id = R.id.inputPairingDeviceLabel;
      EditText inputPairingDeviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (inputPairingDeviceLabel == null) {
        break missingId;
      }

      id = R.id.switchDetailAdministrator;
      SwitchMaterial switchDetailAdministrator = ViewBindings.findChildViewById(rootView, id);
      if (switchDetailAdministrator == null) {
        break missingId;
      }

      id = R.id.switchDetailAttendanceOfficer;
      SwitchMaterial switchDetailAttendanceOfficer = ViewBindings.findChildViewById(rootView, id);
      if (switchDetailAttendanceOfficer == null) {
        break missingId;
      }

      id = R.id.switchDetailEnabled;
      SwitchMaterial switchDetailEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchDetailEnabled == null) {
        break missingId;
      }

      id = R.id.textAdministratorHint;
      TextView textAdministratorHint = ViewBindings.findChildViewById(rootView, id);
      if (textAdministratorHint == null) {
        break missingId;
      }

      id = R.id.textAttendanceOfficerHint;
      TextView textAttendanceOfficerHint = ViewBindings.findChildViewById(rootView, id);
      if (textAttendanceOfficerHint == null) {
        break missingId;
      }

      id = R.id.textDetailStatus;
      TextView textDetailStatus = ViewBindings.findChildViewById(rootView, id);
      if (textDetailStatus == null) {
        break missingId;
      }

      id = R.id.textDetailSubtitle;
      TextView textDetailSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textDetailSubtitle == null) {
        break missingId;
      }

      id = R.id.textDetailTitle;
      TextView textDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDetailTitle == null) {
        break missingId;
      }

      id = R.id.textNoDevices;
      TextView textNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (textNoDevices == null) {
        break missingId;
      }

      id = R.id.textPairingCodeState;
      TextView textPairingCodeState = ViewBindings.findChildViewById(rootView, id);
      if (textPairingCodeState == null) {
        break missingId;
      }

      id = R.id.textPairingCodeValue;
      TextView textPairingCodeValue = ViewBindings.findChildViewById(rootView, id);
      if (textPairingCodeValue == null) {
        break missingId;
      }

      id = R.id.textPairingInvitationState;
      TextView textPairingInvitationState = ViewBindings.findChildViewById(rootView, id);
      if (textPairingInvitationState == null) {
        break missingId;
      }

      // No null check is needed here: the root was already given as non-null, and the cast works
      // only because the layout's top view is a LinearLayout.
      LinearLayout userDetailSheetRoot = (LinearLayout) rootView;

      // Arguments follow the constructor's parameter order exactly; since several share a type
      // (for example many Button and TextView parameters), swapping two would still compile but
      // bind the wrong views.
      return new SheetDoorUserDetailBinding((LinearLayout) rootView, btnArchiveUser,
          btnCancelPairingCode, btnCloseUserDetail, btnCopyPairingInvitation, btnGeneratePairingCode,
          btnSaveUserDetail, detailDeviceList, imagePairingInvitationQr, inputDetailDepartment,
          inputDetailEmployeeNo, inputDetailName, inputPairingDeviceLabel,
          switchDetailAdministrator, switchDetailAttendanceOfficer, switchDetailEnabled,
          textAdministratorHint, textAttendanceOfficerHint, textDetailStatus, textDetailSubtitle,
          textDetailTitle, textNoDevices, textPairingCodeState, textPairingCodeValue,
          textPairingInvitationState, userDetailSheetRoot);
    }
    // Reached only through a break, so id names the first view not found; getResourceName turns
    // the int into a readable package:type/entry name, for example ending in
    // id/btnCopyPairingInvitation when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals a layout that does not match this binding, such as a view removed or renamed in the
    // XML, at bind time instead of later at first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
