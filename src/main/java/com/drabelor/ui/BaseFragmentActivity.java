/*
 * Base for the app's activities. onCreate fixes the screen orientation, sends the user to
 * LockoutActivity when the app reports it is locked, titles the activity from its manifest label,
 * and sets a task description on Lollipop and later. Titles and menu items get typeface spans from
 * the theme. Up navigation prefers a parent Intent passed in the extras, then the manifest parent,
 * and otherwise finishes.
 */
package com.drabelor.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.drabelor.R;
import com.drabelor.SimpleApplication;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.KeyboardUtils;
import com.drabelor.util.SFLog;
import com.drabelor.util.TaskStackUtils;
import com.drabelor.util.ThemeUtils;
import com.drabelor.widget.ActionBarTypefaceSpan;
import com.drabelor.widget.TypefaceSpan;

public abstract class BaseFragmentActivity extends ActionBarActivity {

    /**
     * navigateUp reads a parcelable Intent under this key before it falls back to the manifest
     * parent.
     */
    public static final String EXTRA_PARENT_INTENT =
            "com.drabelor.extras.PARENT_INTENT";

    /**
     * Static, so the launcher bitmap decoded for one activity is reused by later calls in the same
     * process.
     */
    private static Bitmap sTaskDescriptionIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getScreenOrientation());

        // The rest of onCreate still runs after the redirect, on an activity that is already
        // finishing. The lockout screen itself is where the redirect goes, so it stays.
        if (SimpleApplication.isLocked(this) && !(this instanceof LockoutActivity)) {
            Intent intent = new Intent(this, LockoutActivity.class);
            // NEW_TASK together with CLEAR_TASK starts the lockout screen in a fresh task and
            // clears the activities already in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A caller waiting on this activity's result gets RESULT_OK instead of a cancel.
            setResult(Activity.RESULT_OK);
            startActivity(intent);
            finish();
        }

        try {
            ActivityInfo activityInfo =
                    getPackageManager().getActivityInfo(getComponentName(), 0);
            // labelRes is 0 when the activity has no label of its own, and setTitle(int) ignores
            // 0.
            setTitle(activityInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            SFLog.w(String.format("The Activity %s does not exist!", getComponentName()));
        }

        // requestTranslucentStatusFlags returns true here; subclasses override it to opt out.
        if (requestTranslucentStatusFlags()) {
            setTranslucentStatusFlags();
        }

        onCreateTaskDescription();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The override does not call super, so only the action bar title changes. With no action
        // bar yet the call does nothing, and setSupportActionBar applies getTitle() later.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(ActionBarTypefaceSpan.getSpannable(this, title));
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Zero means no resource, and getString(0) would throw.
        if (titleId != 0) {
            setTitle(getString(titleId));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String typefaceName = ThemeUtils.getString(this, R.attr.typefaceBook);
        // With no typeface name in the theme, menu titles stay unstyled.
        if (!TextUtils.isEmpty(typefaceName)) {
            TypefaceSpan span = new TypefaceSpan(this, typefaceName);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Each title is wrapped in a new SpannableString so one shared span can cover its
                // whole text.
                Spannable title = new SpannableString(item.getTitle());
                title.setSpan(span, 0, title.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                item.setTitle(title);
            }
        }
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (Up) button goes through navigateUp instead of the default handling.
                navigateUp();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    protected int getScreenOrientation() {
        // SENSOR_PORTRAIT still allows both portrait directions.
        return CompatibilityUtils.isPinnedToPortrait(this) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    protected int getTaskDescriptionColor(Resources r) {
        return r.getColor(R.color.dusky);
    }

    protected Bitmap getTaskDescriptionBitmap(Resources r) {
        // Decoded lazily on the first call and cached for later calls.
        if (sTaskDescriptionIcon == null) {
            synchronized (this) {
                if (sTaskDescriptionIcon == null) {
                    sTaskDescriptionIcon =
                            BitmapFactory.decodeResource(r, R.drawable.ic_launcher);
                }
            }
        }
        return sTaskDescriptionIcon;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreateTaskDescription() {
        // TaskDescription exists only from API 21, so older devices skip this block.
        if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            String appName = getString(R.string.app_name);
            Bitmap icon = getTaskDescriptionBitmap(getResources());
            int color = getTaskDescriptionColor(getResources());
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(appName, icon, color);
            setTaskDescription(td);
        }
    }

    public void navigateUp() {
        hideSoftKeyboard();

        // The extra parent is checked first, then the manifest parent, and with neither the
        // activity just finishes.
        Intent upIntent = getIntent().getParcelableExtra(EXTRA_PARENT_INTENT);
        if (upIntent == null)
            upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            finish();
        } else {
            navigateUpToIntent(upIntent);
        }
    }

    private void navigateUpToIntent(Intent upIntent) {
        TaskStackUtils.setParentData(this, upIntent, getComponentName());
        // When Up must recreate the task, for example when the parent is not in the current task,
        // a back stack is built and this activity finishes.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackUtils.startSynthesizedBackStack(this, upIntent);
            finish();
        } else {
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance instead of
            // stacking a new one.
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    public void hideSoftKeyboard() {
        KeyboardUtils.hideSoftKeyboard(this);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Applies the title again so it reaches the new toolbar with its typeface span.
        setTitle(getTitle());
    }

    public void setSupportActionBar(int toolbarResId) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarResId);
        // An id with no Toolbar in the layout is ignored.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setTranslucentStatusFlags() {
        if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar while
            // insets stay stable.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    protected boolean isTranslucentStatusFlagSet() {
        // Only the LAYOUT_FULLSCREEN bit is tested.
        return (getWindow().getDecorView().getSystemUiVisibility() &
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    protected boolean requestTranslucentStatusFlags() {
        return true;
    }
}
