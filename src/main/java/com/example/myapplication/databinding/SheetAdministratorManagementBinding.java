/*
 * Holds the views of the sheet_administrator_management layout: a LinearLayout root with three
 * MaterialButtons and one ImageButton. inflate builds the layout, then bind finds the four
 * children by id in field-name order. bind returns a binding only if all four exist, and any
 * absent one ends it with a NullPointerException naming that view. Callers use the public fields
 * for the buttons and getRoot for the sheet itself.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;
import com.google.android.material.button.MaterialButton;

public final class SheetAdministratorManagementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnManagementApproachRoutes;

  /**
   * This is an ImageButton, while the other three buttons are MaterialButtons, so its lookup is
   * typed differently.
   */
  @NonNull
  public final ImageButton btnManagementClose;

  @NonNull
  public final MaterialButton btnManagementInsideExit;

  @NonNull
  public final MaterialButton btnManagementMembers;

  private SheetAdministratorManagementBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnManagementApproachRoutes,
      @NonNull ImageButton btnManagementClose, @NonNull MaterialButton btnManagementInsideExit,
      @NonNull MaterialButton btnManagementMembers) {
    this.rootView = rootView;
    this.btnManagementApproachRoutes = btnManagementApproachRoutes;
    this.btnManagementClose = btnManagementClose;
    this.btnManagementInsideExit = btnManagementInsideExit;
    this.btnManagementMembers = btnManagementMembers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAdministratorManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload leaves the root without a parent, so no container layout params are applied
    // and the view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAdministratorManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of inflate. The parent only provides layout params, and addView needs
    // it to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_administrator_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAdministratorManagementBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id changes before each lookup. If btnManagementClose and btnManagementMembers are both
      // missing, the loop stops at btnManagementClose, the second lookup, and only that id is
      // reported.
      id = R.id.btnManagementApproachRoutes;
      MaterialButton btnManagementApproachRoutes = ViewBindings.findChildViewById(rootView, id);
      if (btnManagementApproachRoutes == null) {
        break missingId;
      }

      id = R.id.btnManagementClose;
      ImageButton btnManagementClose = ViewBindings.findChildViewById(rootView, id);
      if (btnManagementClose == null) {
        break missingId;
      }

      id = R.id.btnManagementInsideExit;
      MaterialButton btnManagementInsideExit = ViewBindings.findChildViewById(rootView, id);
      if (btnManagementInsideExit == null) {
        break missingId;
      }

      id = R.id.btnManagementMembers;
      MaterialButton btnManagementMembers = ViewBindings.findChildViewById(rootView, id);
      if (btnManagementMembers == null) {
        break missingId;
      }

      // The cast runs after all four lookups succeed. A root that is not a LinearLayout throws
      // ClassCastException.
      return new SheetAdministratorManagementBinding((LinearLayout) rootView,
          btnManagementApproachRoutes, btnManagementClose, btnManagementInsideExit,
          btnManagementMembers);
    }
    // The numeric id is turned into its resource name so the message shows which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
