// Stand-in for androidx.viewbinding (the view binding runtime), which no reachable registry
// serves: only what the project's binding classes call.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {
  /** The layout's root view. */
  View getRoot();
}
