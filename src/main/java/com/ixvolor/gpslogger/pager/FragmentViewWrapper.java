/*
 * Builds and hosts the content of one pager page: a fragment that reads a view-type number and an
 * adapter index from its arguments, creates the matching display view and returns it as its
 * content view. Types 1 to 21 each map to a fixed view class. Any other type builds a map: the
 * vector tile map when the adapter index matches the start-view preferences and that map is
 * enabled, otherwise the default map panel. Pan offset and zoom are written to a bundle on pause,
 * stored in the GPSLoggerCore GUI bundle store under a per-page key, and reapplied on resume
 * through restoreViewStateInternal.
 */
package com.ixvolor.gpslogger.pager;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.BtLeUUIDView;
import com.ixvolor.gpslogger.view.CADView;
import com.ixvolor.gpslogger.view.ClimbView;
import com.ixvolor.gpslogger.view.CompassView;
import com.ixvolor.gpslogger.view.DirectionView;
import com.ixvolor.gpslogger.view.GearView;
import com.ixvolor.gpslogger.view.GpsCoreDataView;
import com.ixvolor.gpslogger.view.HRView;
import com.ixvolor.gpslogger.view.MultiView;
import com.ixvolor.gpslogger.view.NavDirectionPanel;
import com.ixvolor.gpslogger.view.NavDistanceTimeView;
import com.ixvolor.gpslogger.view.NavSpeedView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.POWView;
import com.ixvolor.gpslogger.view.PSIView;
import com.ixvolor.gpslogger.view.PathPanel;
import com.ixvolor.gpslogger.view.TargetSpeedView;
import com.ixvolor.gpslogger.view.ToDAltView;
import com.ixvolor.gpslogger.view.ToDSpeedView;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

public class FragmentViewWrapper extends Fragment {

    private static final String LOG_TAG = "FragViewMapper";
    public static final String KEY_ADAPTER_INDEX = "adapterIndex";
    public static final String KEY_VIEW_INDEX = "viewIndex";

    /**
     * Adapter index taken from the arguments; stays -1 until setArguments gets a non-null bundle,
     * and is part of the GUI bundle key.
     */
    private int fragmentMainOrSubIndex = -1;
    /**
     * View-type number used by generateViewInternal; -1 and 0 both fall into the map branch.
     * MyPagerAdapter reads it directly to tell which kind of page is active.
     */
    public int fragmentViewType = -1;
    /**
     * Built on the first onCreateView and reused afterwards; null if the view's constructor threw.
     */
    protected AbstractBaseView iWrappedAbstractBaseView;

    /**
     * Set only in the map branch, true for a VtmMapView and false for the default map panel; stays
     * null for every other view type.
     */
    protected Boolean firstViewIsVTM = null;

    private static String STATE_KEY_MAPPAN = "mapPan";
    private static String STATE_KEY_VIEWZOOM = "zoomLevel";

    public AbstractBaseView getBaseView() {
        return iWrappedAbstractBaseView;
    }

    /**
     * Reads the indices as soon as the arguments arrive, so they are ready before onCreateView; a
     * missing key yields 0, which is the map type.
     */
    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);
        if (args != null) {
            fragmentMainOrSubIndex = args.getInt(KEY_ADAPTER_INDEX, 0);
            fragmentViewType = args.getInt(KEY_VIEW_INDEX, 0);
        }
    }

    /**
     * Fills a fresh bundle on every pause and stores it in the core under a key such as pager_0_5
     * (adapter 0, view type 5), so the state outlives this fragment instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        final Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        GPSLoggerCore.getInstance().setGuiBundle("pager_"+fragmentMainOrSubIndex+"_"+fragmentViewType, bundle);
    }

    /**
     * Reapplies the bundle stored at the last pause for the same adapter index and view type; does
     * nothing if none was stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Bundle bundle = GPSLoggerCore.getInstance().getGuiBundle("pager_"+fragmentMainOrSubIndex+"_"+fragmentViewType);
        if (bundle != null) {
            this.onViewStateRestored(bundle);
        }
    }

    /**
     * A real pan offset is saved only by an OpenMapDataPanel in pan mode. Every other case stores
     * the one-element array {-1}, which restoreViewStateInternal skips because it needs at least
     * two values. Zoom is saved for every wrapped view.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null && this.iWrappedAbstractBaseView != null) {
            if (this.iWrappedAbstractBaseView instanceof OpenMapDataPanel) {
                final OpenMapDataPanel openMapDataPanel = (OpenMapDataPanel) this.iWrappedAbstractBaseView;
                if (openMapDataPanel.isPanMode()) {
                    outState.putDoubleArray(STATE_KEY_MAPPAN, openMapDataPanel.getPanOffset());
                } else {
                    outState.putDoubleArray(STATE_KEY_MAPPAN, new double[]{-1});
                }
            } else if (this.iWrappedAbstractBaseView instanceof VtmMapView) {
                final VtmMapView vtmMapView = (VtmMapView) this.iWrappedAbstractBaseView;
                outState.putDoubleArray(STATE_KEY_MAPPAN, new double[]{-1});
            } else {
                outState.putDoubleArray(STATE_KEY_MAPPAN, new double[]{-1});
            }
            outState.putInt(STATE_KEY_VIEWZOOM, this.iWrappedAbstractBaseView.getZoom());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreViewStateInternal(savedInstanceState);
    }

    /**
     * The view is created and restored only on the first call; later calls return the same object
     * as it is. The cast requires each AbstractBaseView built here to also be a View. If the build
     * failed, null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (iWrappedAbstractBaseView == null) {
            iWrappedAbstractBaseView = generateViewInternal(fragmentViewType, fragmentMainOrSubIndex, (GPSLoggerActivity)getActivity());
            restoreViewStateInternal(savedInstanceState);
        }
        return (View)iWrappedAbstractBaseView;
    }

    /**
     * With a bundle, an OpenMapDataPanel moves to the saved offset and enters pan mode only if the
     * array holds at least two values, and any view with a saved zoom gets that zoom. Without a
     * bundle, only a VtmMapView is set to zoom 16.
     */
    private void restoreViewStateInternal(final Bundle savedInstanceState) {
        if (this.iWrappedAbstractBaseView != null) {
            if (savedInstanceState != null) {
                if (this.iWrappedAbstractBaseView instanceof OpenMapDataPanel && savedInstanceState.containsKey(STATE_KEY_MAPPAN)) {
                    double[] panOffset = savedInstanceState.getDoubleArray(STATE_KEY_MAPPAN);
                    if (panOffset != null && panOffset.length > 1) {
                        final OpenMapDataPanel openMapDataPanel = (OpenMapDataPanel) this.iWrappedAbstractBaseView;
                        openMapDataPanel.moveTo(panOffset[0], panOffset[1]);
                        openMapDataPanel.setPanMode(true);
                    }
                }
                if (savedInstanceState.containsKey(STATE_KEY_VIEWZOOM)) {
                    int zoom = savedInstanceState.getInt(STATE_KEY_VIEWZOOM, 16);
                    this.iWrappedAbstractBaseView.setZoom(zoom);
                }
            } else {
                if (this.iWrappedAbstractBaseView instanceof VtmMapView) {
                    this.iWrappedAbstractBaseView.setZoom(16);
                }
            }
        }
    }

    /**
     * Passes null attributes and the adapter index to each constructor; types 17 to 20 all build
     * MultiView, with variant 1 to 4. A Throwable from any constructor makes the whole method
     * return null.
     */
    private AbstractBaseView generateViewInternal(final int viewIndex, final int adapterMainOrSubIndex, final GPSLoggerActivity gpsLoggerActivity) {
        try {
            return switch (viewIndex) {
                case 1 ->
                        new PathPanel(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 2 ->
                        new DirectionView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 3 ->
                        new ToDSpeedView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 4 ->
                        new ToDAltView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 5 ->
                        new CompassView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 6 ->
                        new GpsCoreDataView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 7 ->
                        new NavDirectionPanel(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 8 ->
                        new NavDistanceTimeView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 9 ->
                        new NavSpeedView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 10 ->
                        new HRView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 11 ->
                        new CADView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 12 ->
                        new GearView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 13 ->
                        new POWView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 14 ->
                        new PSIView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 15 ->
                        new TargetSpeedView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 16 ->
                        new ClimbView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                case 17 ->
                        new MultiView(gpsLoggerActivity, null, adapterMainOrSubIndex, 1);
                case 18 ->
                        new MultiView(gpsLoggerActivity, null, adapterMainOrSubIndex, 2);
                case 19 ->
                        new MultiView(gpsLoggerActivity, null, adapterMainOrSubIndex, 3);
                case 20 ->
                        new MultiView(gpsLoggerActivity, null, adapterMainOrSubIndex, 4);
                case 21 ->
                        new BtLeUUIDView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                default -> {
                    final Preferences preferences = Preferences.getInstance();
                    // adapter index whose map view may use the vector tile map
                    int subView2Pos = preferences.getStartSubView2() != 0 ? 0 : 2;
                    int subView1Pos = preferences.getStartSubView1() == 0 ? 1 : subView2Pos;
                    // Example: start view 0 gives 0. A non-zero start view with sub view 1 equal
                    // to 0 gives 1. With both non-zero, the result is 0 when sub view 2 is
                    // non-zero, else 2.
                    int vtmAtPos = preferences.getStartView() == 0 ? 0 : subView1Pos;
                    // If the vector map preference was never set, it defaults to on for API level
                    // 19 (KitKat) and up.
                    if (adapterMainOrSubIndex == vtmAtPos && preferences.getBoolean(getString(R.string.PKEY_USEVTMMAP), Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                        try {
                            VtmMapView vtmMapView = new VtmMapView(gpsLoggerActivity, null, adapterMainOrSubIndex);
                            firstViewIsVTM = true;
                            yield vtmMapView;
                        } catch (Throwable e1) {
                            BaseApp.getHandler().postDelayed(() -> Toast.makeText(gpsLoggerActivity, "The usage of the VectorTileMap is not possible " +
                                    "with this device - sorry - The default map implementation will be used", Toast.LENGTH_LONG).show(), 5000);
                            Preferences.getInstance().setBoolean(getString(R.string.PKEY_USEVTMMAP), false);
                            firstViewIsVTM = false;
                            yield new OpenMapDataPanel(gpsLoggerActivity, null, adapterMainOrSubIndex, false);
                        }
                    } else {
                        firstViewIsVTM = false;
                        yield new OpenMapDataPanel(gpsLoggerActivity, null, adapterMainOrSubIndex, false);
                    }
                }
            };
        } catch (Throwable e1) {
            return null;
        }
    }
}
