/*
 * Keeps typed references for the channels toolbar row: a LinearLayout root with a read-group
 * MaterialButton and TextViews for building name, channels title and device name. Both inflate
 * overloads inflate detached, optionally add the root to a parent, and finish in bind. bind finds
 * the four children by id in a fixed order and throws a NullPointerException naming the first one
 * missing.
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

import com.google.android.material.button.MaterialButton;
import com.bralerex.disp.R;

public final class ItemChannelsToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnReadGroup;

  @NonNull
  public final TextView textBuildingName;

  @NonNull
  public final TextView textChannelsTitle;

  @NonNull
  public final TextView textDeviceName;

  private ItemChannelsToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnReadGroup, @NonNull TextView textBuildingName,
      @NonNull TextView textChannelsTitle, @NonNull TextView textDeviceName) {
    this.rootView = rootView;
    this.btnReadGroup = btnReadGroup;
    this.textBuildingName = textBuildingName;
    this.textChannelsTitle = textChannelsTitle;
    this.textDeviceName = textDeviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root's layout params are not taken from a container and the view is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's own root; parent only shapes layout params. A null parent
    // combined with attachToParent set to true fails in addView.
    View root = inflater.inflate(R.layout.item_channels_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelsToolbarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the id being checked at every break. Example: with btnReadGroup and
    // textBuildingName present but textChannelsTitle absent, the exception names textChannelsTitle
    // and textDeviceName is never looked up.
    missingId: {
      id = R.id.btnReadGroup;
      MaterialButton btnReadGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnReadGroup == null) {
        break missingId;
      }

      id = R.id.textBuildingName;
      TextView textBuildingName = ViewBindings.findChildViewById(rootView, id);
      if (textBuildingName == null) {
        break missingId;
      }

      id = R.id.textChannelsTitle;
      TextView textChannelsTitle = ViewBindings.findChildViewById(rootView, id);
      if (textChannelsTitle == null) {
        break missingId;
      }

      id = R.id.textDeviceName;
      TextView textDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceName == null) {
        break missingId;
      }

      return new ItemChannelsToolbarBinding((LinearLayout) rootView, btnReadGroup, textBuildingName,
          textChannelsTitle, textDeviceName);
    }
    // The numeric id becomes a package:type/entry resource name, so the message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
