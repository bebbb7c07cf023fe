/*
 * Abstract base view for the logger's panels; the constructor casts this to AbstractBaseViewImpl,
 * so each concrete subclass has to be one. Building a view resolves its colours from ColorFactory
 * and the night-mode preferences, sizes the scale font from the status text size, installs touch
 * handling, and adds the instance to a static weak set so that the static methods can refresh
 * every live view. The touch listener turns one-finger drags, flings and pinches into pan,
 * zoomInTouch and zoomOutTouch calls, and for map panels it disables the activity's pager during a
 * gesture. onDraw passes the work to doPaintView, and doPaintScreen first applies a pending
 * re-init from preference changes, then invalidates on the right thread.
 */
package com.ixvolor.gpslogger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.gui.OnSwipeTouchListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class GPSLoggerView extends View
{
	protected static final String LOG_TAG = "GPSLoggerView";

	/**
	 * These resolved ARGB colour ints are filled by initColorsAndBaseViewFonts and computed again
	 * whenever that method runs for all instances.
	 */
	public int FORGROUND_COLOR;
	public  int CURRENT_REC_COLOR;
	public int LINK_COLOR;
	protected int LINK_NAV_COLOR;
	protected int PAUSED_LINK_COLOR;
	protected int AXIS_COLOR;
	public int BACKGROUND_COLOR;
	protected int WAYPOINT_COLOR;
	protected int deviderColor;

	/**
	 * p1 and primaryPaint refer to the same Paint object, as do p2 and secondaryPaint, so a change
	 * made through either name affects both.
	 */
	protected Paint p1, primaryPaint;

  protected Paint p2, secondaryPaint;

  public boolean supportEnsureVisibility = false;

  protected Context mContext = null;
  protected GPSLoggerCore _logger;
	protected GPSLoggerActivity _mcp;

	private  OnSwipeTouchListener ostl;

	/**
	 * This set is shared by all instances and is read and written only while synchronized on
	 * itself. It holds them weakly, so views that were replaced are dropped once collected.
	 */
	private static Set<GPSLoggerView> mInstances = Collections.newSetFromMap(new WeakHashMap<GPSLoggerView, Boolean>());

	public int _mainOrSubIdx;
	/**
	 * It is static and set from the first view's resources; getPixel falls back to raw values
	 * until it is set.
	 */
	protected static DisplayMetrics dm = null;


	/**
	 * Each pair of names refers to the same shared typeface.
	 */
	protected static Typeface f1 = Typeface.defaultFromStyle(Typeface.NORMAL), regularTypeface = f1;
	protected static Typeface f2 = Typeface.defaultFromStyle(Typeface.BOLD), boldTypeface = f2;

	protected final int BOLDFONTALPHA = 96;

	// Canvas Width and Height
	protected float _width = 0f;
	protected float _height = 0f;
	/**
	 * This is non-null only for an OpenMapDataPanel built with touch handling, and it decides
	 * whether fling, long press and single click do anything.
	 */
	private Scroller mScroller = null;

	protected float defStrokeWitdh = 1;
	protected float statusFSize = -1;
	protected Paint scaleFont = null;
	protected float scaleFontDim1 = Float.NaN;

	/**
	 * These hold the last scroller position seen, so computeScroll pans by the step since the
	 * previous frame.
	 */
	private float lastX = 0;
	private float lastY = 0;
	/**
	 * The fling is started with absolute speeds, so the direction of each axis is stored here and
	 * applied again when panning.
	 */
	private boolean inverseX = false;
	private boolean inverseY = false;

	/**
	 * set to true by a pinch gesture to let the posted zoom steps run; cleared on the next touch down
	 */
	private boolean _continuesZoom = false;
	/**
	 * The flag is checked when the step runs, so a touch-down that clears it cancels zoom steps
	 * that are queued but have not run yet.
	 */
	private Runnable zoomInRunnable = () ->
	  {
	    if (_continuesZoom)
	      ((AbstractBaseViewImpl) this).zoomInTouch();
	  };
	private Runnable zoomOutRunnable = () ->
	  {
	    if (_continuesZoom)
	      ((AbstractBaseViewImpl) this).zoomOutTouch();
	  };

	protected boolean viewIsPanning = false;


	/**
	 * flag to re-init the view on the next doPaintScreen call after preference changes
	 */
	protected boolean _needRefreshCauseOfPrefChanges = false;

	// -----------------------------------------------
	// ---------- OVERRIDEN METHODS / STATIC ---------
	// -----------------------------------------------

	public GPSLoggerView(final Context context, final AttributeSet attrs, int mainOrSubIdx)
	{
		super(context, attrs);

		mContext = context;
		
		_logger = GPSLoggerCore.getInstance();
		_mainOrSubIdx = mainOrSubIdx;

		if (dm == null )
      dm =  context.getResources().getDisplayMetrics();

		initColorsAndBaseViewFonts();

		// Font sizes follow the activity's status TextView when it exists; otherwise a default
		// TextView's text size is used.
		if (context instanceof GPSLoggerActivity)
    {
      _mcp = (GPSLoggerActivity) context;
      if (_mcp.vTextlogStatus != null)
        resetFontSizes(_mcp.vTextlogStatus.getTextSize());
    }
		else
      resetFontSizes(new TextView(context).getTextSize());

		// An index of -99 creates a view without any touch listener or scroller.
		if (mainOrSubIdx != -99)
		{
			// ----- touch handling -----------------
			generateTouch(context);

			if (this instanceof OpenMapDataPanel)
			  mScroller = new Scroller(context);
		}

		((AbstractBaseViewImpl) this).resetPreferencesInt();

    // The view is registered last, so the broadcast methods below reach it only once its paints
    // and preferences are set.
    synchronized (mInstances)
    {
      mInstances.add(this);
    }
	}

	private void initColorsAndBaseViewFonts()
  {
    // p1 serves as a scratch paint that turns each ARGB array into a colour int, which is why it
    // ends up holding the waypoint colour; its colour is set again before drawing. The foreground
    // colour must be resolved before the night-mode axis and link colours, because both are
    // derived from it.
    p1 = primaryPaint = new Paint();
    p1.setStyle(Paint.Style.STROKE);
    p1.setAntiAlias(true);

    p2 = secondaryPaint = new Paint();
    p2.setStyle(Paint.Style.STROKE);
    p2.setAntiAlias(true);

    defStrokeWitdh = p1.getStrokeWidth();
    p2.setStrokeWidth(defStrokeWitdh);

    p1.setARGB(ColorFactory.ideviderColor[0], ColorFactory.ideviderColor[1], ColorFactory.ideviderColor[2], ColorFactory.ideviderColor[3]);
    deviderColor = p1.getColor();

    p1.setARGB(ColorFactory.iBACKGROUND_COLOR[0], ColorFactory.iBACKGROUND_COLOR[1], ColorFactory.iBACKGROUND_COLOR[2], ColorFactory.iBACKGROUND_COLOR[3]);
    BACKGROUND_COLOR = p1.getColor();

    p1.setARGB(ColorFactory.iFORGROUND_COLOR[0], ColorFactory.iFORGROUND_COLOR[1], ColorFactory.iFORGROUND_COLOR[2], ColorFactory.iFORGROUND_COLOR[3]);
    FORGROUND_COLOR = p1.getColor();
    if (ColorFactory.isNightMode())
    {
      FORGROUND_COLOR = Preferences.getInstance().getInt(R.string.PKEY_NIGHTMODECOLORTHEME);
      // If the integer preference yields -1, the colour is parsed instead from the string value of
      // the same key, using the default resource value.
      if (FORGROUND_COLOR == -1)
        FORGROUND_COLOR = Color.parseColor(Preferences.getInstance().getString(R.string.PKEY_NIGHTMODECOLORTHEME, R.string.DVAL_NIGHTMODECOLORTHEME));
    }

    p1.setARGB(ColorFactory.iAXIS_COLOR[0], ColorFactory.iAXIS_COLOR[1], ColorFactory.iAXIS_COLOR[2], ColorFactory.iAXIS_COLOR[3]);
    AXIS_COLOR = p1.getColor();
    if (ColorFactory.isNightMode())
    {
      // In night mode the axis takes the foreground's RGB with alpha 200, and links use alpha 164
      // further down.
      p1.setARGB(200, Color.red(FORGROUND_COLOR), Color.green(FORGROUND_COLOR), Color.blue(FORGROUND_COLOR));
      AXIS_COLOR = p1.getColor();
    }

    p1.setARGB(ColorFactory.iLINK_COLOR[0], ColorFactory.iLINK_COLOR[1], ColorFactory.iLINK_COLOR[2], ColorFactory.iLINK_COLOR[3]);
    LINK_COLOR = p1.getColor();
    if (ColorFactory.isNightMode())
    {
      p1.setARGB(164, Color.red(FORGROUND_COLOR), Color.green(FORGROUND_COLOR), Color.blue(FORGROUND_COLOR));
      LINK_COLOR = p1.getColor();
    }

    p1.setARGB(ColorFactory.iLINK_NAV_COLOR[0], ColorFactory.iLINK_NAV_COLOR[1], ColorFactory.iLINK_NAV_COLOR[2], ColorFactory.iLINK_NAV_COLOR[3]);
    LINK_NAV_COLOR = p1.getColor();

    p1.setARGB(ColorFactory.iPAUSED_LINK_COLOR[0], ColorFactory.iPAUSED_LINK_COLOR[1], ColorFactory.iPAUSED_LINK_COLOR[2], ColorFactory.iPAUSED_LINK_COLOR[3]);
    PAUSED_LINK_COLOR = p1.getColor();

    p1.setARGB(ColorFactory.iCURRENT_REC_COLOR[0], ColorFactory.iCURRENT_REC_COLOR[1], ColorFactory.iCURRENT_REC_COLOR[2], ColorFactory.iCURRENT_REC_COLOR[3]);
    CURRENT_REC_COLOR = p1.getColor();

    p1.setARGB(ColorFactory.iWAYPOINT_COLOR[0], ColorFactory.iWAYPOINT_COLOR[1], ColorFactory.iWAYPOINT_COLOR[2], ColorFactory.iWAYPOINT_COLOR[3]);
    WAYPOINT_COLOR = p1.getColor();
  }


  /**
   * The scale font is 70 % of the status size, so a 40 px status font gives 28 px. scaleFontDim1
   * is measured only for AbstractBaseViewImpl views and otherwise stays NaN.
   */
  private void resetFontSizes(final float logStatusFontSize)
  {
    statusFSize = logStatusFontSize;

    scaleFont = new Paint();
    scaleFont.setStyle(Paint.Style.STROKE);
    scaleFont.setAntiAlias(true);
    scaleFont.getStrokeWidth();
    scaleFont.setTypeface(f1);
    scaleFont.setTextSize(statusFSize * 0.7f);
    scaleFont.setStyle(Paint.Style.FILL_AND_STROKE);
    if (this instanceof AbstractBaseViewImpl)
      scaleFontDim1 = AbstractBaseViewImpl.getAdvanceIntXD1(scaleFont);
  }

	/**
	 * The lock on the set is held for the whole loop, so no view can register while the loop runs.
	 * Each view reloads its preferences before its colours are rebuilt.
	 */
	public static void resetPreferencesForAllInstances()
  {
    synchronized (mInstances)
    {
      if (!mInstances.isEmpty())
      {
        for (GPSLoggerView view : mInstances)
        {
          if (view != null)
          {
            ((AbstractBaseViewImpl) view).resetPreferencesInt();
            view.initColorsAndBaseViewFonts();
          }
        }
      }
    }
  }

	public static void initColorsAndBaseViewFontsForAllInstances()
  {
    synchronized (mInstances)
    {
      if (!mInstances.isEmpty())
      {
        for (GPSLoggerView view : mInstances)
          if (view != null)
            view.initColorsAndBaseViewFonts();
      }
    }
  }

  public static void resetFontSizesForAllInstances(final float logStatusFontSize)
  {
    synchronized (mInstances)
    {
      if (!mInstances.isEmpty())
      {
        for (GPSLoggerView view : mInstances)
          if (view != null)
            view.resetFontSizes(logStatusFontSize);
      }
    }
  }

  /**
   * Each animation frame pans by the scroller's movement since the last frame and posts another
   * frame only while the position keeps changing. For example, with lastX 100 and currX 130,
   * deltaX is -30, which becomes +30 when inverseX is set.
   */
  @Override
  public void computeScroll()
  {
    super.computeScroll();
    if (mScroller != null && mScroller.computeScrollOffset())
    {
      final int currX = mScroller.getCurrX();
      final int currY = mScroller.getCurrY();
      final float deltaX = lastX - currX;
      final float deltaY = lastY - currY;
      if (deltaX != 0 || deltaY != 0)
      {
        lastX = currX;
        lastY = currY;
        pan(inverseX ? -deltaX : deltaX, inverseY ? -deltaY : deltaY);
        ViewCompat.postInvalidateOnAnimation(this); // Trigger the next step
      }
    }
  }

	private void generateTouch(final Context context)
	{
		setOnTouchListener(ostl = new OnSwipeTouchListener(context)
		{
			private PointF firstFinger;
			private int mode = NONE;
			private float lastScrollingX, lastScrollingY;
			private static final int NONE = 0;
			private static final int ONE_FINGER_DRAG = 1;

			// Any running fling is stopped first; the new fling starts at the touch point and is
			// bounded from 0 to three times the view size on each axis.
			@Override
			public void onFlingXY(final float x, final float y, final float scrollSpeedX, final float scrollSpeedY)
			{
        if (mScroller != null)
        {
          mScroller.forceFinished(true);
          lastX = x;
          lastY = y;

          inverseX = scrollSpeedX < 0;
          inverseY = scrollSpeedY < 0;

          mScroller.fling((int) x, (int) y,
                          (int) Math.abs(scrollSpeedX), (int) Math.abs(scrollSpeedY),
                          0, (int)_width * 3, 0, (int)_height * 3);

          ViewCompat.postInvalidateOnAnimation(GPSLoggerView.this); // Trigger the next step
        }
			}

			// The number of zoom steps is the truncated difference of factor4x and dist: for 12.7
			// and 3 that is 9 steps, posted at 0, 2, …, 16 ms. A difference below 1 gives a single
			// direct step, and a factor above 1 zooms in.
			@Override
			public void onZoom(final float x, final float y, final float factor, final float factor4x, final float dist)
			{
			  final int gestureTimeSpan = (int) Math.abs(factor4x - dist);
			  final int reps = gestureTimeSpan == 0 ? 1 : gestureTimeSpan;

			  // Resetting the mode ends any one-finger drag, so a pinch does not also pan.
			  mode = NONE;
			  if (reps > 1)
			  {
			    _continuesZoom = true;

			    // post one zoom step per repetition, each 2 ms after the previous one
			    for (int i = 0; i < reps; i++)
			    {
			      if (factor > 1)
			        postDelayed(zoomInRunnable, i * 2);
			      else
			        postDelayed(zoomOutRunnable, i * 2);
			    }
			  }
			  else
			  {
				  if (factor > 1)
				    ((AbstractBaseViewImpl) GPSLoggerView.this).zoomInTouch();
				  else
				    ((AbstractBaseViewImpl) GPSLoggerView.this).zoomOutTouch();
			  }
			}

			// Long press and single click are passed on only for views that own a scroller; the
			// other views report single clicks as not handled.
			@Override
			public void onLongPressEvent(final MotionEvent e)
			{
        if (mScroller != null)
  				longPress(e.getX(), e.getY());
			}

			@Override
			public boolean onSingleCickEvent(final MotionEvent e)
			{
				if (mScroller != null)
					return singleClick(e.getX(), e.getY());
				else
					return false;
			}

			@Override
			public boolean onTouchOtherEvent(final MotionEvent event)
			{
				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK)
				{
					// A new touch cancels pending pinch zoom steps and stops a running fling. A
					// drag starts only when the touch lands outside the edge bands, which stay
					// free for swiping the pager.
					case MotionEvent.ACTION_DOWN:
					  _continuesZoom = false;
	          if (mScroller != null && mScroller.computeScrollOffset())
	            mScroller.forceFinished(true);

            if (disablePager(event.getX()))
	          {
	            firstFinger = new PointF(event.getX(), event.getY());
	            mode = ONE_FINGER_DRAG;
	          }

					  if (GPSLoggerView.this instanceof OpenMapDataPanel)
					    ((OpenMapDataPanel)GPSLoggerView.this).checkTouchDown(event.getX(), event.getY());
					  
					  break;

					// A second finger disables the pager for map panels, so that a pinch that
					// starts near an edge is not taken as a page swipe.
					case MotionEvent.ACTION_POINTER_DOWN:
  					// multi-touch
	          if (GPSLoggerView.this._mcp != null)
	          {
	            if (GPSLoggerView.this instanceof OpenMapDataPanel)
	              GPSLoggerView.this._mcp.enablePagerForMainOrSubview(GPSLoggerView.this._mainOrSubIdx, false);
	          }
	          break;

					// Lifting or cancelling ends the drag and enables the pager again; map panels
					// also receive the touch-up point.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
            // single touch -> finish drag action (1 finger)
					  mode = NONE;
					  enablePager();
					  if (GPSLoggerView.this instanceof OpenMapDataPanel)
              ((OpenMapDataPanel)GPSLoggerView.this).checkTouchUp(event.getX(), event.getY());
					  break;

			    // firstFinger is replaced on every move, so each pan is only the step since the
			    // last event; moving from x 200 to x 190 pans by +10.
			    case MotionEvent.ACTION_MOVE:
	          // single touch -> drag (1 finger)
	          if (mode == ONE_FINGER_DRAG)
	          {
	            final PointF oldFinger = firstFinger;
	            firstFinger = new PointF(event.getX(), event.getY());

	            lastScrollingX = oldFinger.x - firstFinger.x;
	            lastScrollingY = oldFinger.y - firstFinger.y;
	            pan(lastScrollingX, lastScrollingY );
	            doPaintScreen();
	          }
	          break;
				}
				// Returning true claims every event, so the move and up events of the gesture keep
				// coming to this listener.
				return true;
			}

			private boolean disablePager(final float clickedX)
			{
				// For a landscape width of 1000 the band is 90, so drags start only for x between
				// 90 and 910.
				final double sixthOfWidth = _width < _height ? _width * 0.13d : _width * 0.09d; // portrait 13 %, landscape 9 % of the width
        final float minXAll = Double.valueOf(sixthOfWidth).floatValue();
        final float maxXAll = _width - minXAll;

        if (clickedX > minXAll && clickedX < maxXAll)
        {
          if (GPSLoggerView.this._mcp != null)
          {
            if (GPSLoggerView.this instanceof OpenMapDataPanel)
              GPSLoggerView.this._mcp.enablePagerForMainOrSubview(GPSLoggerView.this._mainOrSubIdx, false);
          }
          return true;
        }

        return false;
			}

			private void enablePager()
			{
			  if (GPSLoggerView.this._mcp != null)
        {
          if (GPSLoggerView.this instanceof OpenMapDataPanel)
            GPSLoggerView.this._mcp.enablePagerForMainOrSubview(GPSLoggerView.this._mainOrSubIdx, true);
        }
			}
		});
	}

	// ----------------------------------------------
	// ------------- Base GUI functions -------------
	// ----------------------------------------------

	@Override
  public boolean onTouchEvent(final MotionEvent event)
  {
    // The view handles the event first; the activity is then told about it, and the view's own
    // result is returned.
    final boolean ret = super.onTouchEvent(event);

    if (_mcp != null)
      _mcp.onViewTouchEvent(event);
    return ret;
  }

  /**
   * This converts density-independent units to pixels; at a density of 2, 10 gives 20.
   */
  public static float getPixel(final int dp)
	{
		if (dm != null)
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
		else
			return dp;
	}

	protected static float getPixel(final float px)
	{
		if (dm != null)
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, dm);
		else
			return px;
	}

	public void setPanMode(final boolean pan)
	{
		viewIsPanning = pan;
	}

	public boolean isPanMode()
	{
		return viewIsPanning;
	}

	// ----------------------------------------------
	// --------------- Life cycle -------------------
	// ----------------------------------------------

	/////////////////	OVERRIDE FUNCTIONS -- START		/////////////////

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w,h,oldw, oldh);
		// Any error from resizeView is ignored, so a failed resize leaves the previous dimensions
		// in place.
		try {
			resizeView(w, h);
		}
		catch (final Throwable t)
		{
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		// Any error while painting is ignored, so that frame stays incomplete and the exception
		// does not propagate.
		try
		{
			 doPaintView(canvas);
		} catch (final Throwable t)
		{
		}
	}

	protected abstract void doPaintView(Canvas canvas);

	@Override
  public void invalidate()
	{
		super.invalidate();
	}

  public void doPaintScreen()
	{
    // The flag is cleared before reInit runs, so a re-init happens only once per batch of
    // preference changes.
    if (_needRefreshCauseOfPrefChanges)
    {
      // preference changes require a re-init of the view,
      // so remove this flag and call the view's init method
      _needRefreshCauseOfPrefChanges = false;
      this.reInit();
    }

		try
		{
			// invalidate may only be called on the UI thread, so callers on other threads go
			// through postInvalidate.
			final long id = Looper.getMainLooper().getThread().getId();
			final long currentID = Thread.currentThread().getId();
      if (id == currentID)
			{
				invalidate();
			}
			else
			{
				postInvalidate();
			}
		}
		catch (final Throwable t)
		{
		}
	}

  // -----------------------------------------------
  // ---------- TOUCH ACTION OVERRIDES -------------
  // -----------------------------------------------
  // -----------------------------------------------
	public void longPress(final float x, final float y)
	{}

	/**
	 * These hooks do nothing by default; subclasses override them to respond to the gestures that
	 * the touch listener passes on.
	 */
	public boolean singleClick(final float x, final float y) { return false; }
	public void pan(final float deltaX, final float deltaY) {}

  /**
   * method to re-init the whole view, e.g. after changes in view dimensions or contents etc.
   */
  public abstract void reInit();

  /**
   * method to resize the view according to current size
   * @param w width of the view
   * @param h height ...
   */
  public abstract void resizeView(int w, int h);
}
