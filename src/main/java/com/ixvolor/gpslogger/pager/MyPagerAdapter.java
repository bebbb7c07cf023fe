/*
 * Supplies the pager's pages from a list of view-type numbers stored as strings, one page per
 * entry. Each page is a FragmentViewWrapper whose arguments carry that number and this adapter's
 * index. Every fragment created in getItem is recorded by position and by config string, and
 * because destroyItem does nothing, those fragments stay registered. setPrimaryItem records the
 * shown position, schedules a relayout and repaint, and notifies the activity. The active-view
 * helpers read that recorded position back, and getPageTitleXXL supplies tab titles and icons to
 * the action bar wrapper.
 */
package com.ixvolor.gpslogger.pager;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = "PagerAdapter";

    /**
     * Fragments by page position; a later getItem call for the same position replaces the earlier
     * entry.
     */
    protected HashMap<Integer, FragmentViewWrapper> iGenViewsByPosition;
    /**
     * Fragments by config string; when two pages share a view type, the one created last wins.
     */
    protected HashMap<String, FragmentViewWrapper> iGenViewsByConfig;

    private final GPSLoggerActivity gpsLoggerActivity;
    /**
     * Last position made primary with a non-null view and handler. It is -1 until then, which
     * makes every active-view query return null, false or -1.
     */
    private int lastPositionCalled = -1;
    private Handler mHandler;
    private int adapterMainOrSubIndex;
    private ArrayList<String> userConfig;

    /**
     * userConfig is held by reference; its size and entries define the page count and the page
     * types.
     */
    protected MyPagerAdapter(GPSLoggerActivity gpsLoggerActivity,
                             Handler mHandler, int adapterMainOrSubIndex, FragmentManager fm, ArrayList<String> userConfig) {
        super(fm);
        this.gpsLoggerActivity = gpsLoggerActivity;
        this.mHandler = mHandler;
        this.adapterMainOrSubIndex = adapterMainOrSubIndex;
        this.userConfig = userConfig;
        iGenViewsByPosition = new HashMap<Integer, FragmentViewWrapper>();
        iGenViewsByConfig = new HashMap<String, FragmentViewWrapper>();
    }

    /**
     * Returns the map's live value collection, not a copy.
     */
    protected Collection<FragmentViewWrapper> getBaseViews() {
        return iGenViewsByPosition.values();
    }

    protected Map<String, FragmentViewWrapper> getBaseViewFragmentWrapperMap() {
        return iGenViewsByConfig;
    }

    /**
     * Null until a page has become primary, or when that page's view failed to build.
     */
    protected AbstractBaseView getActiveView() {
        if (lastPositionCalled > -1) {
            FragmentViewWrapper viewWrapper = iGenViewsByPosition.get(lastPositionCalled);
            if (viewWrapper != null && viewWrapper.iWrappedAbstractBaseView != null) {
                return viewWrapper.iWrappedAbstractBaseView;
            }
        }
        return null;
    }

    protected OpenMapDataPanel getOpenMapDataPanel() {
        final AbstractBaseView baseView = getActiveView();
        if (baseView != null && baseView instanceof OpenMapDataPanel) {
            return (OpenMapDataPanel) baseView;
        }
        return null;
    }

    /**
     * Type 0 is the map page; firstViewIsVTM tells which map implementation generateViewInternal
     * built for it.
     */
    protected boolean isOpenMapDataPanelActive() {
        if (lastPositionCalled > -1) {
            FragmentViewWrapper viewWrapper = iGenViewsByPosition.get(lastPositionCalled);
            if (viewWrapper.fragmentViewType == 0 && !viewWrapper.firstViewIsVTM) {
                return true;
            }
        }
        return false;
    }

    protected boolean isVtmViewActive() {
        if (lastPositionCalled > -1) {
            FragmentViewWrapper viewWrapper = iGenViewsByPosition.get(lastPositionCalled);
            if (viewWrapper.fragmentViewType == 0 && viewWrapper.firstViewIsVTM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multi views, types 17 to 20, count as showing every sensor. For example, type 18 makes this
     * check and the CAD, gear, power and PSI checks all return true.
     */
    protected boolean isHRViewActive() {
        int viewTypeIdx = getActiveViewType();
        return (viewTypeIdx == 10
                || (viewTypeIdx >= 17 && viewTypeIdx <= 20));
    }

    protected boolean isCADViewActive() {
        int viewTypeIdx = getActiveViewType();
        return (viewTypeIdx == 11
                || (viewTypeIdx >= 17 && viewTypeIdx <= 20));
    }

    protected boolean isGearViewActive() {
        int viewTypeIdx = getActiveViewType();
        return (viewTypeIdx == 12
                || (viewTypeIdx >= 17 && viewTypeIdx <= 20));
    }

    protected boolean isPOWViewActive() {
        int viewTypeIdx = getActiveViewType();
        return (viewTypeIdx == 13
                || (viewTypeIdx >= 17 && viewTypeIdx <= 20));
    }

    protected boolean isPSIViewActive() {
        int viewTypeIdx = getActiveViewType();
        return (viewTypeIdx == 14
                || (viewTypeIdx >= 17 && viewTypeIdx <= 20));
    }

    protected boolean isBtLeUUIDViewActive() {
        return getActiveViewType() == 21;
    }

    /**
     * -1 when no position is recorded or no fragment is registered at it.
     */
    private int getActiveViewType() {
        if (lastPositionCalled > -1) {
            FragmentViewWrapper viewWrapper = iGenViewsByPosition.get(lastPositionCalled);
            return viewWrapper != null ? viewWrapper.fragmentViewType : -1;
        }
        return -1;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, final Object object) {
        super.setPrimaryItem(container, position, object);

        if (object instanceof FragmentViewWrapper) {
            final AbstractBaseView baseView = ((FragmentViewWrapper)object).getBaseView();
            // Runs on every primary-item call for a vector map, not only on page changes.
            if (baseView instanceof VtmMapView) {
                ((VtmMapView)baseView).ensureIncomingPositionHandling();
            }
            if (lastPositionCalled != position) {
                if (baseView != null && mHandler!=null) {
                    lastPositionCalled = position;
                    mHandler.postDelayed(() -> {
                        if (baseView != null) {
                            ViewParent parent = ((View) baseView).getParent();
                            if (parent != null) {
                                parent.requestLayout();
                            }
                            baseView.doPaintScreen();
                        }
                    }, 100);
                }
                gpsLoggerActivity.onPageViewChange();
            }
        }
    }

    @Override
    public Fragment getItem(final int position) {
        final Fragment fragment = new FragmentViewWrapper();
        final String configIndex = userConfig.get(position);
        Bundle arguments = new Bundle();
        arguments.putInt(FragmentViewWrapper.KEY_ADAPTER_INDEX, adapterMainOrSubIndex);
        arguments.putInt(FragmentViewWrapper.KEY_VIEW_INDEX, Integer.parseInt(configIndex));
        fragment.setArguments(arguments);

        iGenViewsByPosition.put(position, (FragmentViewWrapper) fragment);
        iGenViewsByConfig.put(configIndex, (FragmentViewWrapper) fragment);

        return fragment;
    }

    @Override
    public int getCount() {
        return userConfig.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) getPageTitleXXL(position)[0];
    }

    /**
     * Element 0 is the title. Element 1, present only for the map, direction and compass types, is
     * an Android drawable id used as the tab icon. Example: config "5" gives the compass title and
     * icon, while an unlisted number such as "30" at position 2 gives {"2", null}.
     */
    protected Object[] getPageTitleXXL(int position) {
        switch (Integer.parseInt(userConfig.get(position))) {
            case 0:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameMap), android.R.drawable.ic_menu_mapmode};
            case 1:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNamePath)};
            case 2:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameDirection), android.R.drawable.ic_menu_directions};
            case 3:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameSpeed)};
            case 4:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameElevation)};
            case 5:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameCompass), android.R.drawable.ic_menu_compass};
            case 6:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameGPSDATA)};
            case 7:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameNavDirection)};
            case 8:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameNavSpeedAndDir)};
            case 9:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameNavSpeed)};
            case 10:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameHR)};
            case 11:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameCAD)};
            case 12:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameGear)};
            case 13:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNamePOW)};
            case 14:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNamePSI)};
            case 15:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameTargetSpeed)};
            case 16:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameClimb)};
            case 17:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameMulti1)};
            case 18:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameMulti2)};
            case 19:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameMulti3)};
            case 20:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameMulti4)};
            case 21:
                return new Object[]{gpsLoggerActivity.getString(R.string.TabNameBtLeUUID)};
        }
        return new Object[]{"" + position, null};
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (Throwable tt) {
            // ignore
        }
    }

    /**
     * super.destroyItem is not called, so the base adapter neither removes these fragments nor
     * saves their state, and both maps keep referring to them.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // intentionally empty: created fragments are kept
    }
}
