/*
 * Encodes, decodes and renders turn instructions held as strings of the form PREFIX plus a key,
 * optionally followed by ':' and an exit number and then '@' and trailing text, for example
 * "@TI_RNDB:3@Main". The parse methods turn routing codes and integer signs into keys. getTTSInfo
 * turns a prefixed string into a sentence built from string resources, and getDrawableResId and
 * the getDrawable methods pick a matching icon. recolorize stores a tint in static state shared by
 * every caller, and later getDrawable calls pass that tint to the cache. getTTSInfo, invert and
 * getTurnInfoKey return unprefixed strings unchanged.
 */
package com.ixvolor.gpslogger.tts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.ResCache;

public class TurnInfo {
	public static final String UNKNOWN = "???";
	public static final String FINISH = "FINISH";
	public static final String TL = "TL";
	public static final String LEFT = "LEFT";
	public static final String C = "C";
	public static final String TR = "TR";
	public static final String RIGHT = "RIGHT";
	public static final String TU = "TU";
	public static final String TRU = "TRU";
	public static final String KR = "KR";
	public static final String KL = "KL";
	public static final String RNDB = "RNDB";
	public static final String RNLB = "RNLB";
	public static final String OFFR = "OFFR";
	public static final String TSHL = "TSHL"; // sharp left
	public static final String TSHR = "TSHR"; // sharp right
	public static final String TSLL = "TSLL"; // slight left
	public static final String TSLR = "TSLR"; // slight right

	/**
	 * Marks a string as an encoded turn; every decoder strips exactly this many characters before
	 * reading the key.
	 */
	public static final String PREFIX = "@TI_";

	/**
	 * Tint handed to the cache by the getDrawable methods; starts as opaque black in ARGB and is
	 * replaced only by recolorize.
	 */
	private static int mCurrentColor = 0xff000000;

	public static String getTurnType(String s) {
		if(s == null) return null;
		if(s.startsWith(PREFIX)) {
			s = s.substring(PREFIX.length());
			int atPos = s.indexOf('@');
			if(atPos > -1) {
				String remainingDist = s.substring(atPos + 1);
				s = s.substring(0, atPos);
			}
			int exitsPos = s.indexOf(':');
			int exitNumber;
			if(exitsPos > -1) {
				// Integer.parseInt throws NumberFormatException when the text after ':' is not a
				// number, so a malformed exit aborts the call.
				exitNumber = Integer.parseInt(s.substring(exitsPos + 1));
				s = s.substring(0, exitsPos);
			}
			return s;
		} else {
			return null;
		}
	}

	/**
	 * Builds the sentence for an encoded turn: the key selects a localized string, a roundabout
	 * key with an exit number picks a per-exit string, and trailing text adds a clause. Unprefixed
	 * input is returned as is; turnType must not be null, since startsWith is called on it first.
	 */
	public static String getTTSInfo(Context ctx, String turnType) {
		if(turnType.startsWith(PREFIX)) {
			turnType = turnType.substring(PREFIX.length());
			// '@' is split off before ':' so the trailing text may itself contain ':' without
			// being read as an exit number.
			int atPos = turnType.indexOf('@');
			String remainingDist = null;
			if(atPos > -1) {
				remainingDist = turnType.substring(atPos + 1);
				turnType = turnType.substring(0, atPos);
			}
			int exitNumber = -1;
			int exitsPos = turnType.indexOf(':');
			if(exitsPos > -1) {
				exitNumber = Integer.parseInt(turnType.substring(exitsPos + 1));
				turnType = turnType.substring(0, exitsPos);
			}
			String msg;
			switch(turnType) {
				case LEFT:
					msg = ctx.getString(R.string.tts_turn_l); break;
				case RIGHT:
					msg = ctx.getString(R.string.tts_turn_r); break;
				case C:
					msg = ctx.getString(R.string.tts_turn_cont); break;
				case TU:
					msg = ctx.getString(R.string.tts_turn_uturn); break;
				case KL: msg = ctx.getString(R.string.tts_turn_kl); break;
				case KR: msg = ctx.getString(R.string.tts_turn_kr); break;
				case TSHL: msg = ctx.getString(R.string.tts_turn_shl); break;
				case TSLL: msg = ctx.getString(R.string.tts_turn_sll); break;
				case TSHR: msg = ctx.getString(R.string.tts_turn_shr); break;
				case TSLR: msg = ctx.getString(R.string.tts_turn_slr); break;
				case RNDB:
					// Exits 1 to 10 have their own strings; 0 or anything above 10 falls to the
					// formatted template, so exit 12 fills tts_turn_roundabout_XX with "12".
					// Without ':' exitNumber stays -1 and the unknown-exit string is used.
					if(exitNumber > -1) {
						switch(exitNumber) {
							case 1: msg = ctx.getString(R.string.tts_turn_roundabout_01); break;
							case 2: msg = ctx.getString(R.string.tts_turn_roundabout_02); break;
							case 3: msg = ctx.getString(R.string.tts_turn_roundabout_03); break;
							case 4: msg = ctx.getString(R.string.tts_turn_roundabout_04); break;
							case 5: msg = ctx.getString(R.string.tts_turn_roundabout_05); break;
							case 6: msg = ctx.getString(R.string.tts_turn_roundabout_06); break;
							case 7: msg = ctx.getString(R.string.tts_turn_roundabout_07); break;
							case 8: msg = ctx.getString(R.string.tts_turn_roundabout_08); break;
							case 9: msg = ctx.getString(R.string.tts_turn_roundabout_09); break;
							case 10: msg = ctx.getString(R.string.tts_turn_roundabout_10); break;
							default: msg = String.format(ctx.getString(R.string.tts_turn_roundabout_XX), "" + exitNumber); break;
						}
					} else {
						msg = ctx.getString(R.string.tts_turn_roundabout_UNKNOWN);
					}
					break;
				case FINISH: msg = ctx.getString(R.string.tts_finish); break;
				// Keys without a spoken form, such as TL, TRU or OFFR, produce the literal text
				// "UNKNOWN".
				default: msg = "UNKNOWN";
			}
			if(remainingDist != null) {
				// Trailing text starting with the micro sign fills the stay template with the rest
				// of the text; any other text follows the onto string, so "@TI_LEFT@Main" gives
				// the left-turn string, a space, the onto string, a space and "Main".
				if(remainingDist.startsWith("\u00b5")) {
					String sh = remainingDist.substring(1);
					msg += " " + String.format(ctx.getString(R.string.tts_turn_stay), sh);
				} else {
					msg += " " + ctx.getString(R.string.tts_turn_onto) + " " + remainingDist;
				}
			}
			return msg;
		} else {
			return turnType;
		}
	}

	/**
	 * Normalizes a textual turn code by uppercasing it, so case does not matter: TL and LEFT give
	 * LEFT, TR and RIGHT give RIGHT, STRAIGHT and GENERIC give C. Codes not listed, including
	 * RNDB, TRU and OFFR, give UNKNOWN; the argument must not be null.
	 */
	public static String parse(String openRouteServiceString) {
		String lower = openRouteServiceString.toUpperCase();
		switch(lower) {
			case C:
			case "STRAIGHT":
			case "GENERIC":
				return C;
			case FINISH: return FINISH;
			case TL:
			case LEFT:
				return LEFT;
			case TR:
			case RIGHT:
				return RIGHT;
			case KL:
				return KL;
			case KR:
				return KR;
			case TU:
				return TU;
			case TSHL:
				return TSHL;
			case TSLL:
				return TSLL;
			case TSHR:
				return TSHR;
			case TSLR:
				return TSLR;
			default:
				return UNKNOWN;
		}
	}

	/**
	 * Maps an integer turn sign to a key; signs missing from the switch, such as 5 or -4, give
	 * UNKNOWN.
	 */
	public static String parseGraphhopperTurnSign(int sign) {
		switch(sign) {
			case -7: return KL;
			case -3: return TSHL;
			case -2: return LEFT;
			case -1: return TSLL;
			case 0: return C;
			case 1: return TSLR;
			case 2: return RIGHT;
			case 3: return TSHR;
			case 4: return FINISH;
			case 6: return RNDB;
			case 7: return KR;
		}
		return UNKNOWN;
	}

	/**
	 * Compares two codes from the table in parseOpenRouteService, where 0, 2 and 4 map to
	 * left-hand keys and 1, 3 and 5 to right-hand keys. Codes on the same side, or either code
	 * outside 0 to 5, give a one-element array holding false; codes on opposite sides give three
	 * elements starting with true, so callers must check the length before reading indices 1 and
	 * 2. For example 4 against 1 or 3 gives {true, true, false}, and 2 against 5 gives {true,
	 * false, true}.
	 */
	public static boolean[] isOppositeOpenRouteServiceInfo(int ors, int ors2) {
		switch(ors) {
			case 0:
			case 2:
			case 4:
				switch (ors2) {
					case 1:
					case 3:
						if(ors == 4) return new boolean[] { true, true, false };
						return new boolean[] { true, true, true };
					case 5:
						if(ors == 2) return new boolean[] { true, false, true };
						return new boolean[] { true, true, true };
				}
				return new boolean[] {false};
			case 1:
			case 3:
			case 5:
				switch(ors2) {
					case 0:
					case 2:
						if(ors == 5) return new boolean[] { true, true, false };
						return new boolean[] { true, true, true };
					case 4:
						if(ors == 3) return new boolean[] { true, false, true };
						return new boolean[] { true, true, true };
				}
				return new boolean[] {false};
			default: return new boolean[] {false};
		}
	}

	/**
	 * Translates an integer instruction code into a key; 7 and 8 both yield RNDB, and codes not
	 * listed, such as 10 or 11, give UNKNOWN.
	 */
	public static String parseOpenRouteService(int openRouteServiceTurnSign) {
		switch(openRouteServiceTurnSign) {
			case 0: return LEFT;
			case 1: return RIGHT;
			case 2: return TSHL;
			case 3: return TSHR;
			case 4: return TSLL;
			case 5: return TSLR;
			case 6: return C;
			case 7:
			case 8: return RNDB;
			case 9: return TU;
			case 12: return KL;
			case 13: return KR;
		}

		return UNKNOWN;
	}

	/**
	 * Mirrors the direction of a prefixed key, swapping left and right variants and keeping C, TU
	 * and RNDB. Only a bare key matches, so a string carrying ':' or '@' parts, or FINISH, comes
	 * back as PREFIX plus UNKNOWN.
	 */
	public static String invert(String turnType) {
		if(turnType.startsWith(PREFIX)) {
			turnType = turnType.substring(PREFIX.length());
			switch(turnType) {
				case LEFT: return PREFIX + RIGHT;
				case RIGHT: return PREFIX + LEFT;
				case C: return PREFIX + C;
				case KL: return PREFIX + KR;
				case KR: return PREFIX + KL;
				case TU: return PREFIX + TU;
				case RNDB: return PREFIX + RNDB;
				case TSHL: return PREFIX + TSHR;
				case TSLL: return PREFIX + TSLR;
				case TSHR: return PREFIX + TSHL;
				case TSLR: return PREFIX + TSLL;
				default: return PREFIX + UNKNOWN;
			}
		} else {
			return turnType;
		}
	}

	/**
	 * Stores color for later getDrawable calls and tints each listed drawable the cache currently
	 * holds; entries for which the cache returns null are skipped.
	 */
	public static void recolorize(ResCache<Drawable> drawableCache, int color) {
		mCurrentColor = color;
		if(drawableCache.get(R.drawable.climb_start) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.climb_start), color);
		if(drawableCache.get(R.drawable.climb_end) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.climb_end), color);
		if(drawableCache.get(R.drawable.turn_slight_r) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_slight_r), color);
		if(drawableCache.get(R.drawable.turn_r) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_r), color);
		if(drawableCache.get(R.drawable.turn_sharp_r) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_sharp_r), color);
		if(drawableCache.get(R.drawable.turn_slight_l) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_slight_l), color);
		if(drawableCache.get(R.drawable.turn_l) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_l), color);
		if(drawableCache.get(R.drawable.turn_sharp_l) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_sharp_l), color);
		if(drawableCache.get(R.drawable.turn_c) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_c), color);
		if(drawableCache.get(R.drawable.turn_rndb) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_rndb), color);
		if(drawableCache.get(R.drawable.turn_uturn_l) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_uturn_l), color);
		if(drawableCache.get(R.drawable.turn_finish) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.turn_finish), color);
		if(drawableCache.get(R.drawable.ic_bluetooth_connected_24px) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.ic_bluetooth_connected_24px), color);
		if(drawableCache.get(R.drawable.no_gps) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.no_gps), color);
		if(drawableCache.get(R.drawable.pause_marker2) != null)
			DrawableCompat.setTint(drawableCache.get(R.drawable.pause_marker2), color);
	}

	/**
	 * Picks the climb start or end icon in the current tint; a null cache gives null rather than
	 * an exception.
	 */
	public static Drawable getDrawable(ResCache<Drawable> drawableCache, boolean isClimbStart) {
		if(drawableCache != null) {
			if(isClimbStart)
				return drawableCache.getDrawableInColor(R.drawable.climb_start, mCurrentColor);
			else
				return drawableCache.getDrawableInColor(R.drawable.climb_end, mCurrentColor);
		} else {
			return null;
		}
	}

	public static Drawable getDrawable(ResCache<Drawable> drawableCache, int resId) {
		if(drawableCache != null) {
			return drawableCache.getDrawableInColor(resId, mCurrentColor);
		} else {
			return null;
		}
	}

	/**
	 * Returns the Bluetooth icon in the current tint, or null without a cache.
	 */
	public static Drawable getUUIDDrawable(ResCache<Drawable> drawableCache) {
		if(drawableCache != null) {
			return drawableCache.getDrawableInColor(R.drawable.ic_bluetooth_connected_24px, mCurrentColor);
		} else {
			return null;
		}
	}

	/**
	 * Resolves a prefixed turn string to its icon through getDrawableResId; a key with no icon
	 * (-1) or a null cache gives null.
	 */
	public static Drawable getDrawable(ResCache<Drawable> drawableCache, String turnInfo) {
		int id = getDrawableResId(turnInfo);
		if(id > -1) {
			if(drawableCache != null)
				return drawableCache.getDrawableInColor(id, mCurrentColor);
			else
				return null;
		}
		return null;
	}

	public static String getTurnInfoKey(String turnInfo) {
		if(turnInfo.startsWith(PREFIX))
			return getTurnInfoKeyInt(turnInfo);
		else
			return turnInfo;
	}

	public static String getTurnInfoKeyInt(String turnInfo) {
		turnInfo = turnInfo.substring(PREFIX.length());
		int atPos = turnInfo.indexOf('@');
		if(atPos > -1) turnInfo = turnInfo.substring(0, atPos);
		int exitsPos = turnInfo.indexOf(':');
		if(exitsPos > -1) turnInfo = turnInfo.substring(0, exitsPos);
		return turnInfo;
	}

	/**
	 * Maps a prefixed key to an icon resource. KR shares the slight-right icon with TSLR and KL
	 * the slight-left one with TSLL, and TU uses the left u-turn icon. Keys such as TL, TRU or
	 * OFFR, and any unprefixed string, give -1.
	 */
	public static int getDrawableResId(String turnInfo) {
		if(turnInfo.startsWith(PREFIX)) {
			turnInfo = getTurnInfoKeyInt(turnInfo);
			switch(turnInfo) {
				case LEFT: return R.drawable.turn_l;
				case RIGHT: return R.drawable.turn_r;
				case C: return R.drawable.turn_c;
				case KR:
				case TSLR: return R.drawable.turn_slight_r;
				case KL:
				case TSLL: return R.drawable.turn_slight_l;
				case TU: return R.drawable.turn_uturn_l;
				case RNDB: return R.drawable.turn_rndb;
				case TSHL: return R.drawable.turn_sharp_l;
				case TSHR: return R.drawable.turn_sharp_r;
				case FINISH: return R.drawable.turn_finish;
			}
		}
		return -1;
	}
}
