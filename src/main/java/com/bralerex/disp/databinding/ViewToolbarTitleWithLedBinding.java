/*
 * Keeps typed references for a toolbar title with a status LED: a LinearLayout root holding a
 * title TextView and a plain View for the LED. inflate inflates detached, attaches only on request
 * and then calls bind. bind finds both children by id and throws a NullPointerException naming the
 * first one missing.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralerex.disp.R;

public final class ViewToolbarTitleWithLedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textToolbarTitle;

  /**
   * Held as a plain View; anything beyond View methods needs a cast by the caller.
   */
  @NonNull
  public final View toolbarStatusLed;

  private ViewToolbarTitleWithLedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textToolbarTitle, @NonNull View toolbarStatusLed) {
    this.rootView = rootView;
    this.textToolbarTitle = textToolbarTitle;
    this.toolbarStatusLed = toolbarStatusLed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToolbarTitleWithLedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToolbarTitleWithLedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the layout's own root comes back and parent only shapes its layout params; a
    // null parent with attachToParent set to true throws in addView.
    View root = inflater.inflate(R.layout.view_toolbar_title_with_led, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToolbarTitleWithLedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup. textToolbarTitle is checked first, so if both views are
    // absent, only textToolbarTitle is named.
    missingId: {
      id = R.id.textToolbarTitle;
      TextView textToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (textToolbarTitle == null) {
        break missingId;
      }

      id = R.id.toolbarStatusLed;
      View toolbarStatusLed = ViewBindings.findChildViewById(rootView, id);
      if (toolbarStatusLed == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ViewToolbarTitleWithLedBinding((LinearLayout) rootView, textToolbarTitle,
          toolbarStatusLed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
