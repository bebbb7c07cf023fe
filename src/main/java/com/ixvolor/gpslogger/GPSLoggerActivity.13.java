package com.ixvolor.gpslogger;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.pager.FragmentViewWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.ColorFactory;
import com.ixvolor.gpslogger.view.MultiView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import java.util.HashMap;

public class GPSLoggerActivity extends BaseActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  
  // App
  LinearLayout lNavBar = null;
  private ImageButton vOverlayPanReset = null;
  private ImageButton vOverlayShowTargetLocation = null;
  /**
   * Also toggled by showClimbView. They decide whether pagers 1 and 2 are zoomed, painted and
   * scrolled to the current record.
   */
  public boolean mSubView1Visible = false, mSubView2Visible = false;
  
  // Loggerobject etc.
  private GPSLoggerCore _logger = null;
  private final Preferences _prefs = Preferences.getInstance();
  
  protected boolean mActivityIsVisibleForUser;
  
  /**
   * Index 0 is the main pager, and 1 and 2 are the two sub view pagers.
   */
  private MyViewPager[] mViewPagerContainer;
  
  /**
   * Maps a view id to its page index in the pagers. mViewConfigReverse maps a page index back to
   * the view id, which is what gets saved for the active pages.
   */
  private HashMap<Integer, Integer> mViewConfig;
  private HashMap<Integer, Integer> mViewConfigReverse;
  
  /**
   * Used by repaintViews to avoid nested painting and to remember a request that arrived during a
   * pass.
   */
  private volatile boolean iPaintInProgress, iNeedRepaint;
  
  /**
   * Both hold -1 when nothing is pending restore.
   */
  private int mViewToRestoreOnClimbViewHide;
  private int mSubViewToDisableOnClimbViewHide;
  
  // Status keys
  private static String STATE_KEY_SUBVIEW01VISIBLE;
  private static String STATE_KEY_SUBVIEW02VISIBLE;
  private static String STATE_KEY_ACTIVEVIEW0;
  private static String STATE_KEY_ACTIVEVIEW1;
  private static String STATE_KEY_ACTIVEVIEW2;
  
  /**
   * ensures <b>visibility</b> of current logged record in the given view.
   * @param vCurrentViewCache the view of one of the panels
   */
  public void ensureVisiblityOfCurrentRecord(AbstractBaseView vCurrentViewCache) {
    try {
      if (vCurrentViewCache != null) {
        // Views that don't support this are skipped, and any error is swallowed.
        if (vCurrentViewCache.IsSupportEnsureVisibility()) {
          vCurrentViewCache.ensureVisible();
        }
      }
    }
    catch (Throwable e) {
      // NOP
    }
  }
  
  /**
   * 'ensureVisiblity'-operation for all 3 views (ensures that the current
   * position is visible on display) <br> and then optionally repaints the
   * views.
   * @param vRepaint repaint the views afterwards
   */
  public void ensureVisiblityOfCurrentRecord(final boolean vRepaint) {
    try {
      // Nothing runs while the activity is hidden from the user, not even the requested repaint.
      if (mActivityIsVisibleForUser) {
        if (mViewPagerContainer != null) {
          // MainView
          ensureVisiblityAllPanels(mViewPagerContainer[0]);
          
          // Multiview 1
          if (this.mSubView1Visible) {
            ensureVisiblityAllPanels(mViewPagerContainer[1]);
          }
          
          // Multiview 2
          if (this.mSubView2Visible) {
            ensureVisiblityAllPanels(mViewPagerContainer[2]);
          }
        }
        if (vRepaint) {
          repaintViews();
        }
      }
    }
    catch (Throwable e) {
      // NOP
    }
  }
  
  /**
   * Applies to every page of the pager, not only the one on screen.
   */
  private void ensureVisiblityAllPanels(final MyViewPager vPager) {
    if (vPager != null) {
      for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
        if (f != null && f.getBaseView() != null) ensureVisiblityOfCurrentRecord(f.getBaseView());
      }
    }
  }
  
  public void resetAfterOpenMapDataProviderChange() {
    if (this.mViewPagerContainer != null) {
      AbstractBaseView v = mViewPagerContainer[0].getMap();
      if (v instanceof OpenMapDataPanel)
        ((OpenMapDataPanel) v).resetAfterOMDProviderChange();
      else if (v instanceof VtmMapView) {
        ((VtmMapView) v).resetAfterOMDProviderChange();
      }
      v = mViewPagerContainer[1].getMap();
      if (v instanceof OpenMapDataPanel)
        ((OpenMapDataPanel) v).resetAfterOMDProviderChange();
      else if (v instanceof VtmMapView) {
        ((VtmMapView) v).resetAfterOMDProviderChange();
      }
      v = mViewPagerContainer[2].getMap();
      if (v instanceof OpenMapDataPanel)
        ((OpenMapDataPanel) v).resetAfterOMDProviderChange();
      else if (v instanceof VtmMapView) {
        ((VtmMapView) v).resetAfterOMDProviderChange();
      }
    }
  }
  
  public void resetAfterOpenMapDataAddonDirIsSet() {
    if (mViewPagerContainer != null) {
      // Unlike resetAfterOpenMapDataProviderChange, only OpenMapDataPanel maps are reset here.
      // VtmMapView maps are left as they are.
      if (mViewPagerContainer[0].getMap() instanceof OpenMapDataPanel) ((OpenMapDataPanel) (mViewPagerContainer[0]
          .getMap())).resetAfterOMDProviderChange();
      if (mViewPagerContainer[1].getMap() instanceof OpenMapDataPanel) ((OpenMapDataPanel) (mViewPagerContainer[1]
          .getMap())).resetAfterOMDProviderChange();
      if (mViewPagerContainer[2].getMap() instanceof OpenMapDataPanel) ((OpenMapDataPanel) (mViewPagerContainer[2]
          .getMap())).resetAfterOMDProviderChange();
    }
  }
  
  private void setNightMode(final boolean vIsNightMode) {
    setNightModeInt(vIsNightMode, true);
  }
  
  private void setNightModeInt(final boolean vIsNightMode, final boolean vRepaint) {
    // The color factory is switched first and initColor runs before the views reload colors and
    // fonts, so every view picks up the new palette.
    ColorFactory.setNightMode(vIsNightMode, GPSLoggerActivity.this);
    
    initColor();
    
    if (this.mViewPagerContainer != null) {
      setNightMode(mViewPagerContainer[0]);
      setNightMode(mViewPagerContainer[1]);
      setNightMode(mViewPagerContainer[2]);
    }
    
    // The repaint is posted to mHandler with a 250 ms delay rather than run right away.
    if (vRepaint && mHandler != null) {
      mHandler.postDelayed(new Runnable() {
        
        @Override
        public void run() {
          repaintViews();
        }
      }, 250L);
    }
  }
  
  private void setNightMode(final MyViewPager vPager) {
    if (vPager != null) {
      for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
        if (f != null && f.getBaseView() != null)
          f.getBaseView().initColorsAndFonts(true);
      }
    }
  }
  
  /**
   * The main pager is always zoomed and the sub pagers only while visible, followed by a single
   * repaint.
   */
  public void zoomIn() {
    if (this.mViewPagerContainer != null) {
      if (mViewPagerContainer[0] != null) {
        mViewPagerContainer[0].zoomIn();
      }
      if (this.mSubView1Visible) {
        if (mViewPagerContainer[1] != null) {
          mViewPagerContainer[1].zoomIn();
        }
      }
      if (this.mSubView2Visible) {
        if (mViewPagerContainer[2] != null) {
          mViewPagerContainer[2].zoomIn();
        }
      }
      repaintViews();
    }
  }
  
  public void zoomOut() {
    if (this.mViewPagerContainer != null) {
      if (mViewPagerContainer[0] != null) {
        mViewPagerContainer[0].zoomOut();
      }
      if (this.mSubView1Visible) {
        if (mViewPagerContainer[1] != null) {
          mViewPagerContainer[1].zoomOut();
        }
      }
      if (this.mSubView2Visible & mViewPagerContainer[2] != null) {
        mViewPagerContainer[2].zoomOut();
      }
      repaintViews();
    }
  }
  
  public void showTargetLocation() {
    runOnUiThread(() -> {
      try {
          if (_logger != null) {
            GPSLoggerCore.CurrentDirectionRecordInfo info = _logger.getCurrentDirectionRecord();
            if (info.directionRec != null) {
              // The map is moved away from the current position, so the target button is hidden
              // and the pan-reset button is offered instead. All three pagers are moved, whether
              // or not the sub views are visible.
              vOverlayShowTargetLocation.setVisibility(View.GONE);
              ensureResetPanButtonIsVisible();
              if (mViewPagerContainer != null) {
                AbstractBaseView v = mViewPagerContainer[0].getMap();
                if (v instanceof OpenMapDataPanel)
                  ((OpenMapDataPanel) v).moveMapToLocation(info.directionRec);
                else if (v instanceof VtmMapView) {
                  ((VtmMapView) v).moveMapToLocation(info.directionRec);
                }
                v = mViewPagerContainer[1].getMap();
                if (v instanceof OpenMapDataPanel)
                  ((OpenMapDataPanel) v).moveMapToLocation(info.directionRec);
                else if (v instanceof VtmMapView) {
                  ((VtmMapView) v).moveMapToLocation(info.directionRec);
                }
                v = mViewPagerContainer[2].getMap();
                if (v instanceof OpenMapDataPanel)
                  ((OpenMapDataPanel) v).moveMapToLocation(info.directionRec);
                else if (v instanceof VtmMapView) {
                  ((VtmMapView) v).moveMapToLocation(info.directionRec);
                }
              }
            }
          }
      }
      catch (Exception e) {
        // NOP
      }
    });
  }
  
  public void resetPan() {
    try {
      // Pan mode is cleared on all three maps, and then the views scroll back to the current
      // record and repaint.
      vOverlayPanReset.setVisibility(View.GONE);
      if (mViewPagerContainer != null) {
        if (mViewPagerContainer[0].getMap() != null) {
          mViewPagerContainer[0].getMap().setPanMode(false);
        }
        if (mViewPagerContainer[1].getMap() != null) {
          mViewPagerContainer[1].getMap().setPanMode(false);
        }
        if (mViewPagerContainer[2].getMap() != null) {
          mViewPagerContainer[2].getMap().setPanMode(false);
        }
      }
      // The target button comes back only if there is a direction record to show.
      if (_logger != null && _logger.getCurrentDirectionRecord().directionRec != null)
        ensureShowTargetLocationOverlayButtonIsVisible();
      
      ensureVisiblityOfCurrentRecord(true);
    }
    catch (Exception e) {
      // NOP
    }
  }
  
  public void resetOnlyMinMaxOnAllPanels() {
    if (mViewPagerContainer != null) {
      if (mViewPagerContainer[0] != null) {
        mViewPagerContainer[0].reInitMinMaxOnly();
      }
      if (mViewPagerContainer[1] != null) {
        mViewPagerContainer[1].reInitMinMaxOnly();
      }
      if (mViewPagerContainer[2] != null) {
        mViewPagerContainer[2].reInitMinMaxOnly();
      }
    }
    // The pagers reset their min/max on the calling thread. The per-view recalculation runs on the
    // thread pool, and the repaint follows in onPostExecute on the UI thread.
    new AsyncTask<Void, Void, Void>() {
      
      @Override
      public void onPostExecute(final Void vResult) {
        repaintViews();
      }
      
      @Override
      protected Void doInBackground(final Void... vArg0) {
        if (mViewPagerContainer != null) {
          resetAllPanels(mViewPagerContainer[0]);
          resetAllPanels(mViewPagerContainer[1]);
          resetAllPanels(mViewPagerContainer[2]);
        }
        return null;
      }
      
      private void resetAllPanels(final MyViewPager vPager) {
        if (vPager != null) {
          for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
            if (f != null && f.getBaseView() != null) {
              try {
                // Each view is guarded on its own, so one failing view does not stop the rest.
                f.getBaseView().reInitCauseOfMinMaxChange();
              }
              catch (Throwable t) {
                // NOP
              }
            }
          }
        }
      }
      
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void resetAllPanels() {
    try {
      if (mViewPagerContainer != null) {
        if (mViewPagerContainer[0] != null) {
          mViewPagerContainer[0].reInit();
        }
        if (mViewPagerContainer[1] != null) {
          mViewPagerContainer[1].reInit();
        }
        if (mViewPagerContainer[2] != null) {
          mViewPagerContainer[2].reInit();
        }
      }
      // Per-view reInit runs on the thread pool after the pagers are reinitialized. The UI updates
      // then run in onPostExecute.
      new AsyncTask<Void, Void, Void>() {

        @Override
        public void onPostExecute(final Void vResult) {
          try {
            repaintViews();

            if (lNavBar != null) {
              // The nav bar is shown only in viewing mode with a loaded path holding at least one
              // timestamp.
              if (_logger.isViewingMode() && _logger._thePath != null && _logger._thePath.getTsCount() > 0) {
                lNavBar.setVisibility(View.VISIBLE);
                initNavBar(_logger._thePath);
              }
              else
                lNavBar.setVisibility(View.GONE);
            }

            if (vOverlayPanReset != null) vOverlayPanReset.setVisibility(View.GONE);
            // The target button stays visible only while a direction record exists.
            if (vOverlayShowTargetLocation != null && _logger.getCurrentDirectionRecord().directionRec == null)
              vOverlayShowTargetLocation.setVisibility(View.GONE);
            setLogText(_logger.getDisplayStringOfCurrentRecord(false, false));
            ensureVisiblityOfCurrentRecord(true);
          }
          catch (Throwable t) {
            // NOP
          }
        }

        @Override
        protected Void doInBackground(final Void... vArg0) {
          if (mViewPagerContainer != null) {
            resetAllPanels(mViewPagerContainer[0]);
            resetAllPanels(mViewPagerContainer[1]);
            resetAllPanels(mViewPagerContainer[2]);
          }
          return null;
        }

        private void resetAllPanels(final MyViewPager vPager) {
          if (vPager != null) {
            for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
              if (f != null && f.getBaseView() != null) {
                try {
                  f.getBaseView().reInit();
                }
                catch (Throwable t) {
                  // NOP
                }
              }
            }
          }
        }

      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    catch (Throwable t) {
      // NOP
    }
  
  }
  
  public void resetAllMultiViewPanels(final int mvNum) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      public void onPostExecute(final Void vResult) {
        repaintViews();
      }
      @Override
      protected Void doInBackground(final Void... vArg0) {
        if (mViewPagerContainer != null) {
          resetAllMVPanels(mViewPagerContainer[0]);
          resetAllMVPanels(mViewPagerContainer[1]);
          resetAllMVPanels(mViewPagerContainer[2]);
        }
        return null;
      }
      private void resetAllMVPanels(final MyViewPager vPager) {
        if (vPager != null) {
          for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
            if (f != null) {
              AbstractBaseView vv = f.getBaseView();
              // Only multi views whose mvID equals mvNum are reinitialized, but the repaint covers
              // all visible views.
              if (vv != null && vv instanceof MultiView && ((MultiView) vv).mvID == mvNum) vv.reInit();
            }
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  
  public void repaintViews() {
    try {
      // A repaint requested while one is running only sets iNeedRepaint, and the running pass then
      // paints once more. Several requests during one pass therefore collapse into a single extra
      // pass.
      if (!iPaintInProgress) {
        iPaintInProgress = true;
        if (mViewPagerContainer != null) {
          if (mViewPagerContainer[0] != null) {
            mViewPagerContainer[0].doPaintScreen();
          }
          if (this.mSubView1Visible) {
            if (mViewPagerContainer[1] != null) {
              mViewPagerContainer[1].doPaintScreen();
            }
          }
          if (this.mSubView2Visible) {
            if (mViewPagerContainer[2] != null) {
              mViewPagerContainer[2].doPaintScreen();
            }
          }
        }
        iPaintInProgress = false;
        // a repaint was requested while painting
        if (iNeedRepaint) {
          iNeedRepaint = false;
          repaintViews();
        }
      }
      else {
        iNeedRepaint = true;
      }
    } catch (Throwable t) {
      // NOP
    }
  }

  public void showClimbView(final boolean isMoving) {
    // 16: view id of the climb view
    if (mViewConfig.containsKey(16)) {
      // The preference names the pager that shows the climb view and is used as an index into
      // mViewPagerContainer, so it must be 0 to 2. A negative value turns the feature off, and a
      // non-numeric value makes parseInt throw.
      final int fViewNr = Integer.parseInt(_prefs
          .getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_AUTOCLIMBVIEW,
              R.string.DVAL_AUTOCLIMBVIEW));
      if (fViewNr > -1) {
        // Posted to mHandler so the pager and visibility changes run on the handler's thread
        // rather than the caller's.
        mHandler.post(() -> {
            if (isMoving) {
              // Cleared first so that only a sub view switched on right here is recorded for
              // hiding later.
              mSubViewToDisableOnClimbViewHide = -1;
              if (fViewNr == 1) {
                if (!mSubView1Visible) {
                  mSubView1Visible = true;
                  mSubViewToDisableOnClimbViewHide = fViewNr;
                  relayoutAfterSubviewChange();
                }
              }
              else 
                if (fViewNr == 2) {
                  if (!mSubView2Visible) {
                    mSubView2Visible = true;
                    mSubViewToDisableOnClimbViewHide = fViewNr;
                    relayoutAfterSubviewChange();
                  }
                }
              if (mViewPagerContainer[fViewNr] != null) {
                // Remembers the page shown before the switch so it can be restored when the climb
                // view is hidden.
                mViewToRestoreOnClimbViewHide = mViewPagerContainer[fViewNr].getCurrentItem();
                mViewPagerContainer[fViewNr].setCurrentItem(
                    mViewConfig.get(16), false);
                mViewPagerContainer[fViewNr].reInit();
              }
            }
            else {
              if (fViewNr == 1) {
                // The sub view is hidden again only if this method opened it and the climb view is
                // still its current page. A sub view the user opened, or one now showing another
                // page, stays visible.
                if (mSubView1Visible && mSubViewToDisableOnClimbViewHide == fViewNr) {
                  if (mViewPagerContainer[fViewNr] != null
                      && mViewPagerContainer[fViewNr].getCurrentItem() == mViewConfig
                      .get(16)) {
                    mSubView1Visible = false;
                    relayoutAfterSubviewChange();
                  }
                }
              }
              else 
                if (fViewNr == 2) {
                  if (mSubView2Visible && mSubViewToDisableOnClimbViewHide == fViewNr) {
                    if (mViewPagerContainer[fViewNr] != null
                        && mViewPagerContainer[fViewNr].getCurrentItem() == mViewConfig
                        .get(16)) {
                      mSubView2Visible = false;
                      relayoutAfterSubviewChange();
                    }
                  }
                }
              // -1 means no page was saved, so the pager stays where it is.
              if (mViewPagerContainer[fViewNr] != null
                  && mViewToRestoreOnClimbViewHide > -1) {
                mViewPagerContainer[fViewNr].setCurrentItem(mViewToRestoreOnClimbViewHide,
                    false);
              }
              mSubViewToDisableOnClimbViewHide = -1;
              mViewToRestoreOnClimbViewHide = -1;
            }
            // After every change, the sub view visibility, the view id of each pager's active page
            // and the pending restore values are written back to the logger's "main" bundle. The
            // restore keys are removed while they hold -1.
            Bundle guiStateBundle = _logger.getGuiBundle("main");
            if (guiStateBundle == null) guiStateBundle = new Bundle();
            guiStateBundle.putBoolean(STATE_KEY_SUBVIEW01VISIBLE, mSubView1Visible);
            guiStateBundle.putBoolean(STATE_KEY_SUBVIEW02VISIBLE, mSubView2Visible);
            guiStateBundle.putInt(STATE_KEY_ACTIVEVIEW0,
                mViewConfigReverse.get(mViewPagerContainer[0].getCurrentItem()));
            guiStateBundle.putInt(STATE_KEY_ACTIVEVIEW1,
                mViewConfigReverse.get(mViewPagerContainer[1].getCurrentItem()));
            guiStateBundle.putInt(STATE_KEY_ACTIVEVIEW2,
                mViewConfigReverse.get(mViewPagerContainer[2].getCurrentItem()));
            if (mSubViewToDisableOnClimbViewHide > -1) {
              guiStateBundle.putInt("mSubViewToDisableOnClimbViewHide",
                  mSubViewToDisableOnClimbViewHide);
            }
            else {
              guiStateBundle.remove("mSubViewToDisableOnClimbViewHide");
            }
            if (mViewToRestoreOnClimbViewHide > -1) {
              guiStateBundle.putInt("mViewToRestoreOnClimbViewHide",
                  mViewToRestoreOnClimbViewHide);
            }
            else {
              guiStateBundle.remove("mViewToRestoreOnClimbViewHide");
            }
            _logger.setGuiBundle("main", guiStateBundle);
        });
      }
    }
  }

}
