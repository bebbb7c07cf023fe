/*
 * Builds a scrollable, padded vertical column of views from a mixed list of items: plain text,
 * flagged text, tagged simple-formatted text, divider markers, ready-made buttons and drawable
 * resource ids. The main getView walks the list once, in order, and picks a kind of view for each
 * item's type. handleLine renders each tagged segment of simple-formatted content. The String[]
 * overload flattens its rows into strings and hands them to the main builder, and all pixel sizes
 * come from getPixel, which caches display metrics in a static field.
 */
package com.ixvolor.gpslogger.gui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLineViewProvider {
	/**
	 * Set on the first getPixel call and reused afterwards, so every later conversion uses the
	 * metrics of the first Activity passed in.
	 */
	private static DisplayMetrics dm;

    /**
     * Converts density-independent pixels to whole pixels, truncating toward zero; for example, 16
     * dp at density 2.0 gives 32.
     */
    protected static int getPixel(Activity aktivity, int dp){
		if(dm == null) dm = aktivity.getResources().getDisplayMetrics();
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
		return px;
    }

	public static ScrollView getView(Activity activity, List<Object> sequence)
	{
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		
		LinearLayout llRoot = new LinearLayout(activity);
		int px = getPixel(activity, 16);		
		llRoot.setPadding(px, px, px, px);
		llRoot.setOrientation(LinearLayout.VERTICAL);
		llRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		llRoot.setScrollContainer(true);
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int px2 = getPixel(activity, 2);
		
		TextView tvLast = null;
		int counter = 0;
		// counter is the item's index in sequence, counting items that add no view, and it drives
		// the padding rule below.
		for(Object item:sequence)
		{
			String content = null;
			boolean linkable = false;
			boolean ubernehmen = false;
			boolean condense = false;
			boolean useSimpleline = false;
			
			if(item instanceof String)
			{
				content = (String)item;
			}
			else if(item instanceof Object[])
			{
				// An Object[] item holds the text at index 0 and a Boolean linkable flag at index
				// 1; indexes 2 and 3 are optional Boolean flags for bold heading style
				// (ubernehmen) and small heading size (condense), and both default to false.
				content = (String)((Object[]) item)[0]; 
				linkable = (Boolean)((Object[])item)[1];
				ubernehmen = (((Object[])item).length > 2?((Boolean)((Object[])item)[2]):false);
				condense = (((Object[])item).length > 3?((Boolean)((Object[])item)[3]):false);
			}
			else if(item instanceof SimpleFormatedContent)
			{
				content = ((SimpleFormatedContent)item).line;
				useSimpleline = true;
			}
			else if(item instanceof Button)
			{
				// The Button is added as it is; Android rejects adding a view that already has a
				// parent, so each Button can appear in only one built layout.
				llRoot.addView((Button)item);
				content = null;
				++counter;
				continue;
			}
			// image 
			else if(item instanceof Integer)
			{
				// An Integer is read as a drawable resource id, and adjustViewBounds keeps the
				// image's aspect ratio when it is scaled.
				ImageView tv = new ImageView(activity);
				tv.setAdjustViewBounds(true);
				tv.setImageDrawable(AppCompatResources.getDrawable(activity,(Integer)item));
				llRoot.addView(tv);

				content = null;
				++counter;
				continue;
			}
			else content = null;
			if(content != null)
			{
				if (useSimpleline) {
					// "[x]" tags split the content into separately formatted lines
					final Pattern SIMPLE_FORMATED_CONTENT_PATTERN = Pattern.compile("\\[(.)\\]");
					Matcher m = SIMPLE_FORMATED_CONTENT_PATTERN.matcher(content);
					// Text before the first tag has no tag (par1 is null) and is dropped. For
					// example, "intro[h]Title[i]Point" yields a header "Title" and a bullet
					// "Point". The last segment uses the same first flag, so content with a
					// single [h] gets the smaller first-header gap.
					boolean first = true;
					int pos = 0;
					String par1 = null;
					while (m.find()) {
						String line = content.substring(pos, m.start());
						if (par1 != null) {
							handleLine(first, llRoot, activity, par1, line);
							if(first) first = false;
						}
						pos = m.end();
						par1 = m.group(1);
					}
					handleLine(first, llRoot, activity, par1, content.substring(pos));
				} else if(content.equals("---")) {
					// The exact string "---" becomes a one-pixel horizontal rule with margins
					// given in raw pixels.
					ImageView iv = new ImageView(activity);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(10,5,10,5);
					iv.setLayoutParams(lp);
					// If no TextView has been created yet, the rule gets no background color.
					if(tvLast != null) {
						iv.setBackgroundColor(tvLast.getTextColors().getDefaultColor()); // complicated way to
						// get colors from a theme
					}
					iv.setMinimumHeight(1);
					iv.setMaxHeight(1);
					llRoot.addView(iv);
				} else {
					// new TextView
					TextView aktTv = new TextView(activity);
					tvLast = aktTv;
					aktTv.setIncludeFontPadding(true);
					aktTv.setClickable(false);
					aktTv.setFocusable(false);
					aktTv.setVerticalScrollBarEnabled(false);
					aktTv.setHorizontalScrollBarEnabled(false);

					// ubernehmen makes a bold heading, medium size by default or small size when
					// condense is also set.
					if (ubernehmen) {
						if (condense) {
							aktTv.setTextAppearance(activity, android.R.style.TextAppearance_Small);
						} else {
							aktTv.setTextAppearance(activity, android.R.style.TextAppearance_DeviceDefault_Medium);
						}
						aktTv.setTypeface(null, Typeface.BOLD);
					} else
						aktTv.setTextAppearance(activity, android.R.style.TextAppearance_Small);

					aktTv.setLayoutParams(lp1);

					// The first and last items get no vertical padding; with three items, for
					// example, only the one at counter 1 gets 2 dp above and below.
					if ((counter != 0) && (counter + 1 != sequence.size())) {
						aktTv.setPadding(0, px2, 0, px2);
					}

					aktTv.setText(content);
					// Web links are detected only when the item asked for it and the text contains
					// an http or https scheme.
					if (linkable && (content.indexOf("http://") > -1 || content.indexOf("https://") > -1)) {
						Linkify.addLinks(aktTv, Linkify.WEB_URLS);
						aktTv.setLinksClickable(true);
					}
					if (linkable && content.indexOf("mailto:") > -1) {
						// Every "mailto:" is removed before detection so only the bare address
						// shows and is linked; setting the new text replaces the earlier text and
						// its spans.
						String newtxt = content.replaceAll("mailto:", "");
						aktTv.setText(newtxt);
						Linkify.addLinks(aktTv, Linkify.EMAIL_ADDRESSES);
						aktTv.setLinksClickable(true);
					}
					llRoot.addView(aktTv);
				}
			}
			++counter;
		}

		// An empty vertical container is appended as the last child, after all items.
		LinearLayout lastLLRoot = new LinearLayout(activity);
		lastLLRoot.setOrientation(LinearLayout.VERTICAL);
		lastLLRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		llRoot.addView(lastLLRoot);
		scrollView.addView(llRoot);
		return scrollView;
	}

	/**
	 * Renders one tagged segment. "i" gives a bullet line and "h" a bold line, each with a thin
	 * rule above it; for "h" the rule sits 10 px down for the first segment and 35 dp down
	 * otherwise. Any other tag gives plain text with no rule, and a null tag adds nothing.
	 */
	private static void handleLine(boolean first, LinearLayout llRoot, Activity activity, String formattingTag, String line) {
		TextView tv = new TextView(activity);
		if(formattingTag != null) {
			int topMargin = 0;
			switch (formattingTag) {
				case "i":
					line = "•\u00a0" + line; topMargin = 10; break;
				case "h":
					if (first) topMargin = 10;
					else topMargin = getPixel(activity, 35);
					tv.setTypeface(null, Typeface.BOLD); break;
				default: break;
			}
			if(topMargin > 0) {
				ImageView iv = new ImageView(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10, topMargin, 10, 10);
				iv.setLayoutParams(lp);
				iv.setMinimumHeight(1);
				iv.setMaxHeight(1);
				iv.setBackgroundColor(tv.getTextColors().getDefaultColor()); // complicated way to
				// get colors from a theme
				llRoot.addView(iv);
			}
			// Text containing an anchor tag is parsed as HTML and made clickable, using compact
			// mode on Android N and later; if parsing throws, the raw markup is shown instead.
			if(line.indexOf("<a href=") > -1) {
				try {
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						tv.setText(Html.fromHtml(line, Html.FROM_HTML_MODE_COMPACT));
					} else {
						tv.setText(Html.fromHtml(line));
					}
				} catch (Throwable t) { tv.setText(line); }
			} else tv.setText(line);

			llRoot.addView(tv);
		}
	}

	/**
	 * Flattens each row: "---" stays a divider marker, a row with two or more entries joins the
	 * first two with a space, and a one-entry row uses its only entry; for example, {"Speed:", "12
	 * km/h"} becomes "Speed: 12 km/h".
	 */
	public static ScrollView getView(Activity activity, ArrayList<String[]> sequence) {
		List<Object> seq2 = new ArrayList<>(sequence.size());
		
		for(String[] item:sequence)
			if (item[0].equals("---"))
				seq2.add("---");
			else if (item.length > 1)
				seq2.add(item[0] + " " + item[1]);
			else
				seq2.add(item[0]);
				
		return getView(activity, seq2);
	}
	
	/**
	 * Marks a string to be split on single-character [x] tags and rendered segment by segment
	 * through handleLine, not as one TextView.
	 */
	public static class SimpleFormatedContent {
		public String line;
		public SimpleFormatedContent(String line) {
			this.line = line;
		}
	}
}
