/*
 * Keeps a typed reference to the toolbar logo ImageView inside a FrameLayout root. inflate
 * inflates detached, attaches on request and passes the root to bind. bind throws a
 * NullPointerException naming the logo id if the logo is not found.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralerex.disp.R;

public final class ViewToolbarLogoMarkBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView toolbarLogoMark;

  private ViewToolbarLogoMarkBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView toolbarLogoMark) {
    this.rootView = rootView;
    this.toolbarLogoMark = toolbarLogoMark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToolbarLogoMarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToolbarLogoMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the layout's own root and uses parent only for layout params; when
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.view_toolbar_logo_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToolbarLogoMarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The only lookup, so a break always leaves id equal to R.id.toolbarLogoMark.
    missingId: {
      id = R.id.toolbarLogoMark;
      ImageView toolbarLogoMark = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLogoMark == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ViewToolbarLogoMarkBinding((FrameLayout) rootView, toolbarLogoMark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
