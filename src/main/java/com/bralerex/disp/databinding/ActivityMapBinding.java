/*
 * Inflates or wraps the map screen layout and keeps typed references to its app bar, toolbar, back
 * button, map view, hint text and two toolbar text views. Both inflate overloads end in bind. bind
 * looks up every required child by id in a fixed order and throws a NullPointerException naming
 * the first one it cannot find. Each field is set once, in the private constructor, and only bind
 * calls that constructor.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.bralerex.disp.R;

import org.osmdroid.views.MapView;

public final class ActivityMapBinding implements ViewBinding {
  /**
   * Whatever view bind received, cast to CoordinatorLayout; getRoot hands it back so callers can
   * attach or display the whole layout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final AppCompatImageButton btnToolbarBack;

  @NonNull
  public final MapView map;

  @NonNull
  public final TextView mapHint;

  @NonNull
  public final TextView textToolbarMapTitle;

  @NonNull
  public final TextView textToolbarUsername;

  @NonNull
  public final LinearLayout toolbar;

  private ActivityMapBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull AppCompatImageButton btnToolbarBack, @NonNull MapView map,
      @NonNull TextView mapHint, @NonNull TextView textToolbarMapTitle,
      @NonNull TextView textToolbarUsername, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnToolbarBack = btnToolbarBack;
    this.map = map;
    this.mapHint = mapHint;
    this.textToolbarMapTitle = textToolbarMapTitle;
    this.textToolbarUsername = textToolbarUsername;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, any layout params on the layout's root are not applied and nothing is
    // attached; the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, so the inflater returns the layout's own root rather than parent,
    // and parent only supplies layout params. Attaching is done by hand below, so attachToParent
    // set to true with a null parent throws in addView.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so a break leaves it holding the failed id. For example,
    // if appBar is found but btnToolbarBack is not, the message names btnToolbarBack and the five
    // later ids are never checked.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnToolbarBack;
      AppCompatImageButton btnToolbarBack = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarBack == null) {
        break missingId;
      }

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.mapHint;
      TextView mapHint = ViewBindings.findChildViewById(rootView, id);
      if (mapHint == null) {
        break missingId;
      }

      id = R.id.textToolbarMapTitle;
      TextView textToolbarMapTitle = ViewBindings.findChildViewById(rootView, id);
      if (textToolbarMapTitle == null) {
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

      // Reached only when all seven lookups succeed; the cast throws ClassCastException if the
      // root is not a CoordinatorLayout.
      return new ActivityMapBinding((CoordinatorLayout) rootView, appBar, btnToolbarBack, map,
          mapHint, textToolbarMapTitle, textToolbarUsername, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, and
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
