/*
 * Binds the widgets of the door pairing screen's layout to typed, final fields, so an activity can
 * reach each widget without doing its own lookups. A caller either inflates the layout through one
 * of the two inflate overloads or passes an already inflated root to bind. Both paths end in bind,
 * which looks up all 39 child views by resource ID and hands them, with the root, to the private
 * constructor. If any one lookup fails, no binding object is built, and a NullPointerException
 * naming the missing ID is thrown instead.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Implements ViewBinding so that code written against that interface can call getRoot without
 * knowing which layout it holds.
 */
public final class ActivityDoorPairingBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot; it is the same view bind received, cast to
   * ConstraintLayout, so the layout's top-level element has to be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field is final and set once in the constructor, and bind checks each one for null
   * before calling it. Callers can therefore use any field without a null check for as long as the
   * binding lives.
   */
  @NonNull
  public final LinearLayout adminActionsGroup;

  @NonNull
  public final LinearLayout adminWebPanel;

  @NonNull
  public final Button btnAdminWifiSettings;

  @NonNull
  public final Button btnCompleteAdminTakeover;

  @NonNull
  public final Button btnCopyAdminTakeoverRequest;

  @NonNull
  public final Button btnCopyBleDiagnostics;

  @NonNull
  public final Button btnCopyDesktopAdminWebLink;

  @NonNull
  public final Button btnCopyRadioNetworkDiagnostics;

  @NonNull
  public final Button btnDisableAdminWeb;

  @NonNull
  public final Button btnFirmwareUpdate;

  @NonNull
  public final Button btnLocalUnbind;

  @NonNull
  public final Button btnOpenAdminWeb;

  /**
   * Four buttons are typed as MaterialButton and the rest as plain Button, so only these four
   * expose Material-specific methods without a cast; changing the widget class in the layout means
   * changing the type here and in bind together.
   */
  @NonNull
  public final MaterialButton btnPairBootstrap;

  @NonNull
  public final Button btnPairCheck;

  @NonNull
  public final MaterialButton btnPairClaim;

  @NonNull
  public final Button btnPairClose;

  @NonNull
  public final MaterialButton btnPairCopyBleDiagnostics;

  @NonNull
  public final Button btnPairPasteInvitation;

  @NonNull
  public final Button btnPairRebind;

  @NonNull
  public final MaterialButton btnPairScanInvitation;

  @NonNull
  public final Button btnPairWifiSettings;

  @NonNull
  public final Button btnRecoverLanEndpoint;

  @NonNull
  public final Button btnRefreshAdminWebStatus;

  @NonNull
  public final Button btnReturnToDoorHome;

  @NonNull
  public final Button btnTlsCertificateRotation;

  @NonNull
  public final Button btnUserManagement;

  @NonNull
  public final LinearLayout configuredAccountPanel;

  /**
   * The only text-entry widget in the binding; typed as EditText so callers can read and edit its
   * contents directly.
   */
  @NonNull
  public final EditText inputPairingCode;

  @NonNull
  public final TextView pairingIntro;

  @NonNull
  public final LinearLayout pairingPanel;

  @NonNull
  public final LinearLayout pairingStatusPanel;

  /**
   * The only toggle widget in the binding, typed as SwitchMaterial rather than a plain View so its
   * checked state can be read and set without a cast.
   */
  @NonNull
  public final SwitchMaterial switchAdminWeb;

  @NonNull
  public final TextView textAdminWebAddress;

  @NonNull
  public final TextView textAdminWebStatus;

  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final TextView textConfiguredCredential;

  @NonNull
  public final TextView textPairError;

  @NonNull
  public final TextView textPairSas;

  @NonNull
  public final TextView textPairStatus;

  /**
   * Private, so instances come only from bind, which guarantees every argument was found. The
   * parameter order must match the call at the end of bind exactly. Long runs of neighbouring
   * parameters share a type, such as the Button and TextView runs, so a swapped pair would still
   * compile and wire the wrong widget to a field.
   */
  private ActivityDoorPairingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout adminActionsGroup, @NonNull LinearLayout adminWebPanel,
      @NonNull Button btnAdminWifiSettings, @NonNull Button btnCompleteAdminTakeover,
      @NonNull Button btnCopyAdminTakeoverRequest, @NonNull Button btnCopyBleDiagnostics,
      @NonNull Button btnCopyDesktopAdminWebLink, @NonNull Button btnCopyRadioNetworkDiagnostics,
      @NonNull Button btnDisableAdminWeb, @NonNull Button btnFirmwareUpdate,
      @NonNull Button btnLocalUnbind, @NonNull Button btnOpenAdminWeb,
      @NonNull MaterialButton btnPairBootstrap, @NonNull Button btnPairCheck,
      @NonNull MaterialButton btnPairClaim, @NonNull Button btnPairClose,
      @NonNull MaterialButton btnPairCopyBleDiagnostics, @NonNull Button btnPairPasteInvitation,
      @NonNull Button btnPairRebind, @NonNull MaterialButton btnPairScanInvitation,
      @NonNull Button btnPairWifiSettings, @NonNull Button btnRecoverLanEndpoint,
      @NonNull Button btnRefreshAdminWebStatus, @NonNull Button btnReturnToDoorHome,
      @NonNull Button btnTlsCertificateRotation, @NonNull Button btnUserManagement,
      @NonNull LinearLayout configuredAccountPanel, @NonNull EditText inputPairingCode,
      @NonNull TextView pairingIntro, @NonNull LinearLayout pairingPanel,
      @NonNull LinearLayout pairingStatusPanel, @NonNull SwitchMaterial switchAdminWeb,
      @NonNull TextView textAdminWebAddress, @NonNull TextView textAdminWebStatus,
      @NonNull TextView textAppVersion, @NonNull TextView textConfiguredCredential,
      @NonNull TextView textPairError, @NonNull TextView textPairSas,
      @NonNull TextView textPairStatus) {
    // Plain field copies; no view is touched, checked or changed here.
    this.rootView = rootView;
    this.adminActionsGroup = adminActionsGroup;
    this.adminWebPanel = adminWebPanel;
    this.btnAdminWifiSettings = btnAdminWifiSettings;
    this.btnCompleteAdminTakeover = btnCompleteAdminTakeover;
    this.btnCopyAdminTakeoverRequest = btnCopyAdminTakeoverRequest;
    this.btnCopyBleDiagnostics = btnCopyBleDiagnostics;
    this.btnCopyDesktopAdminWebLink = btnCopyDesktopAdminWebLink;
    this.btnCopyRadioNetworkDiagnostics = btnCopyRadioNetworkDiagnostics;
    this.btnDisableAdminWeb = btnDisableAdminWeb;
    this.btnFirmwareUpdate = btnFirmwareUpdate;
    this.btnLocalUnbind = btnLocalUnbind;
    this.btnOpenAdminWeb = btnOpenAdminWeb;
    this.btnPairBootstrap = btnPairBootstrap;
    this.btnPairCheck = btnPairCheck;
    this.btnPairClaim = btnPairClaim;
    this.btnPairClose = btnPairClose;
    this.btnPairCopyBleDiagnostics = btnPairCopyBleDiagnostics;
    this.btnPairPasteInvitation = btnPairPasteInvitation;
    this.btnPairRebind = btnPairRebind;
    this.btnPairScanInvitation = btnPairScanInvitation;
    this.btnPairWifiSettings = btnPairWifiSettings;
    this.btnRecoverLanEndpoint = btnRecoverLanEndpoint;
    this.btnRefreshAdminWebStatus = btnRefreshAdminWebStatus;
    this.btnReturnToDoorHome = btnReturnToDoorHome;
    this.btnTlsCertificateRotation = btnTlsCertificateRotation;
    this.btnUserManagement = btnUserManagement;
    this.configuredAccountPanel = configuredAccountPanel;
    this.inputPairingCode = inputPairingCode;
    this.pairingIntro = pairingIntro;
    this.pairingPanel = pairingPanel;
    this.pairingStatusPanel = pairingStatusPanel;
    this.switchAdminWeb = switchAdminWeb;
    this.textAdminWebAddress = textAdminWebAddress;
    this.textAdminWebStatus = textAdminWebStatus;
    this.textAppVersion = textAppVersion;
    this.textConfiguredCredential = textConfiguredCredential;
    this.textPairError = textPairError;
    this.textPairSas = textPairSas;
    this.textPairStatus = textPairStatus;
  }

  /**
   * Returns the same root instance on every call, with the return type narrowed to
   * ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Overload for a caller that owns the whole layout: the root is inflated with no parent and is
   * not attached to anything.
   */
  @NonNull
  public static ActivityDoorPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent is acceptable here only because attachToParent is false, and the
    // three-argument form touches parent only when that flag is true.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds it to parent, and then binds it; the result is the same
   * as calling bind on a root inflated elsewhere.
   */
  @NonNull
  public static ActivityDoorPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot, even when attaching. With true, LayoutInflater returns
    // the parent rather than the layout's own root, and bind needs that root. Passing parent still
    // lets the inflater build the root's layout parameters from it.
    View root = inflater.inflate(R.layout.activity_door_pairing, parent, false);
    // When attachToParent is true, parent must be non-null; with a null parent, the addView call
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The attach step runs before bind, so if bind throws for a missing view, the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Builds the binding from a root already inflated from this layout, for example one returned by
   * an inflate overload. It resolves each required view in field order and creates the binding
   * only when all 39 are found.
   */
  @NonNull
  public static ActivityDoorPairingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported below.
    int id;
    // With the labeled block, every failed lookup can jump to the single error path with one
    // break, avoiding 39 nested ifs or 39 copies of the throw. id always holds the last ID tried,
    // so after a break it names exactly the view that was not found.
    missingId: {
      // Example: if adminActionsGroup and adminWebPanel are found but btnAdminWifiSettings is not,
      // the break at that check leaves id equal to R.id.btnAdminWifiSettings, and none of the
      // later lookups run.
      id = R.id.adminActionsGroup;
      // findChildViewById searches below rootView for the ID and returns null when nothing
      // matches, which is the only case that takes the break. The result is cast to the local's
      // declared type, so a view of the wrong class under that ID throws ClassCastException
      // instead.
      LinearLayout adminActionsGroup = ViewBindings.findChildViewById(rootView, id);
      if (adminActionsGroup == null) {
        break missingId;
      }

      id = R.id.adminWebPanel;
      LinearLayout adminWebPanel = ViewBindings.findChildViewById(rootView, id);
      if (adminWebPanel == null) {
        break missingId;
      }

      id = R.id.btnAdminWifiSettings;
      Button btnAdminWifiSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminWifiSettings == null) {
        break missingId;
      }

      id = R.id.btnCompleteAdminTakeover;
      Button btnCompleteAdminTakeover = ViewBindings.findChildViewById(rootView, id);
      if (btnCompleteAdminTakeover == null) {
        break missingId;
      }

      id = R.id.btnCopyAdminTakeoverRequest;
      Button btnCopyAdminTakeoverRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyAdminTakeoverRequest == null) {
        break missingId;
      }

      id = R.id.btnCopyBleDiagnostics;
      Button btnCopyBleDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyBleDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnCopyDesktopAdminWebLink;
      Button btnCopyDesktopAdminWebLink = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDesktopAdminWebLink == null) {
        break missingId;
      }

      id = R.id.btnCopyRadioNetworkDiagnostics;
      Button btnCopyRadioNetworkDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyRadioNetworkDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnDisableAdminWeb;
      Button btnDisableAdminWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnDisableAdminWeb == null) {
        break missingId;
      }

      id = R.id.btnFirmwareUpdate;
      Button btnFirmwareUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareUpdate == null) {
        break missingId;
      }

      id = R.id.btnLocalUnbind;
      Button btnLocalUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalUnbind == null) {
        break missingId;
      }

      id = R.id.btnOpenAdminWeb;
      Button btnOpenAdminWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAdminWeb == null) {
        break missingId;
      }

      // MaterialButton lookups follow the same pattern; only the declared local type, and so the
      // cast, differs from the plain Button checks.
      id = R.id.btnPairBootstrap;
      MaterialButton btnPairBootstrap = ViewBindings.findChildViewById(rootView, id);
      if (btnPairBootstrap == null) {
        break missingId;
      }

      id = R.id.btnPairCheck;
      Button btnPairCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnPairCheck == null) {
        break missingId;
      }

      id = R.id.btnPairClaim;
      MaterialButton btnPairClaim = ViewBindings.findChildViewById(rootView, id);
      if (btnPairClaim == null) {
        break missingId;
      }

      id = R.id.btnPairClose;
      Button btnPairClose = ViewBindings.findChildViewById(rootView, id);
      if (btnPairClose == null) {
        break missingId;
      }

      id = R.id.btnPairCopyBleDiagnostics;
      MaterialButton btnPairCopyBleDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnPairCopyBleDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnPairPasteInvitation;
      Button btnPairPasteInvitation = ViewBindings.findChildViewById(rootView, id);
      if (btnPairPasteInvitation == null) {
        break missingId;
      }

      id = R.id.btnPairRebind;
      Button btnPairRebind = ViewBindings.findChildViewById(rootView, id);
      if (btnPairRebind == null) {
        break missingId;
      }

      id = R.id.btnPairScanInvitation;
      MaterialButton btnPairScanInvitation = ViewBindings.findChildViewById(rootView, id);
      if (btnPairScanInvitation == null) {
        break missingId;
      }

      id = R.id.btnPairWifiSettings;
      Button btnPairWifiSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPairWifiSettings == null) {
        break missingId;
      }

      id = R.id.btnRecoverLanEndpoint;
      Button btnRecoverLanEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoverLanEndpoint == null) {
        break missingId;
      }

      id = R.id.btnRefreshAdminWebStatus;
      Button btnRefreshAdminWebStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshAdminWebStatus == null) {
        break missingId;
      }

      id = R.id.btnReturnToDoorHome;
      Button btnReturnToDoorHome = ViewBindings.findChildViewById(rootView, id);
      if (btnReturnToDoorHome == null) {
        break missingId;
      }

      id = R.id.btnTlsCertificateRotation;
      Button btnTlsCertificateRotation = ViewBindings.findChildViewById(rootView, id);
      if (btnTlsCertificateRotation == null) {
        break missingId;
      }

      id = R.id.btnUserManagement;
      Button btnUserManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnUserManagement == null) {
        break missingId;
      }

      id = R.id.configuredAccountPanel;
      LinearLayout configuredAccountPanel = ViewBindings.findChildViewById(rootView, id);
      if (configuredAccountPanel == null) {
        break missingId;
      }

      // An EditText lookup; if the widget under this ID were changed to a non-EditText class, the
      // assignment's cast would fail rather than break out.
      id = R.id.inputPairingCode;
      EditText inputPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (inputPairingCode == null) {
        break missingId;
      }

      id = R.id.pairingIntro;
      TextView pairingIntro = ViewBindings.findChildViewById(rootView, id);
      if (pairingIntro == null) {
        break missingId;
      }

      id = R.id.pairingPanel;
      LinearLayout pairingPanel = ViewBindings.findChildViewById(rootView, id);
      if (pairingPanel == null) {
        break missingId;
      }

      id = R.id.pairingStatusPanel;
      LinearLayout pairingStatusPanel = ViewBindings.findChildViewById(rootView, id);
      if (pairingStatusPanel == null) {
        break missingId;
      }

      // Same lookup for the switch; the SwitchMaterial type here has to match the field and
      // constructor parameter.
      id = R.id.switchAdminWeb;
      SwitchMaterial switchAdminWeb = ViewBindings.findChildViewById(rootView, id);
      if (switchAdminWeb == null) {
        break missingId;
      }

      id = R.id.textAdminWebAddress;
      TextView textAdminWebAddress = ViewBindings.findChildViewById(rootView, id);
      if (textAdminWebAddress == null) {
        break missingId;
      }

      id = R.id.textAdminWebStatus;
      TextView textAdminWebStatus = ViewBindings.findChildViewById(rootView, id);
      if (textAdminWebStatus == null) {
        break missingId;
      }

      id = R.id.textAppVersion;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.textConfiguredCredential;
      TextView textConfiguredCredential = ViewBindings.findChildViewById(rootView, id);
      if (textConfiguredCredential == null) {
        break missingId;
      }

      id = R.id.textPairError;
      TextView textPairError = ViewBindings.findChildViewById(rootView, id);
      if (textPairError == null) {
        break missingId;
      }

      id = R.id.textPairSas;
      TextView textPairSas = ViewBindings.findChildViewById(rootView, id);
      if (textPairSas == null) {
        break missingId;
      }

      // The last of the 39 checks; getting past it means every local declared in the block is
      // non-null.
      id = R.id.textPairStatus;
      TextView textPairStatus = ViewBindings.findChildViewById(rootView, id);
      if (textPairStatus == null) {
        break missingId;
      }

      // Casts rootView to ConstraintLayout, so a root of any other class throws ClassCastException
      // here. Together with every ID being present, that root type is a precondition of bind.
      // Arguments must follow the constructor's parameter order.
      return new ActivityDoorPairingBinding((ConstraintLayout) rootView, adminActionsGroup,
          adminWebPanel, btnAdminWifiSettings, btnCompleteAdminTakeover,
          btnCopyAdminTakeoverRequest, btnCopyBleDiagnostics, btnCopyDesktopAdminWebLink,
          btnCopyRadioNetworkDiagnostics, btnDisableAdminWeb, btnFirmwareUpdate, btnLocalUnbind,
          btnOpenAdminWeb, btnPairBootstrap, btnPairCheck, btnPairClaim, btnPairClose,
          btnPairCopyBleDiagnostics, btnPairPasteInvitation, btnPairRebind, btnPairScanInvitation,
          btnPairWifiSettings, btnRecoverLanEndpoint, btnRefreshAdminWebStatus,
          btnReturnToDoorHome, btnTlsCertificateRotation, btnUserManagement,
          configuredAccountPanel, inputPairingCode, pairingIntro, pairingPanel, pairingStatusPanel,
          switchAdminWeb, textAdminWebAddress, textAdminWebStatus, textAppVersion,
          textConfiguredCredential, textPairError, textPairSas, textPairStatus);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full name in the
    // package:type/entry form, so the message names the missing widget instead of showing a raw
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // The constructor is never reached on this path, so callers never receive a partly filled
    // binding; the failure surfaces as a NullPointerException carrying the missing view's name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
