/*
 * Binds the nm_tos_cpp_email layout to typed fields. inflate builds the view tree, then bind finds
 * the seven required children by ID, among them a CardView, a title TextView and a Button, and
 * passes them with the root LinearLayout to the private constructor. Lookups run in a fixed order,
 * and the first missing child stops the process with an exception, so no binding is ever built
 * with absent views. The field nmTosAgeLinearLayout uses the same ID name as a view in the
 * nm_tos_age layout, but each binding looks it up only within its own root.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;

public final class NmTosCppEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nmTosAgeLinearLayout;

  @NonNull
  public final View nmTosCppEmailBottom;

  @NonNull
  public final LinearLayout nmTosCppEmailTop;

  @NonNull
  public final View nmTosCppErrorLayout;

  @NonNull
  public final CardView nmTosCppMain;

  @NonNull
  public final TextView nmTosCppTitle;

  @NonNull
  public final Button nmTosFloatingBack;

  private NmTosCppEmailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nmTosAgeLinearLayout, @NonNull View nmTosCppEmailBottom,
      @NonNull LinearLayout nmTosCppEmailTop, @NonNull View nmTosCppErrorLayout,
      @NonNull CardView nmTosCppMain, @NonNull TextView nmTosCppTitle,
      @NonNull Button nmTosFloatingBack) {
    this.rootView = rootView;
    this.nmTosAgeLinearLayout = nmTosAgeLinearLayout;
    this.nmTosCppEmailBottom = nmTosCppEmailBottom;
    this.nmTosCppEmailTop = nmTosCppEmailTop;
    this.nmTosCppErrorLayout = nmTosCppErrorLayout;
    this.nmTosCppMain = nmTosCppMain;
    this.nmTosCppTitle = nmTosCppTitle;
    this.nmTosFloatingBack = nmTosFloatingBack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosCppEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosCppEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always done by hand below rather than by the inflater; parent is passed only
    // so the root gets matching layout parameters.
    View root = inflater.inflate(R.layout.nm_tos_cpp_email, parent, false);
    // When attaching, a null parent would make addView fail, so callers that attach must supply
    // one.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosCppEmailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed findViewById breaks out of this block with id set to the ID it was looking for,
    // which is then turned into a readable resource name.
    missingId: {
      id = R.id.nm_tos_age_linearLayout;
      LinearLayout nmTosAgeLinearLayout = rootView.findViewById(id);
      if (nmTosAgeLinearLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_email_bottom;
      View nmTosCppEmailBottom = rootView.findViewById(id);
      if (nmTosCppEmailBottom == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_email_top;
      LinearLayout nmTosCppEmailTop = rootView.findViewById(id);
      if (nmTosCppEmailTop == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_error_layout;
      View nmTosCppErrorLayout = rootView.findViewById(id);
      if (nmTosCppErrorLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_main;
      CardView nmTosCppMain = rootView.findViewById(id);
      if (nmTosCppMain == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_title;
      TextView nmTosCppTitle = rootView.findViewById(id);
      if (nmTosCppTitle == null) {
        break missingId;
      }

      id = R.id.nm_tos_floating_back;
      Button nmTosFloatingBack = rootView.findViewById(id);
      if (nmTosFloatingBack == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind only accepts a view of that type; any other type
      // throws ClassCastException.
      return new NmTosCppEmailBinding((LinearLayout) rootView, nmTosAgeLinearLayout,
          nmTosCppEmailBottom, nmTosCppEmailTop, nmTosCppErrorLayout, nmTosCppMain, nmTosCppTitle,
          nmTosFloatingBack);
    }
    // If, say, the title lookup fails, id is R.id.nm_tos_cpp_title, and the NullPointerException
    // message reports that entry's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
