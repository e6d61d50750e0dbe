/*
 * Binds the nm_tos_multiple layout to typed fields: an agree Button, a RelativeLayout background,
 * a RecyclerView list and a title TextView under a FrameLayout root. inflate builds the tree, and
 * bind looks up the four children by ID in a fixed order. It fails fast with an exception naming
 * the first ID it cannot find.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;

public final class NmTosMultipleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button nmTosAgreeButton;

  @NonNull
  public final RelativeLayout nmTosBackground;

  @NonNull
  public final RecyclerView nmTosList;

  @NonNull
  public final TextView nmTosTitleText;

  private NmTosMultipleBinding(@NonNull FrameLayout rootView, @NonNull Button nmTosAgreeButton,
      @NonNull RelativeLayout nmTosBackground, @NonNull RecyclerView nmTosList,
      @NonNull TextView nmTosTitleText) {
    this.rootView = rootView;
    this.nmTosAgreeButton = nmTosAgreeButton;
    this.nmTosBackground = nmTosBackground;
    this.nmTosList = nmTosList;
    this.nmTosTitleText = nmTosTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosMultipleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to size the root against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosMultipleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so adding to parent happens below only when requested.
    View root = inflater.inflate(R.layout.nm_tos_multiple, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosMultipleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The first failed lookup breaks out of this block with id left on that view's ID, which feeds
    // the error message below.
    missingId: {
      id = R.id.nm_tos_agree_button;
      Button nmTosAgreeButton = rootView.findViewById(id);
      if (nmTosAgreeButton == null) {
        break missingId;
      }

      id = R.id.nm_tos_background;
      RelativeLayout nmTosBackground = rootView.findViewById(id);
      if (nmTosBackground == null) {
        break missingId;
      }

      id = R.id.nm_tos_list;
      RecyclerView nmTosList = rootView.findViewById(id);
      if (nmTosList == null) {
        break missingId;
      }

      id = R.id.nm_tos_title_text;
      TextView nmTosTitleText = rootView.findViewById(id);
      if (nmTosTitleText == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new NmTosMultipleBinding((FrameLayout) rootView, nmTosAgreeButton, nmTosBackground,
          nmTosList, nmTosTitleText);
    }
    // For example, a layout without the list view stops at R.id.nm_tos_list, and the message names
    // that resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
