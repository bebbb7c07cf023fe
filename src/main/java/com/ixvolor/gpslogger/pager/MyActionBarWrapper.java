/*
 * Fills the activity's action bar with one tab per pager page and keeps the two in step. The
 * constructor clears the old tabs, picks tab or standard navigation from a preference, and adds
 * tabs in adapter order, so each tab's position equals its page's position. Selecting a tab moves
 * the pager through the inner listener. The remaining methods forward to the action bar; with no
 * action bar they do nothing, or return -1 or false.
 */
package com.ixvolor.gpslogger.pager;

import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;

import java.lang.reflect.Method;

public class MyActionBarWrapper {

    private static final String LOG_TAG = "ActionBar";

    public int lActionBarSetSelectedNavigationItem = -1;

    private ActionBar lActionBar;

    private Method mSetHasEmbeddedTabsMethod = null;


    public MyActionBarWrapper(MyViewPager viewPager, ActionBar actionBar) {
        this.lActionBar = actionBar;
        if (actionBar != null) {
            actionBar.removeAllTabs();
            if (Preferences.getInstance().getBoolean(R.string.PKEY_SHOWNAVTABS, R.string.DVAL_SHOWNAVTABS)) {
                this.lActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            } else {
                this.lActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
            final MyPagerAdapter pagerAdapter = viewPager.getMyPagerAdapter();
            final MyOnTabListenerAndroidX tabListener = new MyOnTabListenerAndroidX(viewPager);
            for (int ii = 0; ii < pagerAdapter.getCount(); ii++) {
                final Object[] pageTitle = pagerAdapter.getPageTitleXXL(ii);
                // The icon is set only when getPageTitleXXL returns a non-null second element. The
                // fallback title for an unknown view type has null there and gets text only.
                if (pageTitle.length > 1 && pageTitle[1] != null) {
                    actionBar.addTab(
                            actionBar.newTab()
                                    .setTabListener(tabListener)
                                    .setText((CharSequence) pageTitle[0])
                                    .setIcon((int) pageTitle[1]));
                } else {
                    actionBar.addTab(
                            actionBar.newTab()
                                    .setTabListener(tabListener)
                                    .setText((CharSequence) pageTitle[0]));
                }
            }
        }
        forceTabs();
    }

    public void setNavigationMode(final int mode) {
        if (lActionBar != null) {
            lActionBar.setNavigationMode(mode);
        }
    }

    public int getNavigationMode() {
        if (lActionBar != null) {
            return lActionBar.getNavigationMode();
        }
        return -1;
    }

    /**
     * Any exception from the action bar is dropped, so callers never see one.
     */
    public void setSelectedNavigationItem(final int position) {
        if (lActionBar != null) {
            try {
                lActionBar.setSelectedNavigationItem(position);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public int getNavigationItemCount() {
        if (lActionBar != null) {
            return lActionBar.getNavigationItemCount();
        }
        return -1;
    }

    public boolean isShowing() {
        if (lActionBar != null) {
            return lActionBar.isShowing();
        }
        return false;
    }

    public void show() {
        if (lActionBar != null) {
            lActionBar.show();
        }
    }

    public void hide() {
        if (lActionBar != null) {
            lActionBar.hide();
        }
    }

    /**
     * Below API level 29, looks for a declared setHasEmbeddedTabs(boolean) first on the action
     * bar's class, then on its direct superclass. It makes the method accessible, caches it and
     * calls it with false. The lookup is repeated on each call until it succeeds; lookup and call
     * failures are logged or ignored, never thrown.
     */
    public void forceTabs() {
        if (Build.VERSION.SDK_INT < 29) {
            if (lActionBar != null) {
                if (mSetHasEmbeddedTabsMethod == null) {
                    try {
                        try {
                            mSetHasEmbeddedTabsMethod = lActionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
                        } catch (NoSuchMethodException e) {
                            try {
                                mSetHasEmbeddedTabsMethod = lActionBar.getClass().getSuperclass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
                            } catch (NoSuchMethodException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (mSetHasEmbeddedTabsMethod != null) {
                            mSetHasEmbeddedTabsMethod.setAccessible(true);
                        }
                    } catch (Exception e) {
                        // Something unexpected happened, log it out for debug
                        Log.d(LOG_TAG, "", e);
                    }
                }

                if (mSetHasEmbeddedTabsMethod != null) {
                    try {
                        mSetHasEmbeddedTabsMethod.invoke(lActionBar, false);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * The tab's position is used as the pager page index, which matches because the constructor
     * adds tabs in adapter order.
     */
    private class MyOnTabListenerAndroidX implements ActionBar.TabListener {

        private MyViewPager mainViewPager;

        public MyOnTabListenerAndroidX(MyViewPager viewPager) {
            mainViewPager = viewPager;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mainViewPager != null && tab != null) {
                try {
                    // Pager errors are logged and not rethrown.
                    mainViewPager.setCurrentItem(tab.getPosition());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }

        /**
         * Reselecting or leaving a tab needs no action.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
