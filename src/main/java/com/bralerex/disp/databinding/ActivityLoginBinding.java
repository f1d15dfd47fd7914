/*
 * Binds the login screen, whose root is a ScrollView containing username and password inputs, a
 * login button, a progress bar and an error text. inflate and bind follow one path: lookups by id
 * in a fixed order, a binding only when all five succeed, and otherwise an exception naming the
 * first missing id.
 */
package com.bralerex.disp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.bralerex.disp.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the layout root to that class; exposed only through
   * getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputEditText inputUsername;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textError;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText inputPassword, @NonNull TextInputEditText inputUsername,
      @NonNull ProgressBar progress, @NonNull TextView textError) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.inputPassword = inputPassword;
    this.inputUsername = inputUsername;
    this.progress = progress;
    this.textError = textError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout parameters and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root afterwards if asked; a true attachToParent with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so a break leaves it naming the first missing view. Lookups go
    // btnLogin, inputPassword, inputUsername, progress, textError; if both inputs are missing,
    // only inputPassword is reported.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      TextInputEditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.textError;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      // Reached only after all five views are found; the cast fails if the layout root is not a
      // ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, inputPassword, inputUsername,
          progress, textError);
    }
    // Turns the recorded id into its resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
