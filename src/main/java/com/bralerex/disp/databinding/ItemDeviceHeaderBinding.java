/*
 * Keeps typed references for the device header item: a LinearLayout root with TextViews for
 * building name and device name. Both inflate overloads end in bind after inflating detached and
 * optionally attaching. bind resolves the two views by id and throws a NullPointerException naming
 * the first one missing.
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

public final class ItemDeviceHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textBuildingName;

  @NonNull
  public final TextView textDeviceName;

  private ItemDeviceHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textBuildingName, @NonNull TextView textDeviceName) {
    this.rootView = rootView;
    this.textBuildingName = textBuildingName;
    this.textDeviceName = textDeviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the layout's own root with params from parent; attaching is done by hand and
    // throws in addView when parent is null but attachToParent is true.
    View root = inflater.inflate(R.layout.item_device_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so the break leaves the failed id. If textBuildingName is found
    // and textDeviceName is not, the message names textDeviceName.
    missingId: {
      id = R.id.textBuildingName;
      TextView textBuildingName = ViewBindings.findChildViewById(rootView, id);
      if (textBuildingName == null) {
        break missingId;
      }

      id = R.id.textDeviceName;
      TextView textDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemDeviceHeaderBinding((LinearLayout) rootView, textBuildingName, textDeviceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
