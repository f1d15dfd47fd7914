/*
 * Wraps the building header item, whose layout root is itself a TextView, so bind does no id
 * lookup and textBuilding is the same view as the root.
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

public final class ItemBuildingHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textBuilding;

  private ItemBuildingHeaderBinding(@NonNull TextView rootView, @NonNull TextView textBuilding) {
    this.rootView = rootView;
    this.textBuilding = textBuilding;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBuildingHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBuildingHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_building_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBuildingHeaderBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so without this check a null argument would give a binding whose
    // views are null; here it fails at once with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a TextView.
    TextView textBuilding = (TextView) rootView;

    return new ItemBuildingHeaderBinding((TextView) rootView, textBuilding);
  }
}
