/*
 * Hosts the app's swipeable pages of base views, built by a MyPagerAdapter, and forwards zoom,
 * re-init and repaint calls to whichever view the adapter reports as active. Paging can be
 * switched off entirely. On the first page a swipe may only start near the left or right edge, so
 * gestures elsewhere reach the page's own content. An inner page-change listener repaints the
 * newly shown page 100 ms after a drag or selection and, for the main pager, keeps the action
 * bar's navigation selection in step. Several framework callbacks are wrapped so that
 * IllegalStateExceptions during layout, child adding and state restore are logged instead of
 * thrown.
 */
package com.ixvolor.gpslogger.pager;

import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MyViewPager extends ViewPager {
   private static final String LOG_TAG = "ViewPager";
   /**
    * Used to post the delayed repaints; when it is null those repaints are skipped.
    */
   private Handler mHandler;
   /**
    * A value of 0 marks the main pager, the only one that updates the action bar selection.
    */
   private int pagerMainOrSubIdx;
   private boolean isPagingEnabled = true;
   /**
    * Cache filled by getMap on its first success; once set it is returned without searching again.
    */
   private AbstractBaseView iMapView;

   public MyViewPager(GPSLoggerActivity ctx, final Handler handler, int pagerMainOrSubIdx, FragmentManager supportFragMgr, ArrayList<String> paramList) {
      super(ctx);
      mHandler = handler;
      try {
         this.pagerMainOrSubIdx = pagerMainOrSubIdx;
         // The listener is registered before the adapter is set, and any failure here is swallowed
         // so the adapter is still installed.
         addOnPageChangeListener(new SideViewRefresher(ctx));
      } catch (Throwable tt) {
      }
      setAdapter(new MyPagerAdapter(ctx, mHandler, pagerMainOrSubIdx, supportFragMgr, paramList));
   }

   public MyPagerAdapter getMyPagerAdapter() {
      return (MyPagerAdapter) getAdapter();
   }

   public Collection<FragmentViewWrapper> getBaseViewFragmentWrappers() {
      return ((MyPagerAdapter) getAdapter()).getBaseViews();
   }

   public Map<String, FragmentViewWrapper> getBaseViewFragmentWrapperMap() {
      return ((MyPagerAdapter) getAdapter()).getBaseViewFragmentWrapperMap();
   }

   /**
    * Takes the first wrapper whose view is a VtmMapView or OpenMapDataPanel, skipping null
    * wrappers, and caches it; if none is found, null is returned and the search runs again on the
    * next call.
    */
   public AbstractBaseView getMap() {
      if (iMapView == null) {
         for (FragmentViewWrapper wrapper : getBaseViewFragmentWrappers()) {
            if (wrapper != null) {
               AbstractBaseView bv = wrapper.getBaseView();
               if ((bv instanceof VtmMapView) || (bv instanceof OpenMapDataPanel)) {
                  iMapView = wrapper.getBaseView();
                  break;
               }
            }
         }
      }
      return iMapView;
   }

   public AbstractBaseView getActiveBaseView() {
      return ((MyPagerAdapter) getAdapter()).getActiveView();
   }

   /**
    * Each of these forwarding calls does nothing when the adapter has no active view.
    */
   public void zoomIn() {
      AbstractBaseView bv = getActiveBaseView();
      if (bv != null) {
         bv.zoomIn();
      }
   }

   public void zoomOut() {
      AbstractBaseView bv = getActiveBaseView();
      if (bv != null) {
         bv.zoomOut();
      }
   }

   public void reInit() {
      AbstractBaseView bv = getActiveBaseView();
      if (bv != null) {
         bv.reInit();
      }
   }

   public void reInitMinMaxOnly() {
      AbstractBaseView bv = getActiveBaseView();
      if (bv != null) {
         bv.reInitCauseOfMinMaxChange();
      }
   }

   public void doPaintScreen() {
      AbstractBaseView bv = getActiveBaseView();
      if (bv != null) {
         bv.doPaintScreen();
      }
   }

   public OpenMapDataPanel getOpenMapDataPanel() {
      return ((MyPagerAdapter) getAdapter()).getOpenMapDataPanel();
   }

   public boolean isVtmViewActive() {
      return ((MyPagerAdapter) getAdapter()).isVtmViewActive();
   }
   
   public boolean isOpenMapDataPanelActive() {
      return ((MyPagerAdapter) getAdapter()).isOpenMapDataPanelActive();
   }

   public boolean isHRViewActive() {
      return ((MyPagerAdapter) getAdapter()).isHRViewActive();
   }

   public boolean isCADViewActive() {
      return ((MyPagerAdapter) getAdapter()).isCADViewActive();
   }

   public boolean isGearViewActive() {
      return ((MyPagerAdapter) getAdapter()).isGearViewActive();
   }

   public boolean isPOWViewActive() {
      return ((MyPagerAdapter) getAdapter()).isPOWViewActive();
   }

   public boolean isPSIViewActive() {
      return ((MyPagerAdapter) getAdapter()).isPSIViewActive();
   }

   public boolean isBtLeUUIDViewActive() {
      return ((MyPagerAdapter) getAdapter()).isBtLeUUIDViewActive();
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // The checks short-circuit, so when paging is disabled or the edge rule refuses the touch,
      // the ViewPager never sees the event and false is returned.
      return isPagingEnabled && isLeftRightEdge(ev) && super.onTouchEvent(ev);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      try {
         return isPagingEnabled && isLeftRightEdge(ev) && super.onInterceptTouchEvent(ev);
      } catch (Exception e) {
         // If the ViewPager throws while intercepting, returning true claims the gesture for the
         // pager instead of passing it to the child.
         return true;
      }
   }

   /**
    * Only down events on page 0 can be refused; every other event, and every event on later pages,
    * passes. Example: a width of 600 gives a band of 100, so a touch at x=50 or x=550 may start
    * paging while one at x=300 may not.
    */
   public boolean isLeftRightEdge(MotionEvent ev) {
      boolean u = true;
      final int action = ev.getAction();
      if (getCurrentItem() == 0) {
         switch (action & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN:
            // on the first page only touches near the left or right edge may start paging
            float x = ev.getX();
            float w = getWidth();
            if (x < w / 6 || x > w - (w / 6))
               return true;
            return false;
         default:
            break;
         }
      }
      return u;
   }

   /**
    * Set the enabled state of paging.
    *
    * @param enabled
    *            True if paging should be enabled, false if it should be
    *            disabled.
    */
   public void setPagingEnabled(boolean enabled) {
      isPagingEnabled = enabled;
   }

   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params) {
      // Children that already have a parent are ignored rather than added a second time.
      if (child.getParent() == null) {
         try {
            super.addView(child, index, params);
         } catch (IllegalStateException ise) {
            Log.d(LOG_TAG, "", ise);
         }
      }
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) {
      try {
         super.onRestoreInstanceState(state);
      } catch (IllegalStateException ise) {
         // A restore that names a fragment that no longer exists is logged by its message only;
         // other state errors are logged with the stack trace.
         if (ise.getMessage().indexOf("Fragment no longer exists for key") > -1) {
            Log.d(LOG_TAG, "" + ise.getMessage());
         } else {
            Log.d(LOG_TAG, "", ise);
         }
      }
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      try {
         super.onLayout(changed, l, t, r, b);
      } catch (IllegalStateException ise) {
         Log.d(LOG_TAG, "", ise);
      }
   }

   private class SideViewRefresher implements ViewPager.OnPageChangeListener {
      private boolean doUpdate = false;
      private GPSLoggerActivity act;

      public SideViewRefresher(GPSLoggerActivity ctx) {
         act = ctx;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
         // Arms a single repaint for the next scroll callback once a user drag begins.
         if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            doUpdate = true;
         }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         if (doUpdate) {
            // Disarmed at once, so only the first scroll callback of each drag schedules a
            // repaint, not every frame of the scroll.
            doUpdate = false;
            if (mHandler != null) {
               mHandler.postDelayed(() -> {
                  try {
                     // The page is looked up when the runnable runs 100 ms later, so a page that
                     // is gone by then is simply skipped.
                     FragmentViewWrapper wrapper = getMyPagerAdapter().iGenViewsByPosition.get(position);
                     if (wrapper != null) {
                        wrapper.getBaseView().doPaintScreen();
                     }
                  } catch (Throwable t) {
                  }
               }, 100);
            }
         }
      }

      @Override
      public void onPageSelected(int position) {
         try {
            if (MyViewPager.this.pagerMainOrSubIdx == 0 && act != null) {
               MyActionBarWrapper lActionBarWrapper = act.lActionBarWrapper;
               if (lActionBarWrapper != null) {
                  // 2 = tabs navigation mode
                  if (lActionBarWrapper.getNavigationMode() == 2) {
                     // A tab is only selected when that many tabs exist, and the -1 clears
                     // lActionBarSetSelectedNavigationItem. In other modes the position is stored
                     // in that field instead of being applied.
                     if (lActionBarWrapper.getNavigationItemCount() > position) {
                        lActionBarWrapper.setSelectedNavigationItem(position);
                        lActionBarWrapper.lActionBarSetSelectedNavigationItem = -1;
                     }
                  } else {
                     lActionBarWrapper.lActionBarSetSelectedNavigationItem = position;
                  }
               }
            }

            if (mHandler != null) {
               // Same delayed repaint as after a drag, so a page selected without a drag is also
               // redrawn.
               mHandler.postDelayed(new Runnable() {
                  public void run() {
                     try {
                        FragmentViewWrapper wrapper = getMyPagerAdapter().iGenViewsByPosition.get(position);
                        if (wrapper != null) {
                           wrapper.getBaseView().doPaintScreen();
                        }
                     } catch (Throwable t) {
                     }
                  };
               }, 100);
            }
         } catch (Throwable t) {
         }
      }
   }
}
