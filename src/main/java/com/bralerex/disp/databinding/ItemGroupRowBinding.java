/*
 * Keeps typed references for a group row item: a LinearLayout root with TextViews for the group
 * name and its meta text. inflate inflates detached, attaches only when asked and then calls bind.
 * bind finds both views by id and throws a NullPointerException naming the first one absent.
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

public final class ItemGroupRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textGroupMeta;

  @NonNull
  public final TextView textGroupName;

  private ItemGroupRowBinding(@NonNull LinearLayout rootView, @NonNull TextView textGroupMeta,
      @NonNull TextView textGroupName) {
    this.rootView = rootView;
    this.textGroupMeta = textGroupMeta;
    this.textGroupName = textGroupName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the row's own root, with parent used only for layout params;
    // attachToParent set to true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.item_group_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // textGroupMeta is checked before textGroupName, so a row missing both reports textGroupMeta;
    // id always holds the id of the lookup that failed.
    missingId: {
      id = R.id.textGroupMeta;
      TextView textGroupMeta = ViewBindings.findChildViewById(rootView, id);
      if (textGroupMeta == null) {
        break missingId;
      }

      id = R.id.textGroupName;
      TextView textGroupName = ViewBindings.findChildViewById(rootView, id);
      if (textGroupName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemGroupRowBinding((LinearLayout) rootView, textGroupMeta, textGroupName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
