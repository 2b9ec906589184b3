/*
 * Hosts one fragment container and switches screens by class, keeping one cached fragment per
 * class and reusing it on later pushes. A push requested while the activity is not resumed is
 * stored and replayed from onResume. Only the three category screens go on the back stack, named
 * and tagged with their cache key; other screens replace the container and become
 * mCurrentFragment. Back presses go first to the top back-stack fragment, or else to
 * mCurrentFragment, and only unhandled ones reach the default behaviour.
 */
package com.belrilor.dbviewer.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrilor.dbviewer.ui.fragment.BaseFragment;
import com.belrilor.dbviewer.ui.fragment.CategoryListScreen;
import com.belrilor.dbviewer.ui.fragment.EditCategoryScreen;
import com.belrilor.dbviewer.ui.fragment.SelectCategoryScreen;
import com.belrilor.dbviewer.utils.UncaughtExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
  protected BaseFragment mCurrentFragment;
  /**
   * Holds one instance per screen class for the activity's lifetime, keyed the same way as the
   * fragment tags in pushScreen.
   */
  protected Map<String, BaseFragment> mFragmentList = new HashMap<>();
  protected FragmentManager mFragmentManager;
  protected UncaughtExceptionHandler mUncaughtExceptionHandler = new UncaughtExceptionHandler();

  private boolean isResumed = false;
  /**
   * Only the most recent push requested while paused is kept; earlier ones are overwritten.
   */
  private Bundle mSavedArguments;
  private Class<?> mSavedClass;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // If the superclass fails to restore state, the whole process is killed instead of continuing.
    try {
      super.onCreate(savedInstanceState);
    } catch (Exception e) {
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(10);
    }

    setContentView(getContentViewResId());

    mFragmentManager = getSupportFragmentManager();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Set before the replay so pushScreen runs the transaction rather than saving the request
    // again.
    isResumed = true;

    if (mSavedClass != null) {
      pushScreen(mSavedClass, mSavedArguments);
    }
  }

  @Override
  protected void onPause() {
    isResumed = false;

    super.onPause();
  }

  @Override
  public void onBackPressed() {
    boolean handled = false;
    String name;

    if (mFragmentManager != null) {

      int stackSize = mFragmentManager.getBackStackEntryCount();
      if (stackSize > 0) {
        name = mFragmentManager.getBackStackEntryAt(stackSize - 1).getName();

        // The back-stack entry name can be used as a tag because pushScreen passes the same key to
        // replace and addToBackStack.
        BaseFragment baseFragment =
            (BaseFragment) mFragmentManager.findFragmentByTag(name);

        handled = baseFragment.onBackPressed();
      } else if (mCurrentFragment != null) {
        handled = mCurrentFragment.onBackPressed();
      }
    }
    if (!handled) {
      super.onBackPressed();
    }
  }

  @Override
  public void supportFinishAfterTransition() {
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public abstract int getContentViewResId();

  public abstract int getViewContainerResId();

  public abstract ViewGroup getViewContainerView();

  /**
   * Returns the cached fragment for the class, or creates and caches a new one.
   */
  protected synchronized BaseFragment instantiate(Class<?> cls,
      Bundle bundle) throws Fragment.InstantiationException {
    // For a class com.a.Foo the key is "com.a" + "com.a.Foo", giving "com.acom.a.Foo".
    String key = cls.getPackage().getName() + cls.getName();

    BaseFragment fragment;
    if (mFragmentList.containsKey(key)) {
      fragment = mFragmentList.get(key);
      // A null bundle leaves the cached fragment's previous arguments in place.
      if (bundle != null) {
        fragment.setArguments(bundle);
      }
    } else {
      fragment =
          (BaseFragment) Fragment.instantiate(BaseActivity.this,
              cls.getName(),
              bundle);
      mFragmentList.put(key, fragment);
    }

    // Runs for both reused and new fragments, so each push prepares the view again.
    fragment.onPrepareView(BaseActivity.this, getViewContainerView());
    return fragment;
  }

  public void pushScreen(final Class<?> cls) {
    pushScreen(cls, null);
  }

  public void pushScreen(final Class<?> cls, final Bundle bundle) {
    if (!isResumed) {
      mSavedClass = cls;
      mSavedArguments = bundle;
      return;
    }

    String key = cls.getPackage().getName() + cls.getName();

    BaseFragment fragment;
    try {
      fragment = instantiate(cls, bundle);
    } catch (Fragment.InstantiationException e) {
      e.printStackTrace();
      return;
    }

    // Begin the transaction
    FragmentTransaction ft = mFragmentManager.beginTransaction();
    // Replace the contents of the container with the new fragment
    ft.replace(getViewContainerResId(), fragment, key);
    // Pushing another screen class does not add a back-stack entry, so back does not return to the
    // screen it replaced.
    if (cls == CategoryListScreen.class ||
        cls == EditCategoryScreen.class ||
        cls == SelectCategoryScreen.class) {
      ft.addToBackStack(key);
    } else {
      mCurrentFragment = fragment;
    }
    // Commit the transaction
    ft.commit();

    // Clears any pending request so onResume does not push it again.
    mSavedClass = null;
    mSavedArguments = null;
  }

  public void popScreen() {
    popScreen(null);
  }

  public void popScreen(Bundle bundle) {
    int stackSize = mFragmentManager.getBackStackEntryCount();

    // With two or more entries, the one at stackSize - 2 becomes visible after the pop, so it
    // receives the bundle. With three entries that is index 1.
    if (stackSize > 1 && bundle != null) {
      String name = mFragmentManager.getBackStackEntryAt(stackSize - 2).getName();

      Fragment previousFragment = mFragmentManager.findFragmentByTag(name);
      previousFragment.setArguments(bundle);
    } else if (bundle != null) {
      // With one or no entries, the screen revealed is the last non-back-stack screen, held in
      // mCurrentFragment.
      mCurrentFragment.setArguments(bundle);
    }
    mFragmentManager.popBackStack();
  }
}
