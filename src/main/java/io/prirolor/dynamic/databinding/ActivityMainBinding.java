/*
 * Binds the views of R.layout.activity_main to typed fields, so callers need no findViewById
 * calls. Both inflate overloads inflate the layout, add it to a parent only when asked, and pass
 * the root to bind. bind resolves each required view in turn, then either builds the binding or
 * throws a NullPointerException naming the first ID it could not find. The footer is bound through
 * DrawerFooterBinding.bind, so its own children are checked as well.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import io.prirolor.dynamic.R;

/**
 * Holds R.layout.activity_main. The root DrawerLayout is also the mainDrawer field; drawerFooter
 * binds the included R.layout.drawer_footer.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerFooterBinding drawerFooter;

  @NonNull
  public final DrawerLayout mainDrawer;

  @NonNull
  public final FragmentContainerView mainHostFragment;

  @NonNull
  public final NavigationView mainNavView;

  @NonNull
  public final MaterialToolbar mainToolbar;

  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerFooterBinding drawerFooter, @NonNull DrawerLayout mainDrawer,
      @NonNull FragmentContainerView mainHostFragment, @NonNull NavigationView mainNavView,
      @NonNull MaterialToolbar mainToolbar) {
    this.rootView = rootView;
    this.drawerFooter = drawerFooter;
    this.mainDrawer = mainDrawer;
    this.mainHostFragment = mainHostFragment;
    this.mainNavView = mainNavView;
    this.mainToolbar = mainToolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params from it, while attaching is left to the
    // next step.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true needs a non-null parent; the one-argument overload always passes null
    // with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break out of this block it names the view that was
    // missing.
    missingId: {
      id = R.id.drawer_footer;
      View drawerFooter = ViewBindings.findChildViewById(rootView, id);
      if (drawerFooter == null) {
        break missingId;
      }
      // A footer that lacks one of its own children throws from DrawerFooterBinding.bind rather
      // than from here.
      DrawerFooterBinding binding_drawerFooter = DrawerFooterBinding.bind(drawerFooter);

      // No lookup is done here: the root is cast directly, and a root that is not a DrawerLayout
      // fails with ClassCastException.
      DrawerLayout mainDrawer = (DrawerLayout) rootView;

      id = R.id.main_host_fragment;
      FragmentContainerView mainHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (mainHostFragment == null) {
        break missingId;
      }

      id = R.id.main_nav_view;
      NavigationView mainNavView = ViewBindings.findChildViewById(rootView, id);
      if (mainNavView == null) {
        break missingId;
      }

      id = R.id.main_toolbar;
      MaterialToolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, binding_drawerFooter, mainDrawer,
          mainHostFragment, mainNavView, mainToolbar);
    }
    // Turns the numeric ID into its resource name, such as one ending in id/main_toolbar, so the
    // message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
