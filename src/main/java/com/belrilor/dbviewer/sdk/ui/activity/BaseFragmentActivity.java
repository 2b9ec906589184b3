/*
 * Hosts any fragment named by class name in its launch intent, so a screen can open as a fragment
 * without an activity of its own. The fire methods put the optional bundle under bundle_data, the
 * class name under F_CLASS and, for results, the request code. onCreate copies every extra into
 * the fragment's arguments, builds the fragment by reflection and adds it under FRAGMENT_TAG.
 * onBackPressed finds it again by that tag and class name, so some fragments handle back first.
 */
package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.ui.fragment.SearchFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.SettingFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.StickyNoteListFragment;

public class BaseFragmentActivity extends AppCompatActivity {
    static final String F_CLASS = "fclass";
    /**
     * onCreate and onBackPressed share this tag, and the casts in onBackPressed depend on it.
     */
    final String FRAGMENT_TAG = "fm_fragment_activity_fragment_tag";
    private String mClassName;
    static final String REQUEST_CODE = "REQUEST_CODE";
    /**
     * Fire fragment intent.
     *
     * @param activity Activity
     * @param cls      Fragment class needs to show
     * @param bundle   Bundle
     */
    public static void fireFragmentIntent(Activity activity, Class<?> cls, Bundle bundle) {
        System.out.println(cls.getPackage().getName() + cls.getName());
        Intent intent = new Intent(activity, BaseFragmentActivity.class);
        if (bundle != null) {
            intent.putExtra("bundle_data", bundle);
        }

        // Only the class name travels in the intent; onCreate can build it only if it is a
        // Fragment with a public no-argument constructor.
        intent.putExtra(F_CLASS, cls.getName());
        activity.startActivity(intent);
    }

    /**
     * Fire fragment intent.
     *
     * @param activity    Activity
     * @param cls         Fragment class needs to show
     * @param bundle      Bundle
     * @param requestCode Request code
     */
    public static void fireFragmentIntentForResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
        System.out.println(cls.getPackage().getName() + cls.getName());
        Intent intent = new Intent(activity, BaseFragmentActivity.class);
        if (bundle != null) {
            intent.putExtra("bundle_data", bundle);
        }

        intent.putExtra(F_CLASS, cls.getName());
        // Also stored as an extra, so the hosted fragment finds the request code in its arguments.
        intent.putExtra(REQUEST_CODE, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_fragment);

        // Get arguments from intent and pass to fragment.
        Bundle args = new Bundle();
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The arguments hold every extra, so the fragment reads caller data from the nested
            // bundle_data bundle, not from top-level keys.
            args.putAll(getIntent().getExtras());
            mClassName = getIntent().getExtras().getString(BaseFragmentActivity.F_CLASS);
        }

        String className = mClassName;
        String fragmentTag = FRAGMENT_TAG;
        Class<?> cls;
        try {
            // An unknown or missing class name is logged and onCreate returns, leaving the
            // container empty.
            cls = Class.forName(className);
            setClassName(className);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // After a configuration change the fragment manager restores the earlier fragment under
        // the same tag, so this check avoids adding a second copy.
        if (cls != null && getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
            Fragment fragment;
            try {
                fragment = (Fragment) cls.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }

            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, fragmentTag).commit();
        }
    }

    public void setClassName(String classesName) {
        this.mClassName = classesName;
    }

    @Override
    public void onBackPressed() {
        // mClassName must be set, which needs a launch through a fire method. The settings
        // fragment handles back first, then the activity's default back runs.
        if (mClassName.endsWith(SettingFragment.class.getName())) {
            SettingFragment sf = (SettingFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            sf.onBackPressed();
            super.onBackPressed();
            return;
        }

        if (mClassName.endsWith(StickyNoteListFragment.class.getName())) {
            StickyNoteListFragment fragment = (StickyNoteListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            // For the sticky note list and search fragments only the fragment's onBackPressed
            // runs; the activity's default back is skipped, so closing is up to them.
            fragment.onBackPressed();
        } else if (mClassName.endsWith(SearchFragment.class.getName())) {
            SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            fragment.onBackPressed();
        } else {

            super.onBackPressed();
        }
    }
}
