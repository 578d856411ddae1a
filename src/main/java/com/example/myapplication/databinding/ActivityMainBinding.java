/*
 * Gives typed, non-null access to the views of the main screen layout, which includes three
 * ScrollView pages, a FrameLayout container and a LinearLayout bottom navigation bar. Either
 * inflate overload builds the tree from R.layout.activity_main and passes its root to bind. bind
 * looks up thirty-two child views by ID in alphabetical order of their names, casts the root to
 * ConstraintLayout and hands all of them to the private constructor. A missing ID aborts with a
 * NullPointerException naming it, so callers never see a half-filled binding. The class keeps no
 * state beyond these references; showing pages, reacting to buttons and filling text are done by
 * callers.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * All thirty-three fields, the root included, are final and assigned once, so the references stay
 * fixed for the binding's lifetime.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; bind casts the given root to ConstraintLayout, so another
   * root class fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * attendancePage, homePage and profilePage are all bound together, so all three must exist in
   * the same tree; which one is visible is not tracked here.
   */
  @NonNull
  public final ScrollView attendancePage;

  @NonNull
  public final ProgressBar autoUnlockProgress;

  /**
   * Held as a plain LinearLayout; btnNavHome, btnNavAttendance and btnNavProfile are bound as
   * their own fields, so callers do not need to search this container.
   */
  @NonNull
  public final LinearLayout bottomNavigation;

  /**
   * Button fields accept any Button subclass declared in the layout, but Material-specific methods
   * would need a cast by the caller.
   */
  @NonNull
  public final Button btnAdminManagement;

  @NonNull
  public final Button btnAttendanceExport;

  @NonNull
  public final Button btnManualCheckin;

  @NonNull
  public final Button btnNavAttendance;

  @NonNull
  public final Button btnNavHome;

  @NonNull
  public final Button btnNavProfile;

  @NonNull
  public final Button btnOpenDoor;

  @NonNull
  public final Button btnProfileSettings;

  @NonNull
  public final Button btnReviewSupplementaryAttendance;

  @NonNull
  public final Button btnSupplementaryAttendance;

  @NonNull
  public final Button btnTeamAttendanceReport;

  /**
   * Unlike the other action fields this one is an ImageButton, so the layout must use ImageButton
   * or a subclass under this ID.
   */
  @NonNull
  public final ImageButton btnUser;

  @NonNull
  public final ScrollView homePage;

  /**
   * Typed as FrameLayout; bind fails if the view under this ID is a different ViewGroup class,
   * even one with the same children.
   */
  @NonNull
  public final FrameLayout pageContainer;

  @NonNull
  public final ScrollView profilePage;

  /**
   * SwitchMaterial comes from the Material Components library, so the view under this ID must be
   * that class or a subclass for the typed lookup to succeed.
   */
  @NonNull
  public final SwitchMaterial switchAutoUnlock;

  /**
   * The TextView fields only hold references; their text is written by callers, and bind does not
   * check or set any content.
   */
  @NonNull
  public final TextView textAttendanceExportSync;

  @NonNull
  public final TextView textAttendanceRadioProtection;

  @NonNull
  public final TextView textAttendanceRecords;

  @NonNull
  public final TextView textAttendanceReport;

  @NonNull
  public final TextView textAttendanceSync;

  @NonNull
  public final TextView textAutoUnlockStatus;

  @NonNull
  public final TextView textCurrentMember;

  @NonNull
  public final TextView textLastOpen;

  @NonNull
  public final TextView textLockState;

  @NonNull
  public final TextView textOnline;

  @NonNull
  public final TextView textOpenResult;

  @NonNull
  public final TextView textProfileIdentity;

  @NonNull
  public final TextView textProfileRole;

  /**
   * Private, so construction goes through bind, which has already checked each argument for null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ScrollView attendancePage,
      @NonNull ProgressBar autoUnlockProgress, @NonNull LinearLayout bottomNavigation,
      @NonNull Button btnAdminManagement, @NonNull Button btnAttendanceExport,
      @NonNull Button btnManualCheckin, @NonNull Button btnNavAttendance,
      @NonNull Button btnNavHome, @NonNull Button btnNavProfile, @NonNull Button btnOpenDoor,
      @NonNull Button btnProfileSettings, @NonNull Button btnReviewSupplementaryAttendance,
      @NonNull Button btnSupplementaryAttendance, @NonNull Button btnTeamAttendanceReport,
      @NonNull ImageButton btnUser, @NonNull ScrollView homePage,
      @NonNull FrameLayout pageContainer, @NonNull ScrollView profilePage,
      @NonNull SwitchMaterial switchAutoUnlock, @NonNull TextView textAttendanceExportSync,
      @NonNull TextView textAttendanceRadioProtection, @NonNull TextView textAttendanceRecords,
      @NonNull TextView textAttendanceReport, @NonNull TextView textAttendanceSync,
      @NonNull TextView textAutoUnlockStatus, @NonNull TextView textCurrentMember,
      @NonNull TextView textLastOpen, @NonNull TextView textLockState, @NonNull TextView textOnline,
      @NonNull TextView textOpenResult, @NonNull TextView textProfileIdentity,
      @NonNull TextView textProfileRole) {
    this.rootView = rootView;
    this.attendancePage = attendancePage;
    this.autoUnlockProgress = autoUnlockProgress;
    this.bottomNavigation = bottomNavigation;
    this.btnAdminManagement = btnAdminManagement;
    this.btnAttendanceExport = btnAttendanceExport;
    this.btnManualCheckin = btnManualCheckin;
    this.btnNavAttendance = btnNavAttendance;
    this.btnNavHome = btnNavHome;
    this.btnNavProfile = btnNavProfile;
    this.btnOpenDoor = btnOpenDoor;
    this.btnProfileSettings = btnProfileSettings;
    this.btnReviewSupplementaryAttendance = btnReviewSupplementaryAttendance;
    this.btnSupplementaryAttendance = btnSupplementaryAttendance;
    this.btnTeamAttendanceReport = btnTeamAttendanceReport;
    this.btnUser = btnUser;
    this.homePage = homePage;
    this.pageContainer = pageContainer;
    this.profilePage = profilePage;
    this.switchAutoUnlock = switchAutoUnlock;
    this.textAttendanceExportSync = textAttendanceExportSync;
    this.textAttendanceRadioProtection = textAttendanceRadioProtection;
    this.textAttendanceRecords = textAttendanceRecords;
    this.textAttendanceReport = textAttendanceReport;
    this.textAttendanceSync = textAttendanceSync;
    this.textAutoUnlockStatus = textAutoUnlockStatus;
    this.textCurrentMember = textCurrentMember;
    this.textLastOpen = textLastOpen;
    this.textLockState = textLockState;
    this.textOnline = textOnline;
    this.textOpenResult = textOpenResult;
    this.textProfileIdentity = textProfileIdentity;
    this.textProfileRole = textProfileRole;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates without a parent, so the layout root's XML layout parameters
    // are not applied against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false on purpose: with true, LayoutInflater would return the
    // parent, not the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true a null parent makes addView throw NullPointerException; attaching
    // happens only after inflation succeeded.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ConstraintLayout and that contains all thirty-two IDs,
   * such as one inflated by another path.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labelled block; id, declared before it, then still holds
    // the ID that failed.
    missingId: {
      id = R.id.attendancePage;
      // findChildViewById searches below rootView; assigning its generic result inserts a cast, so
      // a view of the wrong class under this ID throws ClassCastException rather than being
      // skipped.
      ScrollView attendancePage = ViewBindings.findChildViewById(rootView, id);
      if (attendancePage == null) {
        break missingId;
      }

      id = R.id.autoUnlockProgress;
      ProgressBar autoUnlockProgress = ViewBindings.findChildViewById(rootView, id);
      if (autoUnlockProgress == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      LinearLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnAdminManagement;
      Button btnAdminManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminManagement == null) {
        break missingId;
      }

      id = R.id.btnAttendanceExport;
      Button btnAttendanceExport = ViewBindings.findChildViewById(rootView, id);
      if (btnAttendanceExport == null) {
        break missingId;
      }

      id = R.id.btnManualCheckin;
      Button btnManualCheckin = ViewBindings.findChildViewById(rootView, id);
      if (btnManualCheckin == null) {
        break missingId;
      }

      id = R.id.btnNavAttendance;
      Button btnNavAttendance = ViewBindings.findChildViewById(rootView, id);
      if (btnNavAttendance == null) {
        break missingId;
      }

      id = R.id.btnNavHome;
      Button btnNavHome = ViewBindings.findChildViewById(rootView, id);
      if (btnNavHome == null) {
        break missingId;
      }

      id = R.id.btnNavProfile;
      Button btnNavProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnNavProfile == null) {
        break missingId;
      }

      id = R.id.btnOpenDoor;
      Button btnOpenDoor = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDoor == null) {
        break missingId;
      }

      id = R.id.btnProfileSettings;
      Button btnProfileSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileSettings == null) {
        break missingId;
      }

      id = R.id.btnReviewSupplementaryAttendance;
      Button btnReviewSupplementaryAttendance = ViewBindings.findChildViewById(rootView, id);
      if (btnReviewSupplementaryAttendance == null) {
        break missingId;
      }

      id = R.id.btnSupplementaryAttendance;
      Button btnSupplementaryAttendance = ViewBindings.findChildViewById(rootView, id);
      if (btnSupplementaryAttendance == null) {
        break missingId;
      }

      id = R.id.btnTeamAttendanceReport;
      Button btnTeamAttendanceReport = ViewBindings.findChildViewById(rootView, id);
      if (btnTeamAttendanceReport == null) {
        break missingId;
      }

      id = R.id.btnUser;
      ImageButton btnUser = ViewBindings.findChildViewById(rootView, id);
      if (btnUser == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of the names and stop at the first miss: e.g. if both
      // homePage and profilePage were absent, the break after homePage ends the search and only
      // R.id.homePage is reported.
      id = R.id.homePage;
      ScrollView homePage = ViewBindings.findChildViewById(rootView, id);
      if (homePage == null) {
        break missingId;
      }

      id = R.id.pageContainer;
      FrameLayout pageContainer = ViewBindings.findChildViewById(rootView, id);
      if (pageContainer == null) {
        break missingId;
      }

      id = R.id.profilePage;
      ScrollView profilePage = ViewBindings.findChildViewById(rootView, id);
      if (profilePage == null) {
        break missingId;
      }

      id = R.id.switchAutoUnlock;
      SwitchMaterial switchAutoUnlock = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoUnlock == null) {
        break missingId;
      }

      id = R.id.textAttendanceExportSync;
      TextView textAttendanceExportSync = ViewBindings.findChildViewById(rootView, id);
      if (textAttendanceExportSync == null) {
        break missingId;
      }

      id = R.id.textAttendanceRadioProtection;
      TextView textAttendanceRadioProtection = ViewBindings.findChildViewById(rootView, id);
      if (textAttendanceRadioProtection == null) {
        break missingId;
      }

      id = R.id.textAttendanceRecords;
      TextView textAttendanceRecords = ViewBindings.findChildViewById(rootView, id);
      if (textAttendanceRecords == null) {
        break missingId;
      }

      id = R.id.textAttendanceReport;
      TextView textAttendanceReport = ViewBindings.findChildViewById(rootView, id);
      if (textAttendanceReport == null) {
        break missingId;
      }

      id = R.id.textAttendanceSync;
      TextView textAttendanceSync = ViewBindings.findChildViewById(rootView, id);
      if (textAttendanceSync == null) {
        break missingId;
      }

      id = R.id.textAutoUnlockStatus;
      TextView textAutoUnlockStatus = ViewBindings.findChildViewById(rootView, id);
      if (textAutoUnlockStatus == null) {
        break missingId;
      }

      id = R.id.textCurrentMember;
      TextView textCurrentMember = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentMember == null) {
        break missingId;
      }

      id = R.id.textLastOpen;
      TextView textLastOpen = ViewBindings.findChildViewById(rootView, id);
      if (textLastOpen == null) {
        break missingId;
      }

      id = R.id.textLockState;
      TextView textLockState = ViewBindings.findChildViewById(rootView, id);
      if (textLockState == null) {
        break missingId;
      }

      id = R.id.textOnline;
      TextView textOnline = ViewBindings.findChildViewById(rootView, id);
      if (textOnline == null) {
        break missingId;
      }

      id = R.id.textOpenResult;
      TextView textOpenResult = ViewBindings.findChildViewById(rootView, id);
      if (textOpenResult == null) {
        break missingId;
      }

      id = R.id.textProfileIdentity;
      TextView textProfileIdentity = ViewBindings.findChildViewById(rootView, id);
      if (textProfileIdentity == null) {
        break missingId;
      }

      // Last lookup; falling through here means all thirty-two views were found.
      id = R.id.textProfileRole;
      TextView textProfileRole = ViewBindings.findChildViewById(rootView, id);
      if (textProfileRole == null) {
        break missingId;
      }

      // The root cast happens only now, after every child lookup, so a wrong root class surfaces
      // as ClassCastException only in a layout that otherwise has all its IDs.
      return new ActivityMainBinding((ConstraintLayout) rootView, attendancePage,
          autoUnlockProgress, bottomNavigation, btnAdminManagement, btnAttendanceExport,
          btnManualCheckin, btnNavAttendance, btnNavHome, btnNavProfile, btnOpenDoor,
          btnProfileSettings, btnReviewSupplementaryAttendance, btnSupplementaryAttendance,
          btnTeamAttendanceReport, btnUser, homePage, pageContainer, profilePage,
          switchAutoUnlock, textAttendanceExportSync, textAttendanceRadioProtection,
          textAttendanceRecords, textAttendanceReport, textAttendanceSync, textAutoUnlockStatus,
          textCurrentMember, textLastOpen, textLockState, textOnline, textOpenResult,
          textProfileIdentity, textProfileRole);
    }
    // getResourceName gives the full package:type/entry name, e.g. one ending in :id/btnOpenDoor
    // when that lookup failed; it throws Resources.NotFoundException for an ID the resources do
    // not know.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names only the first missing view, so a layout missing several needs repeated
    // runs to find them all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
