/*
 * Gives typed access to the views of the devices list screen: an app bar with a toolbar row, a map
 * control, a menu button, username text, the list with its pull-to-refresh wrapper, a progress bar
 * and an empty-state text. Both inflate overloads funnel into bind, which looks up each child by
 * id in a fixed order. It either returns a binding whose fields are all non-null or throws naming
 * the first id it could not find. Fields are final and set only by the private constructor.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.bralerex.disp.R;

public final class ActivityDevicesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Typed as TextView rather than a button class, so any click handling is attached by callers to
   * the text view itself.
   */
  @NonNull
  public final TextView btnToolbarMap;

  @NonNull
  public final AppCompatImageButton btnToolbarMenu;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView textToolbarUsername;

  /**
   * A LinearLayout, unlike the MaterialToolbar in the detail and diagram bindings, so
   * toolbar-specific methods are not reachable through this field.
   */
  @NonNull
  public final LinearLayout toolbar;

  private ActivityDevicesBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull TextView btnToolbarMap, @NonNull AppCompatImageButton btnToolbarMenu,
      @NonNull TextView emptyText, @NonNull ProgressBar progress, @NonNull RecyclerView recycler,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView textToolbarUsername,
      @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnToolbarMap = btnToolbarMap;
    this.btnToolbarMenu = btnToolbarMenu;
    this.emptyText = emptyText;
    this.progress = progress;
    this.recycler = recycler;
    this.swipeRefresh = swipeRefresh;
    this.textToolbarUsername = textToolbarUsername;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root receives no container layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root by hand when asked; a true attachToParent
    // therefore needs a non-null parent, or addView fails.
    View root = inflater.inflate(R.layout.activity_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevicesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is assigned before each search, so a break leaves it naming the first missing view.
    // Lookups go appBar first and toolbar last, so if both btnToolbarMenu and emptyText are
    // absent, only btnToolbarMenu is reported.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnToolbarMap;
      TextView btnToolbarMap = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarMap == null) {
        break missingId;
      }

      id = R.id.btnToolbarMenu;
      AppCompatImageButton btnToolbarMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarMenu == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.textToolbarUsername;
      TextView textToolbarUsername = ViewBindings.findChildViewById(rootView, id);
      if (textToolbarUsername == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; the cast throws if the layout root is not a
      // CoordinatorLayout.
      return new ActivityDevicesBinding((CoordinatorLayout) rootView, appBar, btnToolbarMap,
          btnToolbarMenu, emptyText, progress, recycler, swipeRefresh, textToolbarUsername,
          toolbar);
    }
    // Resolves the recorded id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
