/*
 * Gives typed, non-null access to the views of the door user management layout. Either inflate
 * overload builds the tree from R.layout.activity_door_user_management and hands its root to bind.
 * bind looks up each of the fourteen child views by ID, casts the root to ConstraintLayout and
 * passes all of them to the private constructor. If any ID is absent, bind throws a
 * NullPointerException naming it, so an instance exists only when every view was found, and
 * getRoot then returns the root for the caller to place on screen.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Every field is final and set once by the private constructor, so a binding never changes which
 * views it points at after bind returns.
 */
public final class ActivityDoorUserManagementBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind casts the incoming root to ConstraintLayout, so
   * a layout with another root class fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAddUser;

  @NonNull
  public final ImageButton btnRefreshUsers;

  @NonNull
  public final ImageButton btnUserManagementBack;

  @NonNull
  public final MaterialButton filterAllUsers;

  @NonNull
  public final MaterialButton filterDisabledUsers;

  @NonNull
  public final MaterialButton filterEnabledUsers;

  @NonNull
  public final EditText inputUserSearch;

  @NonNull
  public final RecyclerView listDoorUsers;

  @NonNull
  public final TextView textAdminSessionState;

  @NonNull
  public final TextView textUserManagementEmpty;

  @NonNull
  public final TextView textUserManagementStatus;

  /**
   * Bound separately from the three filter buttons; this class neither links them nor tracks which
   * one is checked, which is left to callers.
   */
  @NonNull
  public final MaterialButtonToggleGroup userFilterGroup;

  @NonNull
  public final ProgressBar userManagementProgress;

  @NonNull
  public final ConstraintLayout userManagementToolbar;

  /**
   * Private, so instances come only from bind, whose checks ensure no argument is null.
   */
  private ActivityDoorUserManagementBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddUser, @NonNull ImageButton btnRefreshUsers,
      @NonNull ImageButton btnUserManagementBack, @NonNull MaterialButton filterAllUsers,
      @NonNull MaterialButton filterDisabledUsers, @NonNull MaterialButton filterEnabledUsers,
      @NonNull EditText inputUserSearch, @NonNull RecyclerView listDoorUsers,
      @NonNull TextView textAdminSessionState, @NonNull TextView textUserManagementEmpty,
      @NonNull TextView textUserManagementStatus,
      @NonNull MaterialButtonToggleGroup userFilterGroup,
      @NonNull ProgressBar userManagementProgress,
      @NonNull ConstraintLayout userManagementToolbar) {
    this.rootView = rootView;
    this.btnAddUser = btnAddUser;
    this.btnRefreshUsers = btnRefreshUsers;
    this.btnUserManagementBack = btnUserManagementBack;
    this.filterAllUsers = filterAllUsers;
    this.filterDisabledUsers = filterDisabledUsers;
    this.filterEnabledUsers = filterEnabledUsers;
    this.inputUserSearch = inputUserSearch;
    this.listDoorUsers = listDoorUsers;
    this.textAdminSessionState = textAdminSessionState;
    this.textUserManagementEmpty = textUserManagementEmpty;
    this.textUserManagementStatus = textUserManagementStatus;
    this.userFilterGroup = userFilterGroup;
    this.userManagementProgress = userManagementProgress;
    this.userManagementToolbar = userManagementToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDoorUserManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the XML root's layout parameters are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDoorUserManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: with true, LayoutInflater would return the parent instead
    // of the inflated layout, and bind needs the layout's own root.
    View root = inflater.inflate(R.layout.activity_door_user_management, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view tree inflated elsewhere, as long as its root is a ConstraintLayout and
   * it contains every ID below.
   */
  @NonNull
  public static ActivityDoorUserManagementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets any failed lookup jump straight to the error code after it, while
    // id, declared outside, keeps the ID that failed.
    missingId: {
      id = R.id.btnAddUser;
      // findChildViewById searches the descendants of rootView; assigning its generic result
      // inserts a cast, so a view under this ID that is not an ImageButton throws
      // ClassCastException.
      ImageButton btnAddUser = ViewBindings.findChildViewById(rootView, id);
      if (btnAddUser == null) {
        break missingId;
      }

      // Lookups stop at the first miss: e.g. if btnAddUser is found but btnRefreshUsers is not,
      // the break leaves id at R.id.btnRefreshUsers and only that ID is reported, even if later
      // ones are also absent.
      id = R.id.btnRefreshUsers;
      ImageButton btnRefreshUsers = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshUsers == null) {
        break missingId;
      }

      id = R.id.btnUserManagementBack;
      ImageButton btnUserManagementBack = ViewBindings.findChildViewById(rootView, id);
      if (btnUserManagementBack == null) {
        break missingId;
      }

      id = R.id.filterAllUsers;
      MaterialButton filterAllUsers = ViewBindings.findChildViewById(rootView, id);
      if (filterAllUsers == null) {
        break missingId;
      }

      id = R.id.filterDisabledUsers;
      MaterialButton filterDisabledUsers = ViewBindings.findChildViewById(rootView, id);
      if (filterDisabledUsers == null) {
        break missingId;
      }

      id = R.id.filterEnabledUsers;
      MaterialButton filterEnabledUsers = ViewBindings.findChildViewById(rootView, id);
      if (filterEnabledUsers == null) {
        break missingId;
      }

      id = R.id.inputUserSearch;
      EditText inputUserSearch = ViewBindings.findChildViewById(rootView, id);
      if (inputUserSearch == null) {
        break missingId;
      }

      id = R.id.listDoorUsers;
      RecyclerView listDoorUsers = ViewBindings.findChildViewById(rootView, id);
      if (listDoorUsers == null) {
        break missingId;
      }

      id = R.id.textAdminSessionState;
      TextView textAdminSessionState = ViewBindings.findChildViewById(rootView, id);
      if (textAdminSessionState == null) {
        break missingId;
      }

      id = R.id.textUserManagementEmpty;
      TextView textUserManagementEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textUserManagementEmpty == null) {
        break missingId;
      }

      id = R.id.textUserManagementStatus;
      TextView textUserManagementStatus = ViewBindings.findChildViewById(rootView, id);
      if (textUserManagementStatus == null) {
        break missingId;
      }

      id = R.id.userFilterGroup;
      MaterialButtonToggleGroup userFilterGroup = ViewBindings.findChildViewById(rootView, id);
      if (userFilterGroup == null) {
        break missingId;
      }

      id = R.id.userManagementProgress;
      ProgressBar userManagementProgress = ViewBindings.findChildViewById(rootView, id);
      if (userManagementProgress == null) {
        break missingId;
      }

      id = R.id.userManagementToolbar;
      ConstraintLayout userManagementToolbar = ViewBindings.findChildViewById(rootView, id);
      if (userManagementToolbar == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeeded; the root cast is the last check that
      // can still fail.
      return new ActivityDoorUserManagementBinding((ConstraintLayout) rootView, btnAddUser,
          btnRefreshUsers, btnUserManagementBack, filterAllUsers, filterDisabledUsers,
          filterEnabledUsers, inputUserSearch, listDoorUsers, textAdminSessionState,
          textUserManagementEmpty, textUserManagementStatus, userFilterGroup,
          userManagementProgress, userManagementToolbar);
    }
    // Converts the numeric ID to its full package:type/entry name for the message; getResourceName
    // throws Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout missing a required view therefore fails at bind time instead of later through a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
