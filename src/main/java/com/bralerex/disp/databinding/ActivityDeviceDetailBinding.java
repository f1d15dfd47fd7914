/*
 * Binds the views of the device-detail layout to typed, final fields so callers reach them without
 * repeated id lookups. Callers either inflate the layout through one of the two inflate overloads,
 * which both end in bind, or call bind on a view hierarchy they already hold. bind finds each
 * required child by id and wraps the header view in its own nested binding. It builds the object
 * only when every lookup succeeds, and otherwise throws an exception naming the first id it could
 * not find. Each field is set once in the private constructor, so a binding always reflects the
 * hierarchy it was built from.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.bralerex.disp.R;

public final class ActivityDeviceDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; typed as CoordinatorLayout because bind casts
   * the layout root to that class.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Holds a nested binding rather than a plain view, built by ItemDeviceHeaderBinding.bind from
   * the child with id deviceHeader, so the header's views are reached through that binding.
   */
  @NonNull
  public final ItemDeviceHeaderBinding deviceHeader;

  @NonNull
  public final FrameLayout diagramsFrame;

  @NonNull
  public final ProgressBar diagramsProgress;

  @NonNull
  public final WebView diagramsWebView;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final NestedScrollView scrollHost;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityDeviceDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ItemDeviceHeaderBinding deviceHeader,
      @NonNull FrameLayout diagramsFrame, @NonNull ProgressBar diagramsProgress,
      @NonNull WebView diagramsWebView, @NonNull RecyclerView recycler,
      @NonNull NestedScrollView scrollHost, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.deviceHeader = deviceHeader;
    this.diagramsFrame = diagramsFrame;
    this.diagramsProgress = diagramsProgress;
    this.diagramsWebView = diagramsWebView;
    this.recycler = recycler;
    this.scrollHost = scrollHost;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand below; a given parent still supplies the root's
    // layout parameters. Passing true for attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_device_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its id before searching, so breaking out of this labelled block leaves id
    // holding the first view not found. Checks run top to bottom: with appBar present but
    // diagramsFrame absent, the error names diagramsFrame even if later views are also missing.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.deviceHeader;
      View deviceHeader = ViewBindings.findChildViewById(rootView, id);
      if (deviceHeader == null) {
        break missingId;
      }
      // The header view is wrapped in its binding as soon as it is found, before the remaining
      // lookups run.
      ItemDeviceHeaderBinding binding_deviceHeader = ItemDeviceHeaderBinding.bind(deviceHeader);

      id = R.id.diagramsFrame;
      FrameLayout diagramsFrame = ViewBindings.findChildViewById(rootView, id);
      if (diagramsFrame == null) {
        break missingId;
      }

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

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.scrollHost;
      NestedScrollView scrollHost = ViewBindings.findChildViewById(rootView, id);
      if (scrollHost == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the cast requires the layout root to be a
      // CoordinatorLayout.
      return new ActivityDeviceDetailBinding((CoordinatorLayout) rootView, appBar,
          binding_deviceHeader, diagramsFrame, diagramsProgress, diagramsWebView, recycler,
          scrollHost, swipeRefresh, toolbar);
    }
    // Turns the recorded id into its resource name so the exception message says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
