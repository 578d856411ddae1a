/*
 * Binds the item_door_user_device layout: a ConstraintLayout root with the Button btnRevokeDevice
 * and two TextViews, textDeviceLabel and textDeviceMetadata. inflate produces the root and bind
 * resolves the three children by id. bind builds the binding only when all three are found and
 * otherwise throws, citing the missing id's resource name.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class ItemDoorUserDeviceBinding implements ViewBinding {
  /**
   * The inflated root, exposed through getRoot. The three children are public fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRevokeDevice;

  @NonNull
  public final TextView textDeviceLabel;

  @NonNull
  public final TextView textDeviceMetadata;

  private ItemDoorUserDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnRevokeDevice, @NonNull TextView textDeviceLabel,
      @NonNull TextView textDeviceMetadata) {
    this.rootView = rootView;
    this.btnRevokeDevice = btnRevokeDevice;
    this.textDeviceLabel = textDeviceLabel;
    this.textDeviceMetadata = textDeviceMetadata;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDoorUserDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDoorUserDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. A parent passed here only shapes layout params, and a true
    // attachToParent requires it to be non-null.
    View root = inflater.inflate(R.layout.item_door_user_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDoorUserDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups go btnRevokeDevice, textDeviceLabel, textDeviceMetadata. If only
      // textDeviceMetadata is absent, two lookups succeed and the third breaks with its id.
      id = R.id.btnRevokeDevice;
      Button btnRevokeDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnRevokeDevice == null) {
        break missingId;
      }

      id = R.id.textDeviceLabel;
      TextView textDeviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceLabel == null) {
        break missingId;
      }

      id = R.id.textDeviceMetadata;
      TextView textDeviceMetadata = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceMetadata == null) {
        break missingId;
      }

      // The root is cast only once all three children exist. A root that is not a ConstraintLayout
      // throws ClassCastException.
      return new ItemDoorUserDeviceBinding((ConstraintLayout) rootView, btnRevokeDevice,
          textDeviceLabel, textDeviceMetadata);
    }
    // Converts the failing numeric id into its resource name, so the exception identifies the view
    // by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
