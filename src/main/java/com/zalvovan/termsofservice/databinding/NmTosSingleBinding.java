/*
 * Holds typed references to every view of a dialog layout with a FrameLayout root. The layout has
 * agree and cancel button rows with an image and text each, an outer button row, an error view, a
 * progress bar, a card, a safe-area row and a title. Both inflate overloads inflate the layout and
 * pass the root to bind. Bind looks up each child in a fixed order and stops at the first missing
 * one, throwing with that view's resource name. All fields are final and set once in the private
 * constructor, so instances come only from bind or inflate.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.zalvovan.termsofservice.R;

public final class NmTosSingleBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout nmTosAgreeButtonLayout;

  @NonNull
  public final ImageView nmTosAgreeImageview;

  @NonNull
  public final TextView nmTosAgreeTextview;

  @NonNull
  public final LinearLayout nmTosButtonLayout;

  @NonNull
  public final LinearLayout nmTosCancelButtonLayout;

  @NonNull
  public final ImageView nmTosCancelImageview;

  @NonNull
  public final TextView nmTosCancelTextview;

  @NonNull
  public final View nmTosErrorLayout;

  @NonNull
  public final FrameLayout nmTosMainFrame;

  @NonNull
  public final ProgressBar nmTosProgressbar;

  @NonNull
  public final CardView nmTosRoundLayout;

  @NonNull
  public final LinearLayout nmTosSafeArea;

  @NonNull
  public final TextView nmTosTitle;

  @NonNull
  public static NmTosSingleBinding inflate(@NonNull LayoutInflater inflater) {
    // The null parent and false flag produce a detached view with no layout params taken from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public static NmTosSingleBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches by itself. When attachToParent is true the root is added afterwards
    // with addView, which throws if parent is null.
    View root = inflater.inflate(R.layout.nm_tos_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Whichever way the root was inflated, the holder is built by bind, so a layout missing a
    // required id fails here rather than later.
    return bind(root);
  }

  @NonNull
  public FrameLayout getRootView() {
    return this.rootView;
  }

  private NmTosSingleBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout nmTosAgreeButtonLayout, @NonNull ImageView nmTosAgreeImageview,
      @NonNull TextView nmTosAgreeTextview, @NonNull LinearLayout nmTosButtonLayout,
      @NonNull LinearLayout nmTosCancelButtonLayout, @NonNull ImageView nmTosCancelImageview,
      @NonNull TextView nmTosCancelTextview, @NonNull View nmTosErrorLayout,
      @NonNull FrameLayout nmTosMainFrame, @NonNull ProgressBar nmTosProgressbar,
      @NonNull CardView nmTosRoundLayout, @NonNull LinearLayout nmTosSafeArea,
      @NonNull TextView nmTosTitle) {
    this.rootView = rootView;
    this.nmTosAgreeButtonLayout = nmTosAgreeButtonLayout;
    this.nmTosAgreeImageview = nmTosAgreeImageview;
    this.nmTosAgreeTextview = nmTosAgreeTextview;
    this.nmTosButtonLayout = nmTosButtonLayout;
    this.nmTosCancelButtonLayout = nmTosCancelButtonLayout;
    this.nmTosCancelImageview = nmTosCancelImageview;
    this.nmTosCancelTextview = nmTosCancelTextview;
    this.nmTosErrorLayout = nmTosErrorLayout;
    this.nmTosMainFrame = nmTosMainFrame;
    this.nmTosProgressbar = nmTosProgressbar;
    this.nmTosRoundLayout = nmTosRoundLayout;
    this.nmTosSafeArea = nmTosSafeArea;
    this.nmTosTitle = nmTosTitle;
  }

  @NonNull
  public static NmTosSingleBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing view is reported by name below.
    int id;
    // Each lookup below sets id before calling findViewById. A break therefore always leaves id
    // holding the view that was not found, and the message names that view rather than an earlier
    // one.
    missingId: {
      id = R.id.nm_tos_agree_button_layout;
      LinearLayout nmTosAgreeButtonLayout = (LinearLayout) rootView.findViewById(id);
      if (nmTosAgreeButtonLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_agree_imageview;
      ImageView nmTosAgreeImageview = (ImageView) rootView.findViewById(id);
      if (nmTosAgreeImageview == null) {
        break missingId;
      }

      id = R.id.nm_tos_agree_textview;
      TextView nmTosAgreeTextview = (TextView) rootView.findViewById(id);
      if (nmTosAgreeTextview == null) {
        break missingId;
      }

      id = R.id.nm_tos_button_layout;
      LinearLayout nmTosButtonLayout = (LinearLayout) rootView.findViewById(id);
      if (nmTosButtonLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cancel_button_layout;
      LinearLayout nmTosCancelButtonLayout = (LinearLayout) rootView.findViewById(id);
      if (nmTosCancelButtonLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cancel_imageview;
      ImageView nmTosCancelImageview = (ImageView) rootView.findViewById(id);
      if (nmTosCancelImageview == null) {
        break missingId;
      }

      id = R.id.nm_tos_cancel_textview;
      TextView nmTosCancelTextview = (TextView) rootView.findViewById(id);
      if (nmTosCancelTextview == null) {
        break missingId;
      }

      id = R.id.nm_tos_error_layout;
      // The error view is kept as a plain View with no cast, so any view type under this id is
      // accepted.
      View nmTosErrorLayout = rootView.findViewById(id);
      if (nmTosErrorLayout == null) {
        break missingId;
      }

      // The main frame is not looked up. It is the root itself, so it cannot be missing, and it is
      // the same object stored in rootView.
      FrameLayout nmTosMainFrame = (FrameLayout) rootView;

      id = R.id.nm_tos_progressbar;
      ProgressBar nmTosProgressbar = (ProgressBar) rootView.findViewById(id);
      if (nmTosProgressbar == null) {
        break missingId;
      }

      id = R.id.nm_tos_round_layout;
      CardView nmTosRoundLayout = (CardView) rootView.findViewById(id);
      if (nmTosRoundLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_safe_area;
      LinearLayout nmTosSafeArea = (LinearLayout) rootView.findViewById(id);
      if (nmTosSafeArea == null) {
        break missingId;
      }

      id = R.id.nm_tos_title;
      TextView nmTosTitle = (TextView) rootView.findViewById(id);
      if (nmTosTitle == null) {
        break missingId;
      }

      // The root is cast to FrameLayout a second time here. A layout whose root is another type
      // throws ClassCastException at the earlier main-frame cast, before any of the later lookups
      // run.
      return new NmTosSingleBinding((FrameLayout) rootView, nmTosAgreeButtonLayout,
          nmTosAgreeImageview, nmTosAgreeTextview, nmTosButtonLayout, nmTosCancelButtonLayout,
          nmTosCancelImageview, nmTosCancelTextview, nmTosErrorLayout, nmTosMainFrame,
          nmTosProgressbar, nmTosRoundLayout, nmTosSafeArea, nmTosTitle);
    }
    // Control reaches this line only after a break. getResourceName converts the numeric id into
    // its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
