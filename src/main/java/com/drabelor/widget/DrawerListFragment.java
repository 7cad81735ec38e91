/*
 * Lets a drawer fragment supply its title, given the hosting activity.
 */
package com.drabelor.widget;

import android.app.Activity;

public interface DrawerListFragment {
    String getTitle(Activity activity);
}
