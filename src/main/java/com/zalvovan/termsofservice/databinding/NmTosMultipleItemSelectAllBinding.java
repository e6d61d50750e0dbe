/*
 * Gives typed access to a layout whose root is a RelativeLayout holding a single CheckBox. Both
 * inflate overloads inflate the layout and hand its root to bind, which finds the checkbox by id
 * and either builds the holder or throws an exception naming the missing id.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.zalvovan.termsofservice.R;

public final class NmTosMultipleItemSelectAllBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox nmTosSelectAllCheckbox;

  @NonNull
  public static NmTosMultipleItemSelectAllBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false means the view gets no layout params from a parent and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public static NmTosMultipleItemSelectAllBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with attach set to false, and attaching is done by hand below.
    // A true attachToParent with a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.nm_tos_multiple_item_select_all, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public RelativeLayout getRootView() {
    return this.rootView;
  }

  private NmTosMultipleItemSelectAllBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox nmTosSelectAllCheckbox) {
    this.rootView = rootView;
    this.nmTosSelectAllCheckbox = nmTosSelectAllCheckbox;
  }

  @NonNull
  public static NmTosMultipleItemSelectAllBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing view is reported by name below.
    int id;
    // A failed lookup breaks out of this labeled block to the throw below. Success returns from
    // inside it, so the code after the block runs only on failure.
    missingId: {
      id = R.id.nm_tos_select_all_checkbox;
      CheckBox nmTosSelectAllCheckbox = (CheckBox) rootView.findViewById(id);
      if (nmTosSelectAllCheckbox == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout. Any other root type throws
      // ClassCastException here.
      return new NmTosMultipleItemSelectAllBinding((RelativeLayout) rootView, nmTosSelectAllCheckbox
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
