package com.ixvolor.gpslogger;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Main map activity. Overlays, nav bar and status text are built in code, and the activity listens
 * for preference changes. Every button goes into vImageButtons, and its default drawable goes into
 * vImageButtonDrawables at the same index.
 */
public class GPSLoggerActivity extends BaseActivity
                               implements SharedPreferences.OnSharedPreferenceChangeListener
{

    //Layouts
    LinearLayout lNavBar                        =null;
    public  MyActionBarWrapper lActionBarWrapper=null;//wrapped to handle overlay smoothly
    //Layout views / buttons
    private ArrayList<ImageButton> vImageButtons=null;//all buttons get included here
    /**
     * Index-aligned with vImageButtons. Each gen method adds one drawable per button, in the same
     * order as the buttons. Adding a button to one list without the other shifts every later
     * pairing.
     */
    private ArrayList<Integer> vImageButtonDrawables=null;//default drawables of all buttons
    private AutoHideOverlay   lOverlayTopRight   =null;
    private LinearLayout      lOverlayTopLeft2   =null;
    private AutoHideOverlay   lOverlayTopLeft    =null;
    private AutoHideOverlay   vMapControls       =null;
    private AutoHideOverlay   lNavOverlayContainer=null;

    private ImageButton       vOverlayPause                 =null;
    private ImageButton       vOverlayStart                 =null;
    private ImageButton       vOverlayMenu                  =null;
    private ImageButton       vOverlayPanReset              =null;
    private ImageButton       vOverlayShowTargetLocation    =null;

    
    
    public TextView           vTextlogStatus      =null;
    private TextView          vNavPosInfo         =null;
    private SeekBar           vSeekbar            =null;



    //ui layout settings
    private boolean mAutoHideMainControl= false;


    //gps Logger core,logging, positioning and such
    private GPSLoggerCore _logger=null;

    //Preferences
    final private Preferences _prefs= Preferences.getInstance();

    //nav bar button listeners
    private final View.OnTouchListener navButtonTouchLisener;
    private final View.OnClickListener navButtonKlickLisener;

    public boolean mMapControlsJustBecomingVisible;
    private volatile boolean keepOptionsPanel;
    private float _defaultFontSize;

    //view pagers and user view configuration
    private MyViewPager[] mViewPagerContainer;
    private ArrayList<String> mUserViewConfig;
    private HashMap<Integer, Integer> mViewConfig;
    private HashMap<Integer, Integer> mViewConfigReverse;

    //Settings
    private static DisplayMetrics dm=null;
    
    /**
     * Entry point for touches on the views. DOWN shows the overlays, and UP or CANCEL only starts
     * their hide timeouts, so controls stay up while a finger is down.
     */
    public  void onViewTouchEvent(MotionEvent ev){
        if(ev.getPointerCount()<=1){//ignore touch events with more than one finger

            // Assumes all three pagers were created and filled before the first touch arrives; an
            // unset slot throws here.
            final AbstractBaseView    v0=mViewPagerContainer[0].getActiveBaseView();
            final AbstractBaseView    v1=mViewPagerContainer[1].getActiveBaseView();
            final AbstractBaseView    v2=mViewPagerContainer[2].getActiveBaseView();

            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:

                    // lActionBarWrapper must be set whenever lOverlayTopRight is. The top right
                    // overlay is only driven by touch when auto hide is on and the action bar is
                    // hidden.
                    if(lOverlayTopRight!=null && !lActionBarWrapper.isShowing() && mAutoHideMainControl){
                        lOverlayTopRight.showControls();
                    }
                    if(lOverlayTopLeft!=null && showMapTypeToggle(v0, v1, v2)){
                        lOverlayTopLeft.showControls();
                    }
                    if(vMapControls!=null && showZoomControls(v0, v1, v2)){
                        mMapControlsJustBecomingVisible=vMapControls.showControls();//do not auto hide controlls right after becoming visible
                    }
                    if(lNavOverlayContainer!=null && _logger!=null){
                        Path p=_logger.getNavigationPath();
                        // The nav overlay appears only for a navigation path without turn-by-turn
                        // info. With no path, or with turn-by-turn data, touches leave it alone.
                        if(p!=null  && !p.hasTurnByTurnNavInfo()){
                            lNavOverlayContainer.showControls();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(lOverlayTopRight!=null && !lActionBarWrapper.isShowing() && mAutoHideMainControl){
                        // Uses an explicit 10 s timeout rather than the default one the other
                        // overlays get.
                        lOverlayTopRight.showControlsWithTimeout(10000L);
                    }
                    if(lOverlayTopLeft!=null && showMapTypeToggle(v0, v1, v2)){
                        lOverlayTopLeft.showControlsWithTimeout();
                    }
                    if(vMapControls!=null && showZoomControls(v0, v1, v2)){
                        vMapControls.showControlsWithTimeout();
                    }
                    if(lNavOverlayContainer!=null && _logger!=null){
                        Path p=_logger.getNavigationPath();
                        if(p!=null  && !p.hasTurnByTurnNavInfo()){
                            lNavOverlayContainer.showControlsWithTimeout();
                        }
                    }
                    break;
            }
        }
    }


    //build layout with overlays
    @SuppressWarnings("ResourceType")
    private LinearLayout genOverlayBottom(){

            //Bottom Left overlay
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            // Spans the full width at the bottom. The nav overlay sits left, a weighted spacer in
            // the middle, and map controls right.
            llp.rightMargin=0;
            llp.bottomMargin = 0;

            LinearLayout lOverlayBottom =new LinearLayout(this);
                         lOverlayBottom.setId(R.id.lOverlayBottom);
                         lOverlayBottom.setLayoutParams(llp);
            
            //  insert nav overlay
                 //nav overlay
                 LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                 llp0.gravity = Gravity.BOTTOM;
               // The field is assigned here, so onViewTouchEvent and the click handlers below only
               // see it after this method has run.
               lNavOverlayContainer=new AutoHideOverlay(this);
               lNavOverlayContainer.setLayoutParams(llp0);
               lNavOverlayContainer.setPadding(0,0,0,(int) getPixel(5));
               lNavOverlayContainer.setOrientation(LinearLayout.VERTICAL);
               

               
               // llp1 and llp2 are each shared by several buttons in both overlays; changing a
               // field on one changes every button using it.
               LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
               llp1.gravity = Gravity.BOTTOM;
               LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
               llp2.gravity = Gravity.BOTTOM;
                        

                // Negative 3 dp margins pull stacked buttons together. The cast applies before the
                // negation: at density 2.0, getPixel(3)=6.0, so the margin is -6 px.
                llp1.bottomMargin= (int) getPixel(3)*-1;//disable effects of "+space"   
                llp2.topMargin= (int) getPixel(3)*-1;//disable effects of "+space"   
                ImageButton vNavNextPoint = new ImageButton(this,null);
                            vNavNextPoint.setLayoutParams(llp1);
                            // Drawable added right before its button is added to vImageButtons,
                            // which keeps both lists aligned.
                            vImageButtonDrawables.add(R.drawable.ic_menu_play_clip);
                            vNavNextPoint.setContentDescription(getString(R.string.navNextPoint));
                            vNavNextPoint.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Restarts the hide timer first, so the overlay stays up after
                                    // the tap even when no logger exists.
                                    lNavOverlayContainer.showControlsWithTimeout();
                                    
                                    // Without a logger the tap only restarts the hide timer.
                                    if(_logger!=null){
                                        _logger.classicNavGetNextNavigationPointCalledFromGUI();
                                        repaintViews();
                                    }
                                }
                            });
                lNavOverlayContainer.addView(vNavNextPoint);
                vImageButtons.add(vNavNextPoint);

                ImageButton vNavReset = new ImageButton(this,null);
                            vNavReset.setLayoutParams(llp2);
                            vImageButtonDrawables.add(android.R.drawable.ic_menu_revert);
                            vNavReset.setContentDescription(getString(R.string.navReset));
                            vNavReset.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {

                                    lNavOverlayContainer.showControlsWithTimeout();

                                    if(_logger!=null){
                                        _logger.getNavigationReset();
                                        repaintViews();
                                    }
                                    
                                }
                            });
                lNavOverlayContainer.addView(vNavReset);
                vImageButtons.add(vNavReset);
                
            lOverlayBottom.addView(lNavOverlayContainer);
            //nav controll overlay is hidden by default
            lNavOverlayContainer.setVisibility(View.GONE);

            //    insert map controll overlay
                LinearLayout lSpace = new LinearLayout(this);
                // Weight 1 in a horizontal LinearLayout takes all leftover width and pushes
                // vMapControls to the right edge.
                lSpace.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));
                lOverlayBottom.addView(lSpace);
                    
                //MapControls overlay (container for the map control buttons)
               vMapControls=new AutoHideOverlay(this);
               // Reuses llp0 from the nav overlay; both containers share one LayoutParams object.
               vMapControls.setLayoutParams(llp0);
               vMapControls.setPadding(0,0,0,(int) getPixel(5));
               vMapControls.setOrientation(LinearLayout.VERTICAL);


               
               //mapControl button 1  
                vOverlayShowTargetLocation=new ImageButton(this,null);
                vOverlayShowTargetLocation.setLayoutParams(llp2);
                vImageButtonDrawables.add(android.R.drawable.ic_menu_myplaces);
                vOverlayShowTargetLocation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        vMapControls.showControlsWithTimeout();
                        showTargetLocation();
                    }
                });
                vMapControls.addView(vOverlayShowTargetLocation);
                vImageButtons.add(vOverlayShowTargetLocation);
                // Starts hidden; the other map control buttons are visible from the start.
                vOverlayShowTargetLocation.setVisibility(View.GONE);
             

                //mapControl button 2
                vOverlayPanReset=new ImageButton(this,null);
                vOverlayPanReset.setLayoutParams(llp2);
                vImageButtonDrawables.add(android.R.drawable.ic_menu_mylocation);
                vOverlayPanReset.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        vMapControls.showControlsWithTimeout();
                        resetPan();
                    }
                });
                
                vMapControls.addView(vOverlayPanReset);
                vImageButtons.add(vOverlayPanReset);
                vOverlayPanReset.setVisibility(View.GONE);
               

                //mapControl button 3
                ImageButton vZoomIn =new ImageButton(this,null);
                            vZoomIn.setLayoutParams(llp1);
                            vImageButtonDrawables.add(R.drawable.ic_menu_zoom_plus);
                            vZoomIn.setContentDescription(getString(R.string.zoomIn));
                            vZoomIn.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    vMapControls.showControlsWithTimeout();
                                    zoomIn();
                                }
                            });
                // Here the button is added to vImageButtons before vMapControls. The list order,
                // not the view order, is what has to match vImageButtonDrawables.
                vImageButtons.add(vZoomIn);
                vMapControls.addView(vZoomIn);
                     
                //mapControl button 4
                ImageButton vZoomOut = new ImageButton(this, null);
                        vZoomOut.setLayoutParams(llp2); 
                        vImageButtonDrawables.add(R.drawable.ic_menu_zoom_minus);
                        vZoomOut.setContentDescription(getString(R.string.zoomOut));
                        vZoomOut.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                vMapControls.showControlsWithTimeout();
                                zoomOut();
                            }
                        });
                vImageButtons.add(vZoomOut);             
                vMapControls.addView(vZoomOut);
                //  finalize map control overlay
                lOverlayBottom.addView(vMapControls);
                                 
            return lOverlayBottom;
        }
    private LinearLayout genOverlayTopRightLine1(){
            FrameLayout.LayoutParams llp=new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT);
            // Raw pixel margins, not dp, unlike the getPixel based values in the bottom overlay.
            llp.rightMargin = 5;
            llp.topMargin   = 5;


            lOverlayTopRight= new AutoHideOverlay(this);
            // The id is what the RelativeLayout rules in genOverlayTopRightLine2 and
            // genOverlayTopRightLine3 refer to. All three overlays must share the same
            // RelativeLayout parent for BELOW and ALIGN_RIGHT to resolve.
            lOverlayTopRight.setId(R.id.lOverlayTopRight);
            lOverlayTopRight.setLayoutParams(llp);


            
            // 1st row
            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            vOverlayPause = new ImageButton(this,null);
            vOverlayPause.setId(R.id.vOverlayPauseUnPause);
            vOverlayPause.setLayoutParams(llp2);
            vImageButtonDrawables.add(android.R.drawable.ic_media_pause);
            vOverlayPause.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    togglePause();
                }
            });
            vImageButtons.add(vOverlayPause);
            lOverlayTopRight.addView(vOverlayPause);

            vOverlayStart = new ImageButton(this,null);
            vOverlayStart.setId(R.id.vOverlayStopStart);
            vOverlayStart.setLayoutParams(llp2);
            vImageButtonDrawables.add(R.drawable.ic_media_stop);
            vOverlayStart.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startOrStopLoggingService();
                }
            });
            vImageButtons.add(vOverlayStart);

            lOverlayTopRight.addView(vOverlayStart);


            // Must run after lOverlayTopRight exists, because the menu button is appended to it,
            // ending up after pause and start.
            includeMenuOverlay(llp2);

            // Hidden until a touch shows it, or the auto hide logic does.
            lOverlayTopRight.setVisibility(View.GONE);
            
            return    lOverlayTopRight;
        }

    private LinearLayout genOverlayTopRightLine2(){
        RelativeLayout.LayoutParams rp= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
                                 // Line 2 sits under line 1 and is right-aligned with it. Line 3
                                 // stacks under line 2 the same way.
                                 rp.addRule(RelativeLayout.BELOW,R.id.lOverlayTopRight);
                                 rp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.lOverlayTopRight);
                                 rp.topMargin=5;
               
       LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                              
       lOverlayTopLeft = new AutoHideOverlay(this);
       lOverlayTopLeft.setId(R.id.lOverlayTopLeft);
       lOverlayTopLeft.setLayoutParams(rp);
       ImageButton vOverlayMapType= new ImageButton(this,null);
       vOverlayMapType.setId(R.id.vOverlayMapType);
       vOverlayMapType.setLayoutParams(llp2);
       vImageButtonDrawables.add(android.R.drawable.ic_menu_mapmode);
       vOverlayMapType.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                lOverlayTopLeft.showControlsWithTimeout();
                toggleMapType();
            }
        });
        vImageButtons.add(vOverlayMapType);
       lOverlayTopLeft.addView(vOverlayMapType);
        return lOverlayTopLeft;
      }
    private LinearLayout genOverlayTopRightLine3(){
        RelativeLayout.LayoutParams rp= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Anchored to lOverlayTopLeft, so genOverlayTopRightLine2 must
                                    // create its id in the same parent.
                                    rp.addRule(RelativeLayout.BELOW,R.id.lOverlayTopLeft);
                                    rp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.lOverlayTopRight);
                                    rp.topMargin=5;
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                
        //plain layout, not an auto hide overlay - don't use a "swipe-in" ui style
        lOverlayTopLeft2 = new LinearLayout(this);
        lOverlayTopLeft2.setId(R.id.lOverlayTopLeft2);
        lOverlayTopLeft2.setLayoutParams(rp);
       ImageButton vOverlaySilence= new ImageButton(this,null);
       vOverlaySilence.setId(R.id.vOverlaySilence);
       vOverlaySilence.setLayoutParams(llp2);
       vImageButtonDrawables.add(R.drawable.ic_outline_speaker_notes_off_32px);//speaker notes off
       vOverlaySilence.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The tap is ignored while no logger exists.
                if(_logger!=null){
                    _logger.dFlyCancelAnyTTS();
                }
            }
        });
       vImageButtons.add(vOverlaySilence);
       lOverlayTopLeft2.addView(vOverlaySilence);
       lOverlayTopLeft2.setVisibility(View.GONE);
        return lOverlayTopLeft2;
      }

    private void includeMenuOverlay(LinearLayout.LayoutParams llp){
        //including the [tree] dot(s) overlay button (if needed)
        //this hack takes care about the 'honeycomb' and 'lollipop' style of devices withu the [...] button.  
               
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            
            // Same as "!hasMenuKey || SDK_INT > 20". For example, API 19 with a hardware menu key
            // adds no button, and API 21+ always adds one. When skipped, vOverlayMenu stays null
            // and neither list gets an entry, so they stay aligned.
            if(!hasMenuKey || (Build.VERSION.SDK_INT>20&& hasMenuKey)){
                vOverlayMenu = new ImageButton(this, null);
                vOverlayMenu.setId(R.id.vOverlayMenu);
                vOverlayMenu.setLayoutParams(llp);
                vImageButtonDrawables.add(R.drawable.ic_menu_moreoverflow);
                vOverlayMenu.setContentDescription(getString(R.string.nav_back));
                vOverlayMenu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before openOptionsMenu so the flag is already true by the time the
                        // panel opens.
                        keepOptionsPanel=true;
                        openOptionsMenu(vOverlayMenu);
                    }
                });
                vImageButtons.add(vOverlayMenu);
                lOverlayTopRight.addView(vOverlayMenu);
            }
        
    }





    private void genLogStatus(){
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        vTextlogStatus= new TextView(this);
        vTextlogStatus.setPadding(5,2,5,2);
        vTextlogStatus.setLayoutParams(ll);
        vTextlogStatus.setId(R.id.logStatusText);
        vTextlogStatus.setIncludeFontPadding(true);
        vTextlogStatus.setClickable(false);
        vTextlogStatus.setFocusable(false);
        vTextlogStatus.setVerticalScrollBarEnabled(false);
        vTextlogStatus.setHorizontalScrollBarEnabled(false);
        vTextlogStatus.setText(getText(R.string.gpslogger_gps_status_info));
        // Must come before getTextSize below, since the text appearance sets the size that is
        // read.
        vTextlogStatus.setTextAppearance(this, android.R.style.TextAppearance_Small);
        vTextlogStatus.setVisibility(View.VISIBLE);

        
        // Keeps the unscaled size in pixels so later scaling always starts from the base. The
        // scaled size is set in px, because an sp unit would scale it a second time. For example,
        // 14 px with factor 1.5 becomes 21 px.
        _defaultFontSize = vTextlogStatus.getTextSize(); 
        vTextlogStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, _defaultFontSize * _prefs.getFontSizeFactor());

    }

    private void genNavBar(){
        LinearLayout.LayoutParams    llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lNavBar = new LinearLayout(this,null);
        lNavBar.setOrientation(LinearLayout.VERTICAL);
        lNavBar.setLayoutParams(llp);
        lNavBar.setId(R.id.navBar);

        
        //add seek bar above NavRow (always full width) 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                             lp.leftMargin  =5;
                             lp.rightMargin =5;
                                 // Drawable lookup by id alone needs API 21 or later; older
                                 // versions keep zero vertical margins.
                                 if (   Build.VERSION.SDK_INT >= 21){
                                     // A quarter of the button background height goes above and
                                     // below the seek bar. A 48 px drawable gives 12 px each side.
                                     lp.topMargin=lp.bottomMargin=getDrawable(R.drawable.mapbutton_background).getIntrinsicHeight()/4;
                                 }
                             
        vSeekbar= new SeekBar(this,null);
        vSeekbar.setLayoutParams(lp);
        vSeekbar.setId(R.id.seekBar);
        vSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits the final position once, when the finger lifts, with true.
                GPSLoggerActivity.this.setSeekPathPosition(seekBar.getProgress(),true);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, with false. Progress set from code never calls
                // back into setSeekPathPosition.
                if (fromUser){
                    GPSLoggerActivity.this.setSeekPathPosition(progress,false);
                }
            }
        });
        lNavBar.addView(vSeekbar);
        
        
        LinearLayout.LayoutParams navlp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                      navlp.gravity= Gravity.CENTER_HORIZONTAL;
                                      navlp.leftMargin=5;
                                      navlp.rightMargin=5;
                                      navlp.bottomMargin=5;

        LinearLayout ll = new LinearLayout(this, null);
        ll.setLayoutParams(navlp);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp3= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                  lp3.gravity= Gravity.CENTER;


        ImageButton btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_start);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_previous);
        btn.setContentDescription(getString(R.string.nav_start));
        // All nav buttons share one touch listener and one click listener, and the listeners tell
        // the buttons apart by view id.
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);

        
        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_fback);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_rew);
        btn.setContentDescription(getString(R.string.nav_fback));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);

        
        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_back);
        btn.setLayoutParams(lp3);
        // A placeholder entry is still added for this button so later indexes in
        // vImageButtonDrawables keep matching vImageButtons.
        vImageButtonDrawables.add(Integer.MIN_VALUE);
        btn.setContentDescription(getString(R.string.nav_back));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);


        LinearLayout.LayoutParams lp2= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                  lp2.gravity= Gravity.CENTER;
                                  lp2.topMargin=5;
                                  lp2.leftMargin=5;
                                  lp2.bottomMargin=5;
                                  lp2.rightMargin=5;


        // Sits between the back and forward buttons; GONE takes no space until it is shown.
        vNavPosInfo = new TextView(this);
        vNavPosInfo.setLayoutParams(lp2);
        vNavPosInfo.setId(R.id.navPosInfo);
        vNavPosInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        vNavPosInfo.setTextAppearance(this, android.R.style.TextAppearance_Small);
        vNavPosInfo.setVisibility(View.GONE);//hidden by default
        ll.addView(vNavPosInfo);

        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_forward);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_play);
        btn.setContentDescription(getString(R.string.nav_forward));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);


        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_fforward);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_ff);
        btn.setContentDescription(getString(R.string.nav_fforward));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);

        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_end);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_next);
        btn.setContentDescription(getString(R.string.nav_end));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);



        lNavBar.addView(ll);
        // The whole nav bar, seek bar included, starts hidden.
        lNavBar.setVisibility(View.GONE);

   }

    //converts dp to pixels (display metrics are cached on first use)
    protected float getPixel(int i) {
        // Cached in a static, so every instance uses the metrics read the first time.
        if (dm == null) {
            dm = getResources().getDisplayMetrics();
        }

        // dp to px is dp times density. For example, 5 dp at density 2.0 gives 10.0 px; callers
        // truncate with a cast.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, i, dm);
    }

    
    
    /**
     * Builds the mapping between the user's chosen view ids and pager indexes. mViewConfig and
     * mViewConfigReverse must already exist; this method only adds entries.
     */
    private void genViews(){
        // Exactly three pagers; onViewTouchEvent reads slots 0 to 2 directly.
        mViewPagerContainer=new MyViewPager[3];
        // Copied into a new list so sorting doesn't reorder the collection from the preferences.
        mUserViewConfig= new ArrayList<String>(_prefs.getUserActiveViews());
        // Sorts numerically, so "10" comes after "2" rather than before it as in string order. An
        // entry that isn't an integer makes parseInt throw NumberFormatException.
        Collections.sort( mUserViewConfig, new Comparator<String>(){
            @Override
            public int compare(final String o1, final String o2) {
                Integer n1=Integer.parseInt(o1);
                Integer n2=Integer.parseInt(o2);
            return n1 > n2 ? 1 : (n1==n2 ? 0 : -1);
            }});
        
        
        // With nothing selected, view "0" is used so at least one index gets mapped.
        if(mUserViewConfig.size()==0){ //just in case nothing is selected
            mUserViewConfig.add("0");
        }
        
        
        //map user view ids to pager indexes and back
        int i=0;
        // The index is the position in sorted order. For example, {"3","1"} sorts to 1,3, giving
        // mViewConfig {1→0, 3→1} and mViewConfigReverse {0→1, 1→3}. A duplicate id keeps its last
        // index in mViewConfig, while mViewConfigReverse gets both.
        for(String n:mUserViewConfig){
            int new_int=Integer.parseInt(n);
            mViewConfig.put(new_int, i);//user to idx
            mViewConfigReverse.put(i, new_int);//idx to user
            i++;
        }
        
    }

    }
