/*
 * Keeps typed references for the device diagrams item: a FrameLayout root holding a ProgressBar
 * and a WebView. inflate always inflates detached and adds the root to the parent only on request,
 * then passes it to bind. bind finds both children by id and throws a NullPointerException naming
 * the first one missing.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralerex.disp.R;

public final class ItemDeviceDiagramsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar diagramsProgress;

  @NonNull
  public final WebView diagramsWebView;

  private ItemDeviceDiagramsBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar diagramsProgress, @NonNull WebView diagramsWebView) {
    this.rootView = rootView;
    this.diagramsProgress = diagramsProgress;
    this.diagramsWebView = diagramsWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceDiagramsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceDiagramsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the returned view is the layout's own root and parent only supplies layout
    // params; attachToParent set to true with a null parent throws in addView.
    View root = inflater.inflate(R.layout.item_device_diagrams, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceDiagramsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress. diagramsProgress is checked before diagramsWebView, so
    // when both are missing only diagramsProgress appears in the message.
    missingId: {
      id = R.id.diagramsProgress;
      ProgressBar diagramsProgress = ViewBindings.findChildViewById(rootView, id);
      if (diagramsProgress == null) {
        break missingId;
      }

      id = R.id.diagramsWebView;
      WebView diagramsWebView = ViewBindings.findChildViewById(rootView, id);
      if (diagramsWebView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ItemDeviceDiagramsBinding((FrameLayout) rootView, diagramsProgress,
          diagramsWebView);
    }
    // getResourceName converts the id to its package:type/entry name and throws
    // Resources.NotFoundException if the id is not in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
