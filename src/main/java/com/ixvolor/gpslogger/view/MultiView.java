/*
 * Renders a grid of up to six live readouts, such as speed, times, heart rate, cadence, power and
 * navigation distances, taken from one of four preference lists chosen by the multiview ID. The
 * constructor, reInit and the preference listener load that list into mConf through updateView,
 * which also drops the cached fonts. paintRecord picks a grid from the field count and the
 * orientation, sizes three fonts once per view size, and asks getValueAndUnit for each cell's
 * strings. getValueAndUnit reads the logger's current records and path and returns a value, an
 * optional unit and an optional third element, which paintRecord draws as compass text or passes
 * to paintDrawble as an icon key. The listener stays registered until onDestroy.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.ClosestLocationInPathData;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MultiView extends AbstractTextView implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Selects which of the four preference lists feeds this view. The constructor loads list 1 for
	 * any ID outside 2..4, but reInit and onSharedPreferenceChanged only react to IDs 1 to 4.
	 */
	public int mvID = -1;
	/**
	 * When false, paintRecord draws the whole grid into a layer at alpha 96, so text and dividers
	 * appear translucent.
	 */
	private boolean renderFullColorFont = false;
	/**
	 * True when the profile's truncate-low-speed value is above 0. This enables the moving-time
	 * display used by codes 4 and 25.
	 */
	private boolean mTruncateLowSpeed = false;
	/**
	 * Set by updateView when the list contains code 25. Code 4 then shows plain elapsed time,
	 * since moving time already has its own cell.
	 */
	private boolean mIsDedicatedTruncateLowSpeedConfigured = false;

	public MultiView(Activity activity, AttributeSet attrs, int defStyle, int multiViewID) {
		super(activity, attrs, defStyle);
		
		renderFullColorFont = _prefs.getBoolean(R.string.PKEY_MULTIVIEW_FULLCOLOR, R.string.DVAL_MULTIVIEW_FULLCOLOR);
		// Recomputed on every preference change in onSharedPreferenceChanged as well.
		mTruncateLowSpeed = _prefs.getDoubleFromProfileWithFallBackToDefaultProfile(R.string.PKEY_TRUNCATELOWSPEED, R.string.DVAL_TRUNCATELOWSPEED) > 0;

		mvID = multiViewID;
		String[] multiViews;
		switch (mvID) {
			case 2:
				multiViews = _prefs.getMultiViews2();
				break;
			case 3:
				multiViews = _prefs.getMultiViews3();
				break;
			case 4:
				multiViews = _prefs.getMultiViews4();
				break;
			case 1:
			default:
				multiViews = _prefs.getMultiViews1();
				break;
		}
		
		// The list is parsed before the listener is registered, so mConf is valid before any
		// change callback can arrive.
		updateView(multiViews);
		_prefs.registerOnSharedPreferenceChangeListener(this);
		
		// A German locale whose short pattern is 12-hour is switched to 24-hour "HH:mm", where H
		// runs 0-23, so midnight shows as 00:xx. The field initializers for sdfTime and isAmPM
		// have already run at this point.
		if (isAmPM && Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
			sdfTime = new SimpleDateFormat("HH:mm");
			isAmPM = false;
		}
	}
	
	@Override
	public void reInit() {
		// Cleared first because updateView only ever sets this flag. Without the reset, a list
		// that no longer holds code 25 would keep code 4 from showing moving time.
		mIsDedicatedTruncateLowSpeedConfigured = false;
		switch (mvID) {
			case 1:
				updateView(_prefs.getMultiViews1());
				break;
			case 2:
				updateView(_prefs.getMultiViews2());
				break;
			case 3:
				updateView(_prefs.getMultiViews3());
				break;
			case 4:
				updateView(_prefs.getMultiViews4());
				break;
		}
	}
		
	/**
	 * Turns a preference string list into the numeric field codes in mConf, then resets every
	 * cached layout value so the next paintRecord measures fonts again for the new field count.
	 */
	private void updateView(String[] StringArray) {
		if (StringArray != null) {
			ArrayList<String> newStringArray = new ArrayList<String>(6);
			for (int a = 0; a < StringArray.length; a++) {
				// "-1" marks an unused slot and is skipped. For example, six slots with two "-1"
				// entries leave four codes, which paintRecord lays out as 2x2.
				if (!StringArray[a].equals("-1")) {
					newStringArray.add(StringArray[a]);
				}
			}
			mConf = new int[newStringArray.size()];
			for (int a = 0; a < mConf.length; a++) {
				// Each remaining entry must be an integer string; parseInt throws
				// NumberFormatException otherwise.
				mConf[a] = Integer.parseInt(newStringArray.get(a));
				// 25: time from start without low speed periods
				if (mConf[a] == 25) {
					mIsDedicatedTruncateLowSpeedConfigured = true;
				}
			}
		} else {
			// With no stored list, the default six codes (speed, average speed, distance, time
			// from start, altitude, heading) are shown.
			mConf = new int[] { 1, 2, 3, 4, 5, 6 };
		}

		// tHeight starts again at MARGIN because paintRecord adds each rebuilt font's height on
		// top of it.
		tHeight = MARGIN;
		fontLabel = null;
		fontMain = null;
		fontUnit = null;
		lastWidth = 0;
		lastHeight = 0;

		// Called after mConf is replaced, so the base class reinitialises with the new field list
		// in place.
		super.reInit();
	}

	@Override
	public void onDestroy() {
		// removing listener
		_prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void initColorsAndFonts(boolean redraw) {
		// After the base class reapplies colors and fonts, the cached font objects are dropped so
		// paintRecord rebuilds them through getBoldFont on the next draw.
		super.initColorsAndFonts(redraw);
		tHeight = MARGIN;
		fontLabel = null;
		fontMain = null;
		fontUnit = null;
		lastWidth = 0;
		lastHeight = 0;
	}

	/** width of last drawn view */
	private float lastWidth = 0.0f;
	/** height of last drawn view */
	private float lastHeight = 0.0f;
	/**
	 * Running sum of the label, main and unit font heights plus MARGIN. The shrink loop in
	 * paintRecord compares it with one cell's height.
	 */
	private float tHeight = MARGIN;
	private AbstractBaseViewImpl.FontPaintWithDimension fontLabel = null;
	/**
	 * Label height plus descent; paintRecord subtracts it from the value baseline offset to place
	 * the label above the value.
	 */
	private float fLabelHeight = 0.0f;
	private AbstractBaseViewImpl.FontPaintWithDimension fontMain = null;
	/**
	 * Offset from a cell's vertical centre to the baseline that centres the main value text.
	 */
	private float fMainCenteredHeight = 0.0f;
	private AbstractBaseViewImpl.FontPaintWithDimension fontUnit = null;
	/**
	 * Distance added below the main font height to reach the unit text's baseline.
	 */
	private float fUnitHeight = 0.0f;

	/**
	 * Locale short time format. The constructor may replace it with a 24-hour pattern.
	 */
	private DateFormat sdfTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	private final DateFormat sdfTimeSec = new SimpleDateFormat("ss");
	/**
	 * In a SimpleDateFormat pattern the letter 'a' is the am/pm marker, so this flag tells whether
	 * the short format is 12-hour.
	 */
	boolean isAmPM = ((SimpleDateFormat) sdfTime).toPattern().contains("a");

	/**
	 * Maps one field code to display strings: [0] value, [1] unit (possibly null), and for some
	 * codes [2] compass text or an icon key. When the needed data is missing, the switch breaks
	 * out and the method returns {"--", null}.
	 */
	public String[] getValueAndUnit(int type) {
		String value = null;
		String unit = null;
		switch (type) {
			case 0: // time of day
				if (isAmPM) {
					Long ts = GPSLoggerCore.getCurrentTimestamp();
					// The clock shows the timestamp of the youngest logged record when there is
					// one, and the current time only before any record exists.
					if (_logger._youngestRecord != null) {
						ts = _logger._youngestRecord.tStamp;
					}
					// Separates the am/pm marker from the time. For example, "3:07 PM" at 42
					// s gives value "3:07" and unit "42 PM".
					final String tmpA = sdfTime.format(ts);
					final String marker = new SimpleDateFormat("a").format(ts);
					value = tmpA.replace(marker, "").replaceAll("^[\\s\\u00A0\\u202F]+|[\\s\\u00A0\\u202F]+$", "");
					unit = sdfTimeSec.format(ts) + " " + marker;
				} else {
					Long ts = GPSLoggerCore.getCurrentTimestamp();
					if (_logger._youngestRecord != null) {
						ts = _logger._youngestRecord.tStamp;
					}
					value = sdfTime.format(ts);
					unit = sdfTimeSec.format(ts);
				}
				return new String[] { value, unit };
			case 1: // speed
				if (_logger._currentRecord != null) {
					return _p_loc.speed2p(_logger._currentRecord.getSpeed(), true);
				}
				break;
			case 2: // average speed
				if (_logger._currentRecord != null) {
					final double distanceTilDate = _logger._currentRecord.getDeltaDistanceFromStart();
					// Average speed is distance divided by elapsed seconds (the millisecond delta
					// divided by 1000). For example, 3000.0 over 600000 ms gives 5.0 before
					// speed2p formats it. Below 15.0 of distance, the view shows "--".
					if (distanceTilDate >= 15.0) {
						return _p_loc.speed2p(
								(float) (distanceTilDate / ((double) _logger._currentRecord.getDeltaTimeFromStart() / 1000.0d)),
								true);
					}
				}
				break;
			case 3: // distance
				if (_logger._currentRecord != null) {
					return _p_loc.distance2p(_logger._currentRecord.getDeltaDistanceFromStart(), true);
				}
				break;
			case 4: // time from start
				value = "--:--";
				if (_logger._thePath != null && _logger._youngestRecord != null) {
					final long pathTs = _logger._thePath.getFirstEventTs();
					// Wall-clock time elapsed from the path's first event to the youngest record,
					// including any low-speed periods.
					final long deltaTsms = (_logger._youngestRecord.tStamp - pathTs);
					final String duration = _formatter.duration2p(deltaTsms);
					final String[] temp = duration.split(":");

					String ptemp = null;
					String[] ftemp = null;
					// Moving time from the current record is only computed when truncation is on
					// and no separate code 25 cell already shows it.
					if (_logger._currentRecord != null && mTruncateLowSpeed && !mIsDedicatedTruncateLowSpeedConfigured) {
						final long dtsms = _logger._currentRecord.getDeltaTimeFromStart();
						// Moving time is used only when the wall-clock span up to the current
						// record exceeds it by more than 999 ms, that is, when at least a second
						// has actually been cut.
						if (_logger._currentRecord.tStamp - pathTs - dtsms > 999L) {
							ptemp = _formatter.duration2p(dtsms);
							ftemp = ptemp.split(":");
						}
					}
					// For a three-part duration, hours and minutes form the value and seconds the
					// unit. For example, wall "1:20:05" with moving "1:10:30" gives value "1:10"
					// and unit "30 [1:20]".
					if (temp.length >= 3) {
						if (ptemp == null) {
							value = temp[0] + ":" + temp[1];
							unit = temp[2];
						} else {
							// A moving-time string with fewer than three parts becomes the whole
							// value, and the wall time's first two parts become the unit.
							if (ftemp.length > 2) {
								value = ftemp[0] + ":" + ftemp[1];
								unit = ftemp[2] + " [" + temp[0] + ":" + temp[1] + "]";
							} else {
								value = ptemp;
								unit = temp[0] + ":" + temp[1];
							}
						}
					} else if (duration.indexOf("day") > -1) {
						final String[] temp2 = duration.split(" ");
						if (temp2.length > 2) {
							value = temp2[2];
							unit = temp2[0] + " " + temp2[1];
						}
					} else {
						// A short duration without "day" is shown whole, with the wall time as the
						// unit when moving time is also known.
						if (ptemp == null) {
							value = duration;
							unit = null;
						} else {
							value = ptemp;
							unit = duration;
						}
					}
				}
				return new String[] { value, unit };

			case 25: // time from start without low speed periods
				if (_logger._currentRecord != null && mTruncateLowSpeed && _logger._thePath != null) {
					final long dtsms = _logger._currentRecord.getDeltaTimeFromStart();
					final String duration = _formatter.duration2p(dtsms);
					final String[] temp = duration.split(":");
					if (temp.length >= 3) {
						// A leading part containing "day" is cut down to its third space-separated
						// token, so the day count is dropped from the value.
						if (temp[0].indexOf("day") > -1) {
							temp[0] = temp[0].split(" ")[2];
						}
						value = temp[0] + ":" + temp[1];
						unit = temp[2];
					} else {
						value = duration;
						if (duration.indexOf("day") > -1) {
							final String[] temp2 = duration.split(" ");
							if (temp2.length > 2) {
								value = temp2[2];
								unit = temp2[0] + " " + temp2[1];
							}
						}
					}
				} else {
					// Without truncation, a current record or a path, the value is "--:--" with a
					// null unit.
					value = "--:--";
				}
				return new String[] { value, unit };
			case 5: // altitude
				if (_logger._currentRecord != null) {
					return _p_loc.alt2p(_logger._currentRecord.getAlt(), true);
				}
				break;
			case 6: // heading in degrees
			case 15: // heading as compass direction
				if (_logger._currentRecord != null) {
					final float b = _logger._currentRecord.getRelHeading();
					if (Float.isNaN(b)) {
						// NaN marks an unknown heading, which is shown as "???" while keeping the
						// three-element shape.
						return new String[] { "???", "°", _formatter.heading2NESWp(b) };
					}
					if (type == 6) {
						// Adding 0.5 before the int cast rounds to the nearest degree, for example
						// 359.6 gives 360. The third element carries the compass text that
						// paintRecord draws below the value.
						return new String[] { new Integer((int) (b + 0.5)).toString(), "°", _formatter.heading2NESWp(b) };
					}
					return new String[] { _formatter.heading2NESWp(b), "" };
				}
				break;
			case 7: // altitude gain
				if (_logger._currentRecord != null) {
					return _p_loc.alt2p((float) _logger._currentRecord.getAltGainFromStart(), true);
				}
				break;
			case 14: // altitude loss
				if (_logger._currentRecord != null) {
					return _p_loc.alt2p((float) (_logger._currentRecord.getAltLossFromStart() * -1), true);
				}
				break;
			case 77: // max altitude
				if (_logger._thePath != null) {
					return _p_loc.alt2p(_logger._thePath.getMaxAlt(), true);
				}
				break;
			case 8: // climb
				if (_logger._currentRecord != null) {
					// Integer.MIN_VALUE means no climb value is available. The value is in parts
					// per million, so dividing by 10000 gives percent; for example 52300 shows as
					// "5.2" and "%".
					if (_logger._currentRecord.getClimbInPPM() > Integer.MIN_VALUE) {
						return new String[] { String.format("%.1f", _logger._currentRecord.getClimbInPPM() / 10000.0f),
								"%" };
					}
				}
				break;
			case 9: // VAM
				Path navpath = _logger.getNavigationPath();
				// The active VAM of the navigation path's climb data takes priority. Otherwise the
				// record's loaded VAM is used unless it is NaN.
				if (navpath != null && navpath.mClimbData != null && navpath.mClimbData.mActiveVAM > -1) {
					return new String[] { "" + (Math.round(navpath.mClimbData.mActiveVAM)), null };
				} else if (_logger._currentRecord != null && !Float.isNaN(_logger._currentRecord.vamValueLoaded)) {
					return new String[] { "" + (Math.round(_logger._currentRecord.vamValueLoaded)), null };
				}
				break;
			case 10: // distance till next turn
				if (_logger._currentRecord != null) {
					final GPSLoggerCore.CurrentDirectionRecordInfo drConf = _logger.getCurrentDirectionRecord();
					if (drConf != null && drConf.directionRec != null) {
						final double diff = drConf.directionRec.getFastDistance(_logger._currentRecord, _p_inclAltInNavDistCalc);
						// In turn-by-turn mode a named direction record returns a null value, the
						// distance as the unit and the name as the third element. paintRecord then
						// draws the icon for that name in place of the label.
						if (drConf.isTurnByTurn) {
							final String name = drConf.directionRec.getName();
							if (name != null) {
								return new String[] { null, _p_loc.distance2p(diff), name };
							}
						}

						return _p_loc.distance2p(diff, true);
					}
				}
				break;
			case 12: // distance till end
				if (_logger._currentRecord != null) {
					final ClosestLocationInPathData res = _logger.getClosestNavLocationToGivenRecord(_logger._currentRecord);
					if (res != null && res.aLoc != null) {
						final GPSLoggerCore.CurrentDirectionRecordInfo drConf = _logger.getCurrentDirectionRecord();
						double nextDistDiff = 0;
						if (drConf != null && drConf.directionRec != null) {
							// get distance of next vector
							nextDistDiff = drConf.directionRec.getDistanceToEnd();

							// When half of the direction record's distance to the end exceeds the
							// closest path point's distance to the end, the result is the
							// direction record's distance to the end plus the distance to that
							// record. For example, 800 and 300 give 400 > 300, so 800 plus the
							// current distance is shown.
							if (nextDistDiff / 2f > res.aLoc.distToEnd) {
								nextDistDiff += _logger._currentRecord.getFastDistance(drConf.directionRec, _p_inclAltInNavDistCalc);
								return _p_loc.distance2p(nextDistDiff, true);
							}
						}
						return _p_loc.distance2p(res.aLoc.distToEnd, true);
					}
				}
				break;
			case 13: // active beacons
				if (_logger._currentBtLeUUID != null) {
					return new String[] { String.valueOf(_logger._currentBtLeUUID.totalNumOfCurrentActiveBeacons), null };
				}
				break;
			case 16: // Di2 battery
				if (_logger.mStatusDi2Bat > -1) {
					return new String[] { String.valueOf(_logger.mStatusDi2Bat), "%" };
				}
				break;
			case 17: // gears
				if (_logger._currentGEAR != null) {
					return new String[] { String.valueOf(_logger._currentGEAR.gears[0]),
							String.valueOf(_logger._currentGEAR.gears[1]) };
				}
				break;
			case 18: // gears as text
				if (_logger._currentGEAR != null) {
					return new String[] { GearRatioHandler.ratioAsGearString(_logger._currentGEAR.gears), null };
				}
				break;
			case 19: // gear ratio
				if (_logger._currentGEAR != null) {
					return new String[] { String.format("%.2f", _logger._currentGEAR.gearRatio), null };
				}
				break;
			case 20: // heart rate
				if (_logger._currentHR != null) {
					if (_p_hrInPercent) {
						// Integer division, so 150 bpm with a maximum of 190 shows 78 %.
						return new String[] { String.valueOf((_logger._currentHR.hr * 100) / _p_maxhr), "%" };
					}
					return new String[] { String.valueOf(_logger._currentHR.hr), "bpm" };
				}
				break;
			case 21: // average heart rate
				if (_logger._currentHR != null) {
					if (!Float.isNaN(_logger._currentHR.avgHr)) {
						if (_p_hrInPercent) {
							return new String[] { String.valueOf((int) ((_logger._currentHR.avgHr * 100) / _p_maxhr)), "%" };
						}
						return new String[] { String.format("%.1f", _logger._currentHR.avgHr), "bpm" };
					}
				}
				break;
			case 72: // max heart rate
				if (_logger._thePath != null) {
					final int maxHR = _logger._thePath.getMaxHR();
					if (maxHR > -1) {
						if (_p_hrInPercent) {
							return new String[] { String.valueOf((maxHR * 100) / _p_maxhr), "%" };
						}
						return new String[] { Integer.toString(maxHR), "bpm" };
					}
				}
				break;
			case 22: // heart rate, 3 sec average
				if (_logger._currentHR != null && _logger._thePath != null) {
					if (_p_hrInPercent) {
						return new String[] {
								String.valueOf((int) ((_logger._thePath.getLastXSecAvg(_logger._currentHR, 3)
										* 100) / _p_maxhr)), "%" };
					} else {
						return new String[] { String.format("%.1f",
								_logger._thePath.getLastXSecAvg(_logger._currentHR, 3)), "bpm" };
					}
				}
				break;
			case 23: // heart rate, 10 sec average
				if (_logger._currentHR != null && _logger._thePath != null) {
					if (_p_hrInPercent) {
						return new String[] { String.valueOf((int) ((_logger._thePath.getLastXSecAvg(_logger._currentHR,
								10)
								* 100) / _p_maxhr)), "%" };
					} else {
						return new String[] { String.format("%.1f",
								_logger._thePath.getLastXSecAvg(_logger._currentHR, 10)), "bpm" };
					}
				}
				break;
			case 24: // heart rate, 30 sec average
				if (_logger._currentHR != null && _logger._thePath != null) {
					if (_p_hrInPercent) {
						return new String[] { String.valueOf((int) ((_logger._thePath.getLastXSecAvg(_logger._currentHR,
								30)
								* 100) / _p_maxhr)), "%" };
					} else {
						return new String[] { String.format("%.1f",
								_logger._thePath.getLastXSecAvg(_logger._currentHR, 30)), "bpm" };
					}
				}
				break;
			// cadence: 30-34 in rpm, 50-54 in strokes per minute
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				if (_logger._currentCAD != null) {
					// Codes 30 to 34 use rpm and codes 50 to 54 use s/m. The last digit selects
					// current, average, and 3, 10 or 30 second averages.
					if (type == 30 || type == 50) {
						return new String[] { String.valueOf(_logger._currentCAD.cad),
								type != 50 ? "rpm" : "s/m" };
					}
					if (type == 31 || type == 51) {
						return new String[] { String.format("%.1f", _logger._currentCAD.avgCad),
								(type != 51) ? "rpm" : "s/m" };
					}

					// The windowed averages need the path, so without it these codes fall through
					// to "--".
					if (_logger._thePath != null) {
						if (type == 32 || type == 52) {
							return new String[] { String.format("%.1f",
									_logger._thePath.getLastXSecAvg(_logger._currentCAD, 3)),
									(type != 52) ? "rpm" : "s/m" };
						}
						if (type == 33 || type == 53) {
							return new String[] { String.format("%.1f",
									_logger._thePath.getLastXSecAvg(_logger._currentCAD, 10)),
									(type != 53) ? "rpm" : "s/m" };
						}
						if (type == 34 || type == 54) {
							return new String[] { String.format("%.1f",
									_logger._thePath.getLastXSecAvg(_logger._currentCAD, 30)),
									(type != 54) ? "rpm" : "s/m" };
						}
					}
				}
				break;
			case 73: // max cadence
			case 74:
				if (_logger._currentCAD != null && _logger._thePath != null) {
					final int maxCAD = _logger._thePath.getMaxCAD();
					if (maxCAD > -1) {
						return new String[] { Integer.toString(maxCAD), (type != 74) ? "rpm" : "s/m" };
					}
				}
				break;
			case 60: // temperature
				if (_logger._currentTemperature != null) {
					return new String[] { String.format("%.1f", _logger._currentTemperature.temperature), "°C" };
				}
				break;
			case 70: // max speed
				if (_logger._thePath != null) {
					final double mv = _logger._thePath.getMaxV();
					if (mv > Double.NEGATIVE_INFINITY) {
						return _p_loc.speed2p(mv, true);
					}
				}
				break;
			case 11: // speed component towards the next direction point
				if (_logger._currentRecord != null) {
					final float b = _logger._currentRecord.getRelHeading();
					final GPSLoggerCore.CurrentDirectionRecordInfo drConf = _logger.getCurrentDirectionRecord();
					if (drConf != null && drConf.directionRec != null) {
						final double b1 = Dist.courseFromP1toP2(_logger._currentRecord.getLatitude(),
								_logger._currentRecord.getLongitude(), drConf.directionRec.getLatitude(),
								drConf.directionRec.getLongitude());
						// The angle between the travel heading and the course to the direction
						// point, normalised to 0..360. For example, heading 90 and course 30 give
						// 300, cos 300° = 0.5, so speed 10 becomes 5; the result turns negative
						// when moving away.
						double diff = (b1 - b + 360) % 360;
						final float ascendingAngle = Double.valueOf(diff).floatValue();
						final double vertical = _logger._currentRecord.getSpeed() * Math.cos(Math.toRadians(ascendingAngle));
						return _p_loc.speed2p((float) vertical, true);
					}
				}
				break;
			case 55: // row strokes
				if (_logger._currentROWStroke != null) {
					return new String[] { String.valueOf(_logger._currentROWStroke.strokeCount), null };
				}
				break;
			case 56: // distance per stroke
				if (_logger._currentROWStroke != null) {
					// Stroke distance uses the altitude unit and its precise raw conversion, with
					// two decimals.
					return new String[] { String.format("%.2f", _p_loc.getAltRawValuePreceise(_logger._currentROWStroke.strokeDistance)),
							_p_loc.getAltUnit() };
				}
				break;
			// power
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				// With no power sensor data, all five codes fall through to "--". Only code 40
				// returns inside this block; the others continue below.
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0) {
					if (type == 40) {
						return new String[] { String.valueOf(_logger._currentPOWs[0].pow), "watt" };
					}
				} else {
					break;
				}
				if (type == 41) {
					return new String[] { String.format("%.1f", _logger._currentPOWs[0].avgPow), "watt" };
				}

				// The 3, 10 and 30 second averages for codes 42 to 44 need the path.
				if (_logger._thePath == null) {
					break;
				}
				if (type == 42) {
					return new String[] {
							String.format("%.1f", _logger._thePath.getLastXSecAvg(_logger._currentPOWs[0], 3)),
							"watt" };
				}
				if (type == 43) {
					return new String[] {
							String.format("%.1f",
									_logger._thePath.getLastXSecAvg(_logger._currentPOWs[0], 10)),
							"watt" };
				}
				if (type == 44) {
					return new String[] {
							String.format("%.1f",
									_logger._thePath.getLastXSecAvg(_logger._currentPOWs[0], 30)),
							"watt" };
				}
				break;
			case 75: // max power
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0 && _logger._thePath != null) {
					// Only the first sensor's maximum is shown, and -1 or less means none.
					final int max = _logger._thePath.getMaxPOW()[0];
					if (max > -1) {
						return new String[] { Integer.toString(max), "watt" };
					}
				}
				break;
			// power balance
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0) {
					if (type == 45) {
						// Stored balance is offset by 50 to give a left:right split. For example,
						// 2 becomes 52, shown as "52:48".
						final int bal = _logger._currentPOWs[0].bal + 50;
						if (bal > -1) {
							return new String[] { bal + ":" + (100 - bal), null };
						}
						break;
					}

					if (type == 46) {
						return handlePowerBalance(_logger._currentPOWs[0].avgBal);
					}

					if (_logger._thePath != null) {
						if (type == 47) {
							return handlePowerBalance(
									_logger._thePath.getLastXSecAvgPowBalance(_logger._currentPOWs[0], 3));
						}
						if (type == 48) {
							return handlePowerBalance(
									_logger._thePath.getLastXSecAvgPowBalance(_logger._currentPOWs[0], 10));
						}
						if (type == 49) {
							return handlePowerBalance(
									_logger._thePath.getLastXSecAvgPowBalance(_logger._currentPOWs[0], 30));
						}
					}
				}
				break;
			case 71: // max grade
				if (_logger._thePath != null) {
					final int maxGrade = _logger._thePath.getMaxGrade();
					if (maxGrade > Integer.MIN_VALUE) {
						return new String[] { String.format("%.1f", maxGrade / 10000.0f) + "%", null };
					}
				}
				break;
			case 81: // max grade, last 10 sec
				if (_logger._currentRecord != null && _logger._thePath != null) {
					final float grade = _logger._thePath.getLastXSecMaxGrade(_logger._currentRecord, 10);
					if (grade > Integer.MIN_VALUE) {
						return new String[] { String.format("%.1f", grade / 10000.0f) + "%", null };
					}
				}
				break;
			case 91: // max grade, last 30 sec
				if (_logger._currentRecord != null && _logger._thePath != null) {
					final float grade = _logger._thePath.getLastXSecMaxGrade(_logger._currentRecord, 30);
					if (grade > Integer.MIN_VALUE) {
						return new String[] { String.format("%.1f", grade / 10000.0f) + "%", null };
					}
				}
				break;
				
			case 80: // max speed, last 10 sec
				if (_logger._currentRecord != null && _logger._thePath != null) {
					final double st = _logger._thePath.getLastXSecMaxSpeed(_logger._currentRecord, 10);
					if (st > -1) {
						return _p_loc.speed2p(st, true);
					}
				}
				break;
			case 90: // max speed, last 30 sec
				if (_logger._currentRecord != null && _logger._thePath != null) {
					final double st = _logger._thePath.getLastXSecMaxSpeed(_logger._currentRecord, 30);
					if (st > -1) {
						return _p_loc.speed2p(st, true);
					}
				}
				break;
			case 82: // max heart rate, last 10 sec
				if (_logger._currentHR != null && _logger._thePath != null) {
					final int maxHR = _logger._thePath.getLastXSecMax(_logger._currentHR, 10);
					if (maxHR > -1) {
						if (_p_hrInPercent) {
							return new String[] { String.valueOf((maxHR * 100) / _p_maxhr), "%" };
						}
						return new String[] { Integer.toString(maxHR), "bpm" };
					}
				}
				break;
			case 92: // max heart rate, last 30 sec
				if (_logger._currentHR != null && _logger._thePath != null) {
					final int maxHR = _logger._thePath.getLastXSecMax(_logger._currentHR, 30);
					if (maxHR > -1) {
						if (_p_hrInPercent) {
							return new String[] { String.valueOf((maxHR * 100) / _p_maxhr), "%" };
						}
						return new String[] { Integer.toString(maxHR), "bpm" };
					}
				}
				break;
			case 83: // max cadence, last 10 sec
			case 84:
				if (_logger._currentCAD != null && _logger._thePath != null) {
					final int maxCAD = _logger._thePath.getLastXSecMax(_logger._currentCAD, 10);
					if (maxCAD > -1) {
						return new String[] { Integer.toString(maxCAD), (type == 83) ? "rpm" : "s/m" };
					}
				}
				break;
			case 93: // max cadence, last 30 sec
			case 94:
				if (_logger._currentCAD != null && _logger._thePath != null) {
					final int maxCAD = _logger._thePath.getLastXSecMax(_logger._currentCAD, 30);
					if (maxCAD > -1) {
						return new String[] { Integer.toString(maxCAD), (type == 93) ? "rpm" : "s/m" };
					}
				}
				break;
			case 85: // max power, last 10 sec
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0 && _logger._thePath != null) {
					final int max = _logger._thePath.getLastXSecMax(_logger._currentPOWs[0], 10);
					if (max > -1) {
						return new String[] { Integer.toString(max), "watt" };
					}
				}
				break;
			case 95: // max power, last 30 sec
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0 && _logger._thePath != null) {
					final int max = _logger._thePath.getLastXSecMax(_logger._currentPOWs[0], 30);
					if (max > -1) {
						return new String[] { Integer.toString(max), "watt" };
					}
				}
				break;
			case 86: // max power balance, last 10 sec
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0 && _logger._thePath != null) {
					final int bal = _logger._thePath
							.getLastXSecMaxPowBalance(_logger._currentPOWs[0], 10);
					// -51 is the no-data value here; it is skipped so the cell shows "--".
					if (bal != -51) {
						return handlePowerBalance(bal);
					}
				}
				break;
			case 96: // max power balance, last 30 sec
				if (_logger._currentPOWs != null && _logger._currentPOWs.length > 0 && _logger._thePath != null) {
					final int bal = _logger._thePath
							.getLastXSecMaxPowBalance(_logger._currentPOWs[0], 30);
					if (bal != -51) {
						return handlePowerBalance(bal);
					}
				}
				break;

		}
		// Common result for every code whose data is missing and for unknown codes.
		return new String[] { "--", null };
	}

	/**
	 * Formats a balance as the percentage by which one side exceeds an even split. For example, 3
	 * becomes 53, and (53 - 50) * 2 = 6 is shown as a percentage with "L". Values within 0.05 of
	 * 50 show "L/R", and anything below -1 after the offset shows "--".
	 */
	private String[] handlePowerBalance(double bal) {
		bal += 50;
		if (bal > -1) {
			if (bal > 50.05d) {
				return new String[] { _formatter.value2twoDigit((bal - 50d) * 2d) + "%", "L" };
			} else if (bal < 49.95d) {
				return new String[] { _formatter.value2twoDigit((50d - bal) * 2d) + "%", "R" };
			} else {
				return new String[] { "L/R", null };
			}
		}
		return new String[] { "--", null };
	}

	@Override
	protected void paintRecord(Canvas canvas, BaseRec rec, Path path) {
		// A new view size invalidates the fonts, which were sized for the old cell dimensions.
		if (lastWidth != _width || lastHeight != _height) {
			fontLabel = null;
			fontMain = null;
			fontUnit = null;
			tHeight = MARGIN;
		}
		lastWidth = _width;
		lastHeight = _height;

		try {
			final int numberOfViews = mConf.length;
			int lineNumbers = 1;
			int rowNumbers = 1;
			// Landscape puts more columns (lineNumbers) across and portrait more rows. Five fields
			// use the six-cell grid and leave the last cell empty.
			switch (numberOfViews) {
				case 1:
					// 1x1
					rowNumbers = 1;
					lineNumbers = 1;
					break;
				case 2:
					if (_width > _height) {
						// 2x1
						lineNumbers = 2;
						rowNumbers = 1;
					} else {
						// 1x2
						lineNumbers = 1;
						rowNumbers = 2;
					}
					break;
				case 3:
					if (_width > _height) {
						// 3x1
						lineNumbers = 3;
						rowNumbers = 1;
					} else {
						// 1x3
						lineNumbers = 1;
						rowNumbers = 3;
					}
					break;
				case 4:
					lineNumbers = 2;
					rowNumbers = 2;

					break;
				case 5:
					if (_width > _height) {
						// 3x2
						lineNumbers = 3;
						rowNumbers = 2;
					} else {
						// 2x3
						lineNumbers = 2;
						rowNumbers = 3;
					}
					break;
				case 6:
				// Zero fields and more than six also land here. With more than six codes only the
				// first six are drawn, since the loop visits exactly six cells.
				default:
					if (_width > _height) {
						// 3x2
						lineNumbers = 3;
						rowNumbers = 2;
					} else {
						// 2x3
						lineNumbers = 2;
						rowNumbers = 3;
					}
					break;
			}

			// Cell width for font sizing is taken from the width minus MARGIN.
			final float lineWidth = _width * 1f - MARGIN * 1.0f;
			final float pWidth = lineWidth / lineNumbers;

			final float rowHeight = _height * 1f - MARGIN * 1f;
			final float pHeight = rowHeight / rowNumbers;

			// Each font is sized by getBoldFont against a sample string and a fraction of the cell
			// width, and its height is added to tHeight. The fonts are only rebuilt after a reset.
			if (fontLabel == null) {
				fontLabel = getBoldFont("Heartrate", pWidth / 2.1f);
				fLabelHeight = fontLabel.getHeight() + fontLabel.getFontMetrics().descent;
				tHeight += fontLabel.getHeight();
			}
			if (fontMain == null) {
				fontMain = getBoldFont("000.00", pWidth);
				fMainCenteredHeight = fontMain.getHeightCenteredFontPosition();

				tHeight += fontMain.getHeight();
			}
			if (fontUnit == null) {
				fontUnit = getBoldFont("00:00", pWidth / 2.2f);
				fUnitHeight = fontUnit.getHeightCenteredFontPosition() - fontUnit.getFontMetrics().descent;
				tHeight += fontUnit.getHeight();
			}

			// Shrinks all three fonts by 5% per pass until they fit the cell height or the label
			// size reaches 10. For example, a stack of 300 against a 200 cell needs about eight
			// passes (0.95^8 ≈ 0.66).
			while (fontLabel.basePaint.getTextSize() > 10f && tHeight > pHeight) {
				fontLabel.basePaint.setTextSize(fontLabel.basePaint.getTextSize() * 0.95f);
				// Cleared to NaN on each resize, together with the text size change, before the
				// heights below are read again.
				fontLabel.advanceWidth = Float.NaN;
				fontLabel.lineHeight = Float.NaN;
				fontMain.basePaint.setTextSize(fontMain.basePaint.getTextSize() * 0.95f);
				fontMain.advanceWidth = Float.NaN;
				fontMain.lineHeight = Float.NaN;
				fontUnit.basePaint.setTextSize(fontUnit.basePaint.getTextSize() * 0.95f);
				fontUnit.advanceWidth = Float.NaN;
				fontUnit.lineHeight = Float.NaN;

				fLabelHeight = fontLabel.getHeight() + fontLabel.getFontMetrics().descent;
				fMainCenteredHeight = fontMain.getHeightCenteredFontPosition();
				fUnitHeight = fontUnit.getHeightCenteredFontPosition() - fontUnit.getFontMetrics().descent;

				// Rebuilt from the shrunken fonts rather than accumulated, so each pass compares
				// the current total.
				tHeight = fontMain.getHeight() + fontLabel.getHeight() + fontUnit.getHeight() + MARGIN;
			}

			// p1 is borrowed for the divider lines, and its color is restored after the grid.
			int tmpColor = p1.getColor();
			p1.setColor(deviderColor);
			if (!renderFullColorFont) {
				canvas.saveLayerAlpha(0, 0, _width, _height, 96, Canvas.ALL_SAVE_FLAG);
			}
			// Cell placement uses the full width and height, unlike pWidth and pHeight, which are
			// reduced by MARGIN.
			final float LineWidth = _width / (1f * lineNumbers);
			final float RowHeight = _height / (1f * rowNumbers);
			int commA = 0;
			for (int r = 0; r < rowNumbers; r++) {
				for (int l = 0; l < lineNumbers; l++) {
					final float startX = LineWidth * l;
					final float startY = RowHeight * r;
					final float middleX = startX + LineWidth / 2;
					final float middleY = startY + RowHeight / 2;
					// Cells beyond the configured codes get only their divider lines.
					if (mConf.length > commA) {
						final String[] VorU = getValueAndUnit(mConf[commA]);
						// 6 and 15: heading views
						if (mConf[commA] == 6 || mConf[commA] == 15) {
							if (VorU[0] != null && VorU[1] != null) {
								// The degree sign is appended to the value, but centring uses the
								// value's width only, so the number stays centred and the sign
								// sits to its right.
								String output = VorU[0] + VorU[1];
								final float l1Width = fontMain.getAdvance(VorU[0]);
								canvas.drawText(output, middleX - l1Width / 2, middleY + fMainCenteredHeight,
										fontMain.basePaint);
							}
							if (VorU.length > 2 && VorU[2] != null) {
								final float l1Width = fontUnit.getAdvance(VorU[2]);
								canvas.drawText(VorU[2], middleX - l1Width / 2,
										middleY + fontMain.getHeight() + fUnitHeight, fontUnit.basePaint);
							}
							String label = mConfLabels[mConf[commA]];
							String wRose;
							// The label prefix is a compass emoji on API level 28 and above and a
							// clock emoji on older versions.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								wRose = "🧭" + label;
							} else {
								wRose = "🕛" + label;
							}
							final float lwidth = fontLabel.getAdvance(wRose) / 2;
							canvas.drawText(wRose, middleX - lwidth, middleY - fMainCenteredHeight - fLabelHeight,
									fontLabel.basePaint);
						} else if (mConf[commA] == 17 && (VorU[1] != null)) {
							// Code 17 returns the two gear numbers as strings, which are parsed
							// back to ints for the gear drawing inside this cell.
							paintGearsFull(canvas, Integer.parseInt(VorU[0]), Integer.parseInt(VorU[1]), LineWidth, RowHeight,
									startX, startY);
						} else {
							if (VorU[0] != null) {
								final float l1Width = fontMain.getAdvance(VorU[0]) / 2;
								canvas.drawText(VorU[0], middleX - l1Width, middleY + fMainCenteredHeight, fontMain.basePaint);
							}
							if (VorU[1] != null) {
								final float l2Width = fontUnit.getAdvance(VorU[1]) / 2;
								canvas.drawText(VorU[1], middleX - l2Width, middleY + fontMain.getHeight() + fUnitHeight,
										fontUnit.basePaint);
							}
							// A third element is an icon key. The icon is drawn above the value in
							// place of the label, no taller than the cell width or the space above
							// the value baseline.
							if (VorU.length > 2) {
								paintDrawble(canvas, VorU[2], middleX, startY,
										Math.min(pWidth, middleY + fMainCenteredHeight - startY - MARGIN / 2f));
							} else {
								final float lwidth = fontLabel.getAdvance(mConfLabels[mConf[commA]]) / 2;
								canvas.drawText(mConfLabels[mConf[commA]], middleX - lwidth, middleY - fMainCenteredHeight - fLabelHeight, fontLabel.basePaint);
							}
						}
					}

					// Vertical dividers on the left edge of every column after the first and
					// horizontal dividers on the top of every row after the first, each inset by
					// MARGIN from the cell ends.
					if (l > 0) {
						canvas.drawLine(startX, startY + MARGIN, startX, RowHeight * (r + 1) - MARGIN, p1);
					}

					if (r > 0) {
						canvas.drawLine(startX + MARGIN, startY, LineWidth * (l + 1) - MARGIN, startY, p1);
					}
					// Advances for every cell, including empty ones, so codes map to cells in
					// row-major order.
					commA++;
				}
			}
			p1.setColor(tmpColor);
			if (!renderFullColorFont) {
				canvas.restore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the icon for key inside a framed square whose side is pHeight, centred horizontally on
	 * cX and starting half a MARGIN below cY. It does nothing when no drawable is found for the
	 * key.
	 */
	public void paintDrawble(Canvas canvas, String key, float cX, float cY, float pHeight) {
		final Drawable d = TurnInfo.getDrawable(ColorFactory.rCache, key);
		if (d != null) {
			// Frame inset and stroke width double when the double map size preference is on.
			final float BORDER = getPixel(_p_doubleMapSize ? 5 : 2);
			final float ICON = getPixel(_p_doubleMapSize ? 4 : 2);
			final float pWidth = pHeight;
			RectF oLoc = new RectF(cX - pWidth / 2, cY + MARGIN / 2, cX + pWidth / 2, cY + pHeight + MARGIN / 2);
			RectF iLoc = new RectF(cX - pWidth / 2 + BORDER, cY + BORDER + MARGIN / 2, cX + pWidth / 2 - BORDER, cY
					+ pHeight - BORDER + MARGIN / 2);
			// Frame and icon are composited at alpha 164 when the layer is restored.
			canvas.saveLayerAlpha(0, 0, _width, _height, 164, Canvas.ALL_SAVE_FLAG);

			// p1 is shared with the grid drawing, so its color, style, alpha and stroke width are
			// saved here and restored after the frame.
			final int t_color = p1.getColor();
			final Paint.Style t_sytle = p1.getStyle();
			final int t_alpha = p1.getAlpha();
			final float t_width = p1.getStrokeWidth();
			p1.setStyle(Paint.Style.STROKE);
			p1.setStrokeWidth(ICON);
			p1.setColor(FORGROUND_COLOR);
			p1.setAlpha(255);
			canvas.drawRoundRect(oLoc, BORDER, BORDER, p1);
			d.setBounds((int) iLoc.left, (int) iLoc.top, (int) iLoc.right, (int) iLoc.bottom);
			d.draw(canvas);
			p1.setColor(t_color);
			p1.setStyle(t_sytle);
			p1.setAlpha(t_alpha);
			p1.setStrokeWidth(t_width);

			canvas.restore();
		}
	}

	private int mConf[] = { 1, 2, 3, 4, 5, 6 };
	/**
	 * Labels are looked up by field code, so the resource array needs an entry at every configured
	 * code index.
	 */
	private String mConfLabels[] = getResources().getStringArray(R.array.multiViewE);

	/**
	 * Only a change to this view's own list key re-runs updateView; a change to the full-color key
	 * updates the rendering flag. The truncate setting is re-read after any change.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (mvID == 1 && key.equals(mContext.getString(R.string.PKEY_MULTIVIEW1LIST))) {
			updateView(_prefs.getMultiViews1());
		} else if (mvID == 2 && key.equals(mContext.getString(R.string.PKEY_MULTIVIEW2LIST))) {
			updateView(_prefs.getMultiViews2());
		} else if (mvID == 3 && key.equals(mContext.getString(R.string.PKEY_MULTIVIEW3LIST))) {
			updateView(_prefs.getMultiViews3());
		} else if (mvID == 4 && key.equals(mContext.getString(R.string.PKEY_MULTIVIEW4LIST))) {
			updateView(_prefs.getMultiViews4());
		} else if (key.equals(mContext.getString(R.string.PKEY_MULTIVIEW_FULLCOLOR))) {
			renderFullColorFont = sharedPreferences.getBoolean(key, false);
		}
		mTruncateLowSpeed = _prefs.getDoubleFromProfileWithFallBackToDefaultProfile(R.string.PKEY_TRUNCATELOWSPEED, R.string.DVAL_TRUNCATELOWSPEED) > 0;
	}
}
