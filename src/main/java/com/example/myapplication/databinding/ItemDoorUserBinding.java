/*
 * Gives typed access to the item_door_user layout: a ConstraintLayout root holding five TextViews
 * and one ImageView. inflate builds the view tree and passes its root to bind. bind finds each
 * child by id in field-name order and throws, naming the first one absent. userItemRoot is not
 * searched for. It is the root view itself, so that field and getRoot return the same object.
 */
package com.example.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.myapplication.R;

public final class ItemDoorUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textUserAdministrator;

  @NonNull
  public final TextView textUserAvatar;

  @NonNull
  public final ImageView textUserChevron;

  @NonNull
  public final TextView textUserName;

  @NonNull
  public final TextView textUserProfile;

  @NonNull
  public final TextView textUserStatus;

  /**
   * The same object as rootView, held as a public field so the root can be reached like the
   * children.
   */
  @NonNull
  public final ConstraintLayout userItemRoot;

  private ItemDoorUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textUserAdministrator, @NonNull TextView textUserAvatar,
      @NonNull ImageView textUserChevron, @NonNull TextView textUserName,
      @NonNull TextView textUserProfile, @NonNull TextView textUserStatus,
      @NonNull ConstraintLayout userItemRoot) {
    this.rootView = rootView;
    this.textUserAdministrator = textUserAdministrator;
    this.textUserAvatar = textUserAvatar;
    this.textUserChevron = textUserChevron;
    this.textUserName = textUserName;
    this.textUserProfile = textUserProfile;
    this.textUserStatus = textUserStatus;
    this.userItemRoot = userItemRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDoorUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDoorUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The addView call attaches the view, so
    // attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.item_door_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDoorUserBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that a break reports the right view. Example: if
      // textUserAdministrator and textUserAvatar exist but textUserChevron does not, the third
      // lookup breaks and the message names textUserChevron.
      id = R.id.textUserAdministrator;
      TextView textUserAdministrator = ViewBindings.findChildViewById(rootView, id);
      if (textUserAdministrator == null) {
        break missingId;
      }

      id = R.id.textUserAvatar;
      TextView textUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (textUserAvatar == null) {
        break missingId;
      }

      id = R.id.textUserChevron;
      // This is looked up as an ImageView, unlike the TextView lookups around it. A view of
      // another type under this id makes the assignment throw ClassCastException.
      ImageView textUserChevron = ViewBindings.findChildViewById(rootView, id);
      if (textUserChevron == null) {
        break missingId;
      }

      id = R.id.textUserName;
      TextView textUserName = ViewBindings.findChildViewById(rootView, id);
      if (textUserName == null) {
        break missingId;
      }

      id = R.id.textUserProfile;
      TextView textUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (textUserProfile == null) {
        break missingId;
      }

      id = R.id.textUserStatus;
      TextView textUserStatus = ViewBindings.findChildViewById(rootView, id);
      if (textUserStatus == null) {
        break missingId;
      }

      // The root is taken directly instead of being searched for, because findChildViewById
      // searches beneath rootView. A root that is not a ConstraintLayout throws ClassCastException
      // here.
      ConstraintLayout userItemRoot = (ConstraintLayout) rootView;

      return new ItemDoorUserBinding((ConstraintLayout) rootView, textUserAdministrator,
          textUserAvatar, textUserChevron, textUserName, textUserProfile, textUserStatus,
          userItemRoot);
    }
    // Builds the readable resource name of the id left by the break, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
