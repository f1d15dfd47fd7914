/*
 * Wraps the device title item, whose layout root is a single TextView, so bind does no id lookup
 * and textDeviceTitle is the root itself.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bralerex.disp.R;

public final class ItemDeviceTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textDeviceTitle;

  private ItemDeviceTitleBinding(@NonNull TextView rootView,
      @NonNull TextView textDeviceTitle) {
    this.rootView = rootView;
    this.textDeviceTitle = textDeviceTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceTitleBinding bind(@NonNull View rootView) {
    // A null cast would pass unnoticed and leave both views null, so a null argument fails here
    // with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view given is not a TextView.
    TextView textDeviceTitle = (TextView) rootView;

    return new ItemDeviceTitleBinding((TextView) rootView, textDeviceTitle);
  }
}
