/*
 * Draws a tap-to-dismiss overlay that outlines one target view inside a parent and shows a filled
 * callout with a bold title, word-wrapped info text and a triangular arrow pointing at the target.
 * The eight-argument constructor stores the target, parent, texts and close callback before
 * calling init, which builds the paints and inserts the view, wrapped in a full-size
 * RelativeLayout, into the parent. onSizeChanged fixes a bounding box and a first wrap of the info
 * text. onDraw recomputes the target's position relative to the parent, then places the callout
 * with genTextBox and rewraps with generateInfoLines until the two agree. WhatsHipViewSequence
 * queues such callouts and shows them one after another, optionally remembering in preferences
 * which ones were already seen.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolor.gpslogger.Preferences;

import java.util.ArrayList;

/**
 * Diese View ist dazu gedacht, um einzelne Informationen zu einzelnen Elementen
 * innerhalb der Aktivity zu geben, um die Bedienung zu erleichtern.
 * Diese kann dem Nutzer über das jeweilige Element informieren. 
 *
 * Hierzu wird das Element, ein Titel sowie die Info gebraucht.
 */
public class WhatsHipView extends View
{
	private static final String LOG_TAG = "HipView";
	/**
	 * Prefix placed in front of every preference key that WhatsHipViewSequence reads or writes.
	 */
	public static final String PREFPREFIX = "WhatsHipView_";
	private Paint mTitelPaint, mInfoPaint;
	/**
	 * Static and overwritten by each init, so getPixel converts with the metrics of the most
	 * recently created instance.
	 */
	private static DisplayMetrics mDm;
	private float mWidth, mHeight; // Aktuelle, originalbreite, -höhe
	
	/**
	 * mBorderRec, the target's outline, is found by subtracting the parent's global rectangle from
	 * the target's, which gives the target's position relative to the parent's top-left corner.
	 */
	private Rect mHipRec = new Rect();
	private Rect mParentRec = new Rect();
	private RectF mBorderRec = new RectF();	
	/**
	 * mTextRec is the callout rectangle chosen by genTextBox; mBoundingBox is the area, inset 15
	 * dp and size-limited in onSizeChanged, whose edges the callout is aligned to.
	 */
	private RectF mTextRec = new RectF();
	private RectF mBoundingBox = new RectF();
	private String mInfo, mTitle;
	private ArrayList<String> mInfoLines;
	private View mHipView;
	private ViewGroup mParent;
	/**
	 * Draws the target outline and the filled callout and arrow; setColors gives it the background
	 * color.
	 */
	private Paint mRedPaint;
	private float tenPx, sixteenPx, twentyPx, fivePx;
	private Runnable mRunOnClose;
	
	public WhatsHipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WhatsHipView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public WhatsHipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public WhatsHipView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The fields are assigned before init because init attaches to the parent and installs the
	 * dismiss listener only when mParent is set.
	 */
	public WhatsHipView(Context context, ViewGroup parent, View hipView, String title, String info, int fgColor, int bgColor, Runnable runOnClose) {
		super(context);
		mHipView = hipView;
		mParent = parent;
		mTitle = title;
		mInfo = info;
		mRunOnClose = runOnClose;
		init(context);
		// Integer.MIN_VALUE for either color keeps the default blue callout with white text; both
		// colors must be given for setColors to run.
		if (fgColor != Integer.MIN_VALUE && bgColor != Integer.MIN_VALUE)
			setColors(fgColor, bgColor);
	}

	public void setColors(int fgColor, int bgColor) {
		mInfoPaint.setColor(fgColor);
		mTitelPaint.setColor(fgColor);
		mRedPaint.setColor(bgColor);
	}

	/**
	 * Called from every constructor; the other constructors leave mParent null, so their instances
	 * are not attached and have no dismiss listener.
	 */
	public void init(Context context) {
		mDm = context.getResources().getDisplayMetrics();
		fivePx = getPixel(5);
		tenPx = getPixel(10);
		sixteenPx = getPixel(16);
		twentyPx = getPixel(20);
		mRedPaint = new Paint();
		mRedPaint.setColor(Color.parseColor("#FF0080FF"));
		mRedPaint.setStyle(Paint.Style.STROKE); // Alternativ: FILL_AND_STROKE
		mRedPaint.setStrokeJoin(Paint.Join.ROUND);
		mRedPaint.setStrokeCap(Paint.Cap.ROUND);
		mRedPaint.setAlpha(0xFF);
		mRedPaint.setStrokeWidth(getPixel(3));
		// An unattached TextView supplies the theme's default text size, and the title and info
		// sizes are scaled from it.
		TextView tvForColors = new TextView(context);
		
		mTitelPaint = new Paint();
		mTitelPaint.setColor(Color.WHITE);
		mTitelPaint.setAlpha(0xFF);
		mTitelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTitelPaint.setTextSize(tvForColors.getTextSize()*2.75f);
		mTitelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mInfoPaint = new Paint();
		mInfoPaint.setColor(Color.WHITE);
		mInfoPaint.setAlpha(0xFF);
		mInfoPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTitelPaint.setTextSize(tvForColors.getTextSize()*1.75f);
		mInfoPaint.setTextSize(tvForColors.getTextSize());
		mInfoPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		// The view is wrapped in a full-size RelativeLayout, and that wrapper is what gets added
		// to the parent and later removed on dismiss.
		RelativeLayout aktLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		aktLayout.addView(this);
		aktLayout.setLayoutParams(lp);
		
		if (mParent != null) try {
			mParent.addView(aktLayout);
			// A completed tap hides the overlay, removes its wrapper from the parent and posts the
			// close callback so it runs after this touch event ends. Returning true consumes every
			// touch, so views beneath cannot be tapped while the overlay is shown.
			setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						setVisibility(View.GONE);
						mParent.removeView((View) getParent());
						if (mRunOnClose != null) post(mRunOnClose);
					}
					return true;
				}
				
			});
		} catch (Exception e) {}
		
		aktLayout.bringToFront();
		bringToFront();
	}
	
	/**
	 * Both overloads treat dp as pixels when no instance has set mDm yet.
	 */
	public static float getPixel(int dp){
		float px = 0.0f;
		if(mDm!=null){
			px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDm);	
		}
		else {
			px = dp;
		}
		return px;
	}
	
	public static float getPixel(float dp){
		float px = 0.0f;
		if(mDm!=null){
			px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDm);	
		}
		else {
			px = dp;
		}
		return px;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		try {
			mWidth = w;
			mHeight = h;
			// The bounding box starts 15 dp in from every edge and is then limited to 1/1.75 of
			// the view's width; it is limited to 1/1.75 of the height only when the width is
			// already within its limit.
			float boundingFrameSize = getPixel(15);
			mBoundingBox.left = boundingFrameSize;
			mBoundingBox.top = boundingFrameSize;
			mBoundingBox.right = mWidth - boundingFrameSize;
			mBoundingBox.bottom = mHeight - boundingFrameSize;
			boolean addOnRight;
			if (mHipView == null || mParent == null || !mHipView.getGlobalVisibleRect(mHipRec) || !mParent.getGlobalVisibleRect(mParentRec))
				addOnRight = true;
			else {
				mBorderRec.left = mHipRec.left - mParentRec.left;
				mBorderRec.top = mHipRec.top - mParentRec.top;
				mBorderRec.right = mHipRec.right - mParentRec.left;
				mBorderRec.bottom = mHipRec.bottom - mParentRec.top;
				// The callout hugs the half of the screen that holds the target's center. With w =
				// 1000 at density 1 and a target centered at x = 700, addOnRight is true, so the
				// box keeps its right edge at 985 and its left edge moves to about 414, for a
				// width of about 571.
				addOnRight = !(mBorderRec.left + Math.abs(mBorderRec.left - mBorderRec.right)/2.0f < w / 2);
			}
			float maxWidth = mWidth / 1.75f;
			float maxHeight = mHeight / 1.75f;
			if(mBoundingBox.width() > maxWidth) {
				if (addOnRight) {
					mBoundingBox.left = mBoundingBox.right - maxWidth;
				} else {
					mBoundingBox.right = mBoundingBox.left + maxWidth;
				}
	        } else if (mBoundingBox.height() > maxHeight) {
	        	// A box that is too tall keeps its bottom edge and loses height from the top.
	        	mBoundingBox.top = mBoundingBox.bottom - maxHeight;
	 		}
			// The first wrap uses the bounding box width, because mTextRec is not placed until the
			// first onDraw.
			generateInfoLines(true);
		} catch (Throwable t){}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Nothing is drawn when the target or parent is missing or not visible on screen.
			if (mHipView == null || mParent == null || !mHipView.getGlobalVisibleRect(mHipRec) || !mParent.getGlobalVisibleRect(mParentRec)) return;
			mBorderRec.left = mHipRec.left - mParentRec.left;
			mBorderRec.top = mHipRec.top - mParentRec.top;
			mBorderRec.right = mHipRec.right - mParentRec.left;
			mBorderRec.bottom = mHipRec.bottom - mParentRec.top;
			mRedPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(mBorderRec, fivePx, fivePx, mRedPaint);
			// The callout's height depends on the number of info lines, and the line count depends
			// on the callout's width, which is narrower when the callout sits beside the target;
			// placing and rewrapping repeat until the line count stops changing.
			int lineCount = mInfoLines.size();
			Path arrow = genTextBox();
			generateInfoLines(false);
			while (mInfoLines.size() != lineCount) {
				int count = mInfoLines.size();
				lineCount = count;
				arrow = genTextBox();
				generateInfoLines(false);
			}
			mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRoundRect(mTextRec, tenPx, tenPx, mRedPaint);
			arrow.close();
			canvas.drawPath(arrow, mRedPaint);
			// The title baseline sits 10 dp plus one title line spacing below the callout top.
			// Info line i sits below 1.2 title spacings plus (i+1) info spacings of 1.2 each,
			// which matches the height computed in genTextBox.
			canvas.drawText(mTitle, mTextRec.left+tenPx, mTextRec.top+tenPx+mTitelPaint.getFontSpacing(), mTitelPaint);
			for (int i=0;i<mInfoLines.size();i++) {
				String aktLine = mInfoLines.get(i);
				canvas.drawText(aktLine, mTextRec.left+tenPx, mTextRec.top+tenPx+mTitelPaint.getFontSpacing()*1.2f+(i+1)*mInfoPaint.getFontSpacing()*1.2f, mInfoPaint);
			}
		} catch (Throwable t){}
	}
	
	// Positioniert die Textbox unter, über oder neben dem Element und liefert den Pfeil dorthin
	private Path genTextBox() {
		float midX = mBorderRec.left + Math.abs(mBorderRec.left - mBorderRec.right)/2.0f;
		// The height is 1.2 title spacings, plus 1.2 info spacings per line, plus 10 dp of padding
		// above and below.
		float textBoxHeight = mTitelPaint.getFontSpacing()*1.2f + mInfoLines.size()*mInfoPaint.getFontSpacing()*1.2f + tenPx*2f;
		Path arrowPath = new Path();
		arrowPath.setFillType(Path.FillType.EVEN_ODD);
        // The callout goes below the target if it fits inside the bounding box, otherwise above it
        // if it fits there, otherwise beside it, centered vertically on the target. In every case
        // it sits 20 dp from the target, with an arrow 20 dp wide at its base and 16 dp long.
        if (mBorderRec.bottom + textBoxHeight < mBoundingBox.bottom) {
        	mTextRec.left = mBoundingBox.left;
    		mTextRec.top = mBorderRec.bottom+twentyPx;
    		mTextRec.right = mBoundingBox.right;
    		mTextRec.bottom = mTextRec.top+textBoxHeight;
    		arrowPath.moveTo(midX-tenPx, mTextRec.top); // Start of the arrow base
    		arrowPath.lineTo(midX, mTextRec.top-sixteenPx); // Tip of the arrow
    		arrowPath.lineTo(midX+tenPx, mTextRec.top); // End of the arrow base
    		arrowPath.lineTo(midX-tenPx, mTextRec.top); // Back to the start of the arrow base
        } else if (mBorderRec.top - textBoxHeight > mBoundingBox.top) {
        	mTextRec.left = mBoundingBox.left;
    		mTextRec.bottom = mBorderRec.top-twentyPx;
    		mTextRec.right = mBoundingBox.right;
    		mTextRec.top = mTextRec.bottom-textBoxHeight;
    		arrowPath.moveTo(midX-tenPx, mTextRec.bottom); // Start of the arrow base
    		arrowPath.lineTo(midX, mTextRec.bottom+sixteenPx); // Tip of the arrow
    		arrowPath.lineTo(midX+tenPx, mTextRec.bottom); // End of the arrow base
    		arrowPath.lineTo(midX-tenPx, mTextRec.bottom); // Back to the start of the arrow base
        } else {
    		mTextRec.top = mBorderRec.top-(textBoxHeight-mBorderRec.height())/2.0f;
    		mTextRec.bottom = mTextRec.top+textBoxHeight;
    		float midY = mTextRec.top + mTextRec.height()/2.0f;
    		// A beside placement puts the callout on the left when the target's center lies right
    		// of half the bounding box width, and on the right otherwise.
    		if (mBorderRec.left+mBorderRec.width()/2.0f > mBoundingBox.width()/2.0f) {
    			mTextRec.left = mBoundingBox.left;
        		mTextRec.right = mBorderRec.left-twentyPx;
        		arrowPath.moveTo(mTextRec.right, midY-tenPx); // Start of the arrow base
        		arrowPath.lineTo(mTextRec.right+sixteenPx, midY); // Tip of the arrow
        		arrowPath.lineTo(mTextRec.right, midY+tenPx); // End of the arrow base
        		arrowPath.lineTo(mTextRec.right, midY-tenPx); // Back to the start of the arrow base
    		} else {
    			mTextRec.left = mBorderRec.right+twentyPx;
        		mTextRec.right = mBoundingBox.right;
        		arrowPath.moveTo(mTextRec.left, midY-tenPx); // Start of the arrow base
        		arrowPath.lineTo(mTextRec.left-sixteenPx, midY); // Tip of the arrow
        		arrowPath.lineTo(mTextRec.left, midY+tenPx); // End of the arrow base
        		arrowPath.lineTo(mTextRec.left, midY-tenPx); // Back to the start of the arrow base
    		}
        }
        return arrowPath;
	}
	
	/**
	 * Greedy word wrap: words split on single spaces are appended while the measured line stays
	 * within the width minus 10 dp on each side, and a word too wide for any line stays whole on
	 * its own line. isBB selects the bounding box width, used before the callout exists, and
	 * otherwise the callout width.
	 */
	private void generateInfoLines(boolean isBB) {
		mInfoLines = new ArrayList<String>();
		Rect lineRec = new Rect();
		float maxWidth = isBB?mBoundingBox.width():mTextRec.width();
		maxWidth -= getPixel(10) * 2f;
		
		String aktString = "";
		String[] numInfo = mInfo.split(" ");
		for (int a=0;a<numInfo.length;a++) {
			String nString = (aktString+" "+numInfo[a]).trim();
			mInfoPaint.getTextBounds(nString, 0, nString.length(), lineRec);
			if (lineRec.width() > maxWidth) {
				mInfoLines.add(aktString);
				aktString = numInfo[a];
			} else {
				aktString = nString;
			}
		}
		mInfoLines.add(aktString);
	}
	
	public static class WhatsHipViewSequence {
		
		/**
		 * One queued callout: its target, title and info text, an optional callback run on
		 * dismiss, and an optional preference key that marks it as already seen.
		 */
		private class Hipster {
			
			private Hipster(View element, String title, String info) {
				this.element = element;
				this.title = title;
				this.info = info;
			}
			
			private Hipster(View element, String title, String info, Runnable runnable) {
				this.element = element;
				this.title = title;
				this.info = info;
				this.runnable = runnable;
			}
			
			private Hipster(View element, String title, String info, String prefKey) {
				this.element = element;
				this.title = title;
				this.info = info;
				// Keys are normalized to carry PREFPREFIX once at the front, so "gps" and
				// "WhatsHipView_gps" both become "WhatsHipView_gps".
				if (!prefKey.startsWith(WhatsHipView.PREFPREFIX))
					prefKey = WhatsHipView.PREFPREFIX + prefKey;
				this.prefKey = prefKey;
			}

			View element;
			String title;
			String info;
			Runnable runnable = null;
			String prefKey = null;
			
		}
		
		private ArrayList<Hipster> hipies = new ArrayList<WhatsHipViewSequence.Hipster>();
		private final ViewGroup parent;
		private final Preferences prefs;
		/**
		 * Integer.MIN_VALUE means no color was set, so each callout keeps its default colors.
		 */
		private int fgColor = Integer.MIN_VALUE, bgColor = Integer.MIN_VALUE;
		private final Context context;

		public WhatsHipViewSequence(Context context, ViewGroup parent) {
			this.context = context;
			this.parent = parent;
			this.prefs = null;
		}

		public WhatsHipViewSequence(Context context, ViewGroup parent, Preferences prefs) {
			this.context = context;
			this.parent = parent;
			this.prefs = prefs;
		}

		/**
		 * Takes the head of the queue and shows it, unless both prefs and its key are set and the
		 * stored value is already true; in that case it moves straight on to the next entry. On
		 * dismiss, the entry's callback runs, its key is stored as true and the next entry is
		 * shown, so entries appear one at a time. An empty queue does nothing.
		 */
		public void showNext() {
			if (hipies.size() > 0)
				{
				final Hipster aHippi = hipies.remove(0);
				if ((prefs != null && aHippi.prefKey != null)?!prefs.getBoolean(aHippi.prefKey, false):true) {
					new WhatsHipView(context, parent, aHippi.element, aHippi.title, aHippi.info, fgColor, bgColor, new Runnable() {
						
						@Override
						public void run() {
							if (aHippi.runnable != null) aHippi.runnable.run();
							if (aHippi.prefKey != null && prefs != null) prefs.setBoolean(aHippi.prefKey, true);
							showNext();
						}
						
					});
				} else showNext();
			}
		}
		
		
		/**
		 * Each setInfos overload appends one entry per index only when all its arrays have the
		 * same length; otherwise it adds nothing. Entries accumulate across calls in call order,
		 * and each overload returns this for chaining.
		 */
		public WhatsHipViewSequence setInfos(View[] elements, String[] titles, String[] infos) {
			if (elements.length == titles.length && elements.length == infos.length) {
				for (int i=0;i<elements.length;i++) {
					hipies.add(new Hipster(elements[i], titles[i], infos[i]));
				}
			}
			return this;
		}
		
		public WhatsHipViewSequence setInfos(View[] elements, String[] titles, String[] infos, Runnable[] runnables) {
			if (elements.length == titles.length && elements.length == infos.length && elements.length == runnables.length) {
				for (int i=0;i<elements.length;i++) {
					hipies.add(new Hipster(elements[i], titles[i], infos[i], runnables[i]));
				}
			}
			return this;
		}
		
		public WhatsHipViewSequence setInfos(View[] elements, String[] titles, String[] infos, String[] prefKeys) {
			if (elements.length == titles.length && elements.length == infos.length && elements.length == prefKeys.length) {
				for (int i=0;i<elements.length;i++) {
					hipies.add(new Hipster(elements[i], titles[i], infos[i], prefKeys[i]));
				}
			}
			return this;
		}
		
		/**
		 * Applies to callouts created by later showNext calls, not to one already on screen.
		 */
		public WhatsHipViewSequence setColors(int fgColor, int bgColor) {
			this.fgColor = fgColor;
			this.bgColor = bgColor;
			return this;
		}
	}

}
