/*
 * Static helpers that format sizes, frequencies, voltages, percentages and durations as text,
 * split strings on one character, and derive colours for GradientDrawable bars. The methods are
 * independent except for getLowerColor, which both gradient builders chain to get darker shades.
 */
package ccc71.utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;

public class ccc71_utils {
	/**
	 * Split source on matching character c <b>without</b> using regular
	 * expression.
	 * 
	 * @param input the input string
	 * @param c the character on which it's split.
	 */
	public static String[] split(String input, char c) {
		// Empty pieces are kept: split("a,,b", ',') gives ["a", "", "b"], and a trailing separator
		// adds a final "".
		ArrayList<String> output = new ArrayList<String>();
		int start = 0;
		while (true) {
			int idx = input.indexOf(c, start);
			if (idx == -1) {
				output.add(input.substring(start));
				break;
			}
			output.add(input.substring(start, idx));
			start = idx + 1;
		}
		return output.toArray(new String[output.size()]);
	}

	/**
	 * Format memory (give input in KB) - if over 1048576kb, display in GB.
	 * 
	 * @param kilo Memory in kb
	 * @return Formatted memory as String
	 */
	public static String getMb(int kilo) {
		// Integer division truncates: 1572864 KB gives "1GB", and exactly 1048576 KB stays
		// "1024MB".
		return kilo > 1048576 ? kilo / 1048576 + "GB" : kilo / 1024 + "MB";
	}

	/**
	 * Format memory with extra decimals (give input in KB) - if over 1048576kb,
	 * display in GB.
	 * 
	 * @param kilo Memory in kb
	 * @return Formatted memory as String
	 */
	public static String getAdvancedMb(int kilo) {
		return kilo > 1048576 ? //
				String.format("%.2f", (float) kilo / (float) 1048576) + "GB" //
				: String.format("%.2f", (float) kilo / (float) 1024) + "MB";
	}

	/** Format frequency. */
	public static String getMhz(int hz) {
		if (hz == 0)
			return "n/a";
		// From 1000 upward the value is cut to hundredths and trailing zeros are dropped: 1500000
		// → 1500 → 150 → "1.5GHz", 2000000 → "2GHz", and 1512000 → "1.51GHz".
		int mhz = hz / 1000;

		if (mhz >= 1000 ) {
			mhz = mhz / 10;
			if (mhz % 100 == 0)
				return String.valueOf(mhz/100) + "GHz";
			if (mhz % 10 == 0)
				return String.format("%.1f", (float)mhz/100) + "GHz";
			return String.format("%.2f", (float)mhz/100) + "GHz";
		}
		return String.valueOf(mhz) + "MHz";
	}

	public static String getMV(int mv) {
		if (mv == 0)
			return "n/a";
		// Values below 10000 are scaled by 1000, so 1250 and 1250000 both give "1250mV". Then
		// 1234567 → 123456 → "1234.56mV".
		if (mv < 10000)
			mv *= 1000;
		if (mv >= 1000) {
			mv = mv / 10;
			if (mv % 100 == 0)
				return String.valueOf(mv / 100) + "mV";
			if (mv % 10 == 0)
				return String.format("%.1f", (float)mv / 100) + "mV";
			return String.format("%.2f", (float)mv / 100) + "mV";
		}
		return String.valueOf(mv) + "mV";
	}

	/** Format percentage. */
	public static String getPercentage(long i) {
		// Input is in hundredths: 1250 → "12.5" plus "0%" gives "12.50%", and 1234 gives "12.34%".
		if (i % 10 == 0)
			return new StringBuilder(String.valueOf((float)i / 100)).append("0%").toString();
		return new StringBuilder(String.valueOf((float)i / 100)).append("%").toString();
	}

	public static String getmA(float value) {
		return String.format("%.2f", value) + "mA";
	}
	
	/**
	 * Alpha is replaced by 255 - a_lower, not derived from color. For example, 0xFF808080 with 32
	 * and 0 gives 0xFF606060.
	 */
	public static int getLowerColor(int color, int rgb_lower, int a_lower) {
		int r = Color.red(color)-rgb_lower;
		int g = Color.green(color)-rgb_lower;
		int b = Color.blue(color)-rgb_lower;
		if (r < 0) r = 0;
		if (g < 0) g = 0;
		if (b < 0) b = 0;
		return Color.argb(255-a_lower,r,g,b);
	}

	public static GradientDrawable getGradientUse(int base_color) {
		int used_start = getLowerColor(base_color, 32, 0);
		int used_end = getLowerColor(used_start, 32, 0);
		GradientDrawable free_gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] {used_start, base_color, used_end});
		return free_gd;
	}
	
	public static GradientDrawable getGradientFree(int base_color) {
		// The centre has alpha 127, while both ends return to full alpha because getLowerColor
		// sets alpha to 255 - 0.
		int free_center = getLowerColor(base_color, 0, 128);
		int free_start = getLowerColor(free_center, 32, 0);
		int free_end = getLowerColor(free_start, 32, 0);
		GradientDrawable used_gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] {free_start, free_center, free_end});
		return used_gd;
	}

	public static String getPercentageInt(long i) {
		return new StringBuilder(String.valueOf(i)).append("%").toString();
	}

	public static String getDuration(float seconds) {
		// The seconds part comes first and larger units are prefixed after it: 3725.5f gives "1h
		// 2m 05.50s".
		long s = (long) seconds;
		s = s % 60;
		long ms = (long) (seconds*100.0f) % 100;
		@SuppressWarnings("unused")
		String dur = new StringBuilder(String.valueOf(s))
		.append(".")
		.append(ms)
		.append("s").toString();
		if (ms < 10) dur = ".0" + ms + "s";
		else dur = "." + ms + "s";
		
		if (s < 10)
			dur = "0" + s + dur;
		else
			dur = s + dur;
		s = (long)seconds;
		
		s = s / 60;
		if (s != 0) {
			dur = s % 60 + "m " + dur;
			s = s / 60;
			if (s != 0) {
				dur = s % 24 + "h " + dur;
				s = s / 24;
				if (s != 0) {
					// Days wrap at 28 here and in the other duration methods.
					dur = s % 28 + "d " + dur;
				}
			}
		}
		return dur;
	}

	public static String getDuration(long seconds) {
		StringBuilder dur = new StringBuilder();
		
		// Seconds are zero-padded only when larger units follow: 65 gives "1m 05s", and 5 gives
		// "5s".
		long s = seconds;
		long u = s % 60;
		if (u < 10 && u != s) {
			dur.append("0");
			dur.append(String.valueOf(u));
			dur.append("s");
		} else {
			dur.append(String.valueOf(u));
			dur.append("s");
		}
		s /= 60;
		if (s == 0)
			return dur.toString();
		
		u = s % 60;
		dur.insert(0, "m ");
		dur.insert(0, String.valueOf(u));
		s /= 60;
		if (s == 0)
			return dur.toString();
			
			u = s % 24;
			dur.insert(0, "h ");
			dur.insert(0, String.valueOf(u));
			s /= 24;
			if (s == 0)
				return dur.toString();
				
				u = s % 28;
				dur.insert(0, "d ");
				dur.insert(0, String.valueOf(u));
				return dur.toString();
	}

	public static String getDurationNS(long nanoseconds) {
		StringBuilder dur = new StringBuilder();
		
		// Zero parts are omitted: 2003004 gives "2ms3us4", and 0 gives "".
		long us = (nanoseconds/1000) % 1000;
		long ms = nanoseconds/1000000;
		long ns = nanoseconds % 1000;
		
		if (ms != 0)
			dur.append(new StringBuilder(String.valueOf(ms)).append("ms").toString());
		if (us != 0) {
			dur.append(us);
			if (ns != 0)
				dur.append("us" + ns);
		} else if (ns != 0)
			dur.append(ns);
		return dur.toString();
	}

	public static String getDurationMs(long duration) {
		StringBuilder dur = new StringBuilder();
		
		// Same padding as getDuration(long) but without spaces, followed by milliseconds: 65007
		// gives "1m05s007".
		long s = duration / 1000;
		long u = s % 60;
		if (u < 10 && u != s) {
			dur.append("0");
			dur.append(String.valueOf(u));
			dur.append("s");
		} else {
			dur.append(String.valueOf(u));
			dur.append("s");
		}
		s /= 60;
		if (s != 0) {
			u = s % 60;
			dur.insert(0, "m");
			dur.insert(0, String.valueOf(u));
			s /= 60;
			if (s != 0) {
				u = s % 24;
				dur.insert(0, "h");
				dur.insert(0, String.valueOf(u));
				s /= 24;
				if (s != 0) {
					u = s % 28;
					dur.insert(0, "d");
					dur.insert(0, String.valueOf(u));
				}
			}
		}

		// milliseconds, zero-padded to three digits
		u = (int) (duration % 1000);
		if (u == 0)
			dur.append("000");
		else if (u < 10) {
			dur.append("00");
			dur.append(String.valueOf(u));
		} else if (u < 100) {
			dur.append("0");
			dur.append(String.valueOf(u));
		} else
			dur.append(String.valueOf(u));
		return dur.toString();
	}
	
}
