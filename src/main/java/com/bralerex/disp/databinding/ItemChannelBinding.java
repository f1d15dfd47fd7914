/*
 * Keeps typed references for one channel item: a FrameLayout root holding a content LinearLayout
 * and TextViews for the channel's name, value and info. inflate always inflates detached, adds the
 * root to the parent only when asked, then passes the root to bind. bind resolves the four
 * children by id in order and throws a NullPointerException naming the first one not found.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralerex.disp.R;

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout channelContent;

  @NonNull
  public final TextView textChannelInfo;

  @NonNull
  public final TextView textChannelName;

  @NonNull
  public final TextView textChannelValue;

  private ItemChannelBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout channelContent,
      @NonNull TextView textChannelInfo, @NonNull TextView textChannelName,
      @NonNull TextView textChannelValue) {
    this.rootView = rootView;
    this.channelContent = channelContent;
    this.textChannelInfo = textChannelInfo;
    this.textChannelName = textChannelName;
    this.textChannelValue = textChannelValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout params are not applied from a container and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the item's own root, with parent only supplying layout params;
    // attachToParent set to true with a null parent throws in addView.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup so a break leaves the failed id in it. The checks run
    // channelContent, textChannelInfo, textChannelName, textChannelValue, so if both the first and
    // the last are missing, only channelContent is reported.
    missingId: {
      id = R.id.channelContent;
      LinearLayout channelContent = ViewBindings.findChildViewById(rootView, id);
      if (channelContent == null) {
        break missingId;
      }

      id = R.id.textChannelInfo;
      TextView textChannelInfo = ViewBindings.findChildViewById(rootView, id);
      if (textChannelInfo == null) {
        break missingId;
      }

      id = R.id.textChannelName;
      TextView textChannelName = ViewBindings.findChildViewById(rootView, id);
      if (textChannelName == null) {
        break missingId;
      }

      id = R.id.textChannelValue;
      TextView textChannelValue = ViewBindings.findChildViewById(rootView, id);
      if (textChannelValue == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ItemChannelBinding((FrameLayout) rootView, channelContent, textChannelInfo,
          textChannelName, textChannelValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
