/*
 * Binds the nm_tos_age layout to typed fields. inflate builds the view tree from the layout, then
 * bind finds each of the six required children by ID and passes them, with the root, to the
 * private constructor. If any child is missing, bind throws instead of returning a partial
 * binding. getRoot returns the top LinearLayout.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;

public final class NmTosAgeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button nmTosAgeButton;

  @NonNull
  public final View nmTosAgeLine;

  @NonNull
  public final LinearLayout nmTosAgeLinearLayout;

  @NonNull
  public final ProgressBar nmTosAgeProgress;

  @NonNull
  public final TextView nmTosAgeText;

  @NonNull
  public final TextView nmTosAgeTextSmall;

  private NmTosAgeBinding(@NonNull LinearLayout rootView, @NonNull Button nmTosAgeButton,
      @NonNull View nmTosAgeLine, @NonNull LinearLayout nmTosAgeLinearLayout,
      @NonNull ProgressBar nmTosAgeProgress, @NonNull TextView nmTosAgeText,
      @NonNull TextView nmTosAgeTextSmall) {
    this.rootView = rootView;
    this.nmTosAgeButton = nmTosAgeButton;
    this.nmTosAgeLine = nmTosAgeLine;
    this.nmTosAgeLinearLayout = nmTosAgeLinearLayout;
    this.nmTosAgeProgress = nmTosAgeProgress;
    this.nmTosAgeText = nmTosAgeText;
    this.nmTosAgeTextSmall = nmTosAgeTextSmall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosAgeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosAgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the view is added by hand below; passing parent
    // still lets it build layout parameters for the root.
    View root = inflater.inflate(R.layout.nm_tos_age, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosAgeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A labelled block: the first failed lookup breaks out while id still holds the missing view's
    // ID, and that ID is used for the error message after the block.
    missingId: {
      id = R.id.nm_tos_age_button;
      Button nmTosAgeButton = rootView.findViewById(id);
      if (nmTosAgeButton == null) {
        break missingId;
      }

      id = R.id.nm_tos_age_line;
      View nmTosAgeLine = rootView.findViewById(id);
      if (nmTosAgeLine == null) {
        break missingId;
      }

      id = R.id.nm_tos_age_linearLayout;
      LinearLayout nmTosAgeLinearLayout = rootView.findViewById(id);
      if (nmTosAgeLinearLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_age_progress;
      ProgressBar nmTosAgeProgress = rootView.findViewById(id);
      if (nmTosAgeProgress == null) {
        break missingId;
      }

      id = R.id.nm_tos_age_text;
      TextView nmTosAgeText = rootView.findViewById(id);
      if (nmTosAgeText == null) {
        break missingId;
      }

      id = R.id.nm_tos_age_text_small;
      TextView nmTosAgeTextSmall = rootView.findViewById(id);
      if (nmTosAgeTextSmall == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; any other view type throws
      // ClassCastException.
      return new NmTosAgeBinding((LinearLayout) rootView, nmTosAgeButton, nmTosAgeLine,
          nmTosAgeLinearLayout, nmTosAgeProgress, nmTosAgeText, nmTosAgeTextSmall);
    }
    // For example, if the progress lookup fails, id is still R.id.nm_tos_age_progress, and the
    // exception message names that resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
