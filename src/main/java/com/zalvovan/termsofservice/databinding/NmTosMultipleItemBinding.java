/*
 * Binds the nm_tos_multiple_item layout, a RelativeLayout root holding a CheckBox and a detail
 * ImageButton, to typed fields. inflate builds the tree, and bind looks up the two children by ID;
 * if either is missing, it throws an exception that names the first absent ID.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;

public final class NmTosMultipleItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox nmTosItemCheckbox;

  @NonNull
  public final ImageButton nmTosItemDetailButton;

  private NmTosMultipleItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox nmTosItemCheckbox, @NonNull ImageButton nmTosItemDetailButton) {
    this.rootView = rootView;
    this.nmTosItemCheckbox = nmTosItemCheckbox;
    this.nmTosItemDetailButton = nmTosItemDetailButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosMultipleItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to size the root against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosMultipleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is handled below, not by the inflater; parent still shapes the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.nm_tos_multiple_item, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosMultipleItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The checkbox is looked up first, then the button; a failed lookup breaks out here with id
    // still naming that view.
    missingId: {
      id = R.id.nm_tos_item_checkbox;
      CheckBox nmTosItemCheckbox = rootView.findViewById(id);
      if (nmTosItemCheckbox == null) {
        break missingId;
      }

      id = R.id.nm_tos_item_detail_button;
      ImageButton nmTosItemDetailButton = rootView.findViewById(id);
      if (nmTosItemDetailButton == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so any other root type throws ClassCastException.
      return new NmTosMultipleItemBinding((RelativeLayout) rootView, nmTosItemCheckbox,
          nmTosItemDetailButton);
    }
    // If the detail button is absent, id is R.id.nm_tos_item_detail_button, and the exception
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
