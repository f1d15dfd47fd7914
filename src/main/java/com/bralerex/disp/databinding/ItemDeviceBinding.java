/*
 * Keeps typed references for a device list item: a LinearLayout root holding a status LED view and
 * a device name TextView. inflate inflates detached, attaches on request, then calls bind. bind
 * resolves both children by id and throws a NullPointerException naming the first one absent.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View statusLed;

  @NonNull
  public final TextView textDeviceName;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull View statusLed,
      @NonNull TextView textDeviceName) {
    this.rootView = rootView;
    this.statusLed = statusLed;
    this.textDeviceName = textDeviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the item's root instead of parent; attaching happens
    // afterwards, and fails in addView if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // statusLed is checked first, so a layout missing both views reports statusLed only.
    missingId: {
      id = R.id.statusLed;
      View statusLed = ViewBindings.findChildViewById(rootView, id);
      if (statusLed == null) {
        break missingId;
      }

      id = R.id.textDeviceName;
      TextView textDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemDeviceBinding((LinearLayout) rootView, statusLed, textDeviceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
