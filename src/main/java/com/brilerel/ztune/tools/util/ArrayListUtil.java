/*
 * Builds fixed lookup tables and returns a freshly built collection on every call, so no state is
 * shared and a caller may modify a returned list without affecting later calls. The tables are
 * frequency labels as text, number lists that match them index for index, a list of negative step
 * values, a 29-value superset sequence, drawable id arrays and string id arrays. getStringList and
 * getFloatList gather the per-group lists into eight slots in the same order. getCopyId also has
 * eight entries, so one slot index works across all three.
 */
package com.brilerel.ztune.tools.util;

import java.util.ArrayList;

import jp.co.sellevia.ZtuneApp.R;

/**
 * 各频率ArrayList
 */
public class ArrayListUtil {
	/**
	 * TWHpf
	 */
	public static ArrayList<String> getTWHpfArrary() {
		// Eighteen labels from 315 to 16k, each about 1.26 times the previous. The list is
		// getAllArrayList from index 11 onward written as text, so label i pairs with
		// getTWHpfFloatArrary().get(i). For example, index 5 is "1k" and 1000f.
		ArrayList<String> TWHpfArrary = new ArrayList<String>();
		TWHpfArrary.add("315");
		TWHpfArrary.add("400");
		TWHpfArrary.add("500");
		TWHpfArrary.add("630");
		TWHpfArrary.add("800");
		TWHpfArrary.add("1k");
		TWHpfArrary.add("1.25k");
		TWHpfArrary.add("1.6k");
		TWHpfArrary.add("2k");
		TWHpfArrary.add("2.5k");
		TWHpfArrary.add("3.15k");
		TWHpfArrary.add("4k");
		TWHpfArrary.add("5k");
		TWHpfArrary.add("6.3k");
		TWHpfArrary.add("8k");
		TWHpfArrary.add("10k");
		TWHpfArrary.add("12.5k");
		TWHpfArrary.add("16k");
		return TWHpfArrary;
	}

	/**
	 * WFLpf
	 */
	public static ArrayList<String> getWFLpfArrary() {
		// Nineteen labels that start one step lower than the TWHpf list, so index i here is index
		// i - 1 there and both end at "16k". The list matches getAllArrayList from index 10.
		ArrayList<String> WFLpfArrary = new ArrayList<String>();
		WFLpfArrary.add("250");
		WFLpfArrary.add("315");
		WFLpfArrary.add("400");
		WFLpfArrary.add("500");
		WFLpfArrary.add("630");
		WFLpfArrary.add("800");
		WFLpfArrary.add("1k");
		WFLpfArrary.add("1.25k");
		WFLpfArrary.add("1.6k");
		WFLpfArrary.add("2k");
		WFLpfArrary.add("2.5k");
		WFLpfArrary.add("3.15k");
		WFLpfArrary.add("4k");
		WFLpfArrary.add("5k");
		WFLpfArrary.add("6.3k");
		WFLpfArrary.add("8k");
		WFLpfArrary.add("10k");
		WFLpfArrary.add("12.5k");
		WFLpfArrary.add("16k");
		return WFLpfArrary;
	}

	/**
	 * WFHpf
	 */
	public static ArrayList<String> getWFHpfArrary() {
		// Twenty-seven labels that begin the full sequence at 25 and stop at "10k", so index i
		// matches getAllArrayList index i directly. Values under 1000 are written plainly and
		// values from 1000 up take a k suffix, e.g. "1.25k" for 1250.
		ArrayList<String> WFHpfArrary = new ArrayList<String>();
		WFHpfArrary.add("25");
		WFHpfArrary.add("31.5");
		WFHpfArrary.add("40");
		WFHpfArrary.add("50");
		WFHpfArrary.add("63");
		WFHpfArrary.add("80");
		WFHpfArrary.add("100");
		WFHpfArrary.add("125");
		WFHpfArrary.add("160");
		WFHpfArrary.add("200");
		WFHpfArrary.add("250");
		WFHpfArrary.add("315");
		WFHpfArrary.add("400");
		WFHpfArrary.add("500");
		WFHpfArrary.add("630");
		WFHpfArrary.add("800");
		WFHpfArrary.add("1k");
		WFHpfArrary.add("1.25k");
		WFHpfArrary.add("1.6k");
		WFHpfArrary.add("2k");
		WFHpfArrary.add("2.5k");
		WFHpfArrary.add("3.15k");
		WFHpfArrary.add("4k");
		WFHpfArrary.add("5k");
		WFHpfArrary.add("6.3k");
		WFHpfArrary.add("8k");
		WFHpfArrary.add("10k");
		return WFHpfArrary;
	}

	/**
	 * SWLpf
	 */
	public static ArrayList<String> getSWLpfArrary() {
		// Eleven labels from 25 to 250. They are the first eleven entries of the WFHpf list, so
		// the two lists share indices 0 to 10.
		ArrayList<String> SWLpfArrary = new ArrayList<String>();
		SWLpfArrary.add("25");
		SWLpfArrary.add("31.5");
		SWLpfArrary.add("40");
		SWLpfArrary.add("50");
		SWLpfArrary.add("63");
		SWLpfArrary.add("80");
		SWLpfArrary.add("100");
		SWLpfArrary.add("125");
		SWLpfArrary.add("160");
		SWLpfArrary.add("200");
		SWLpfArrary.add("250");
		return SWLpfArrary;
	}

	/**
	 * SWHpf
	 */
	public static ArrayList<String> getSWHpfArrary() {
		// Seven labels starting at 20. That value does not occur in getAllArrayList, which begins
		// at 25, so getAllArrayList().indexOf(20f) returns -1.
		ArrayList<String> SWHpfArrary = new ArrayList<String>();
		SWHpfArrary.add("20");
		SWHpfArrary.add("25");
		SWHpfArrary.add("31.5");
		SWHpfArrary.add("40");
		SWHpfArrary.add("50");
		SWHpfArrary.add("63");
		SWHpfArrary.add("80");
		return SWHpfArrary;
	}

	/**
	 * TWHpf
	 */
	public static ArrayList<Float> getTWHpfFloatArrary() {
		// Numeric twin of getTWHpfArrary, with the same 18 entries in the same order and "k" read
		// as times 1000 ("3.15k" becomes 3150f). Edit the two together, or index-based pairing
		// between them breaks.
		ArrayList<Float> TWHpfFloatArrary = new ArrayList<Float>();
		TWHpfFloatArrary.add(315f);
		TWHpfFloatArrary.add(400f);
		TWHpfFloatArrary.add(500f);
		TWHpfFloatArrary.add(630f);
		TWHpfFloatArrary.add(800f);
		TWHpfFloatArrary.add(1000f);
		TWHpfFloatArrary.add(1250f);
		TWHpfFloatArrary.add(1600f);
		TWHpfFloatArrary.add(2000f);
		TWHpfFloatArrary.add(2500f);
		TWHpfFloatArrary.add(3150f);
		TWHpfFloatArrary.add(4000f);
		TWHpfFloatArrary.add(5000f);
		TWHpfFloatArrary.add(6300f);
		TWHpfFloatArrary.add(8000f);
		TWHpfFloatArrary.add(10000f);
		TWHpfFloatArrary.add(12500f);
		TWHpfFloatArrary.add(16000f);
		return TWHpfFloatArrary;
	}

	/**
	 * WFLpf
	 */
	public static ArrayList<Float> getWFLpfFloatArrary() {
		// Numeric twin of getWFLpfArrary, with 19 entries from 250f to 16000f in the same order as
		// the labels.
		ArrayList<Float> WFLpfFloatArrary = new ArrayList<Float>();
		WFLpfFloatArrary.add(250f);
		WFLpfFloatArrary.add(315f);
		WFLpfFloatArrary.add(400f);
		WFLpfFloatArrary.add(500f);
		WFLpfFloatArrary.add(630f);
		WFLpfFloatArrary.add(800f);
		WFLpfFloatArrary.add(1000f);
		WFLpfFloatArrary.add(1250f);
		WFLpfFloatArrary.add(1600f);
		WFLpfFloatArrary.add(2000f);
		WFLpfFloatArrary.add(2500f);
		WFLpfFloatArrary.add(3150f);
		WFLpfFloatArrary.add(4000f);
		WFLpfFloatArrary.add(5000f);
		WFLpfFloatArrary.add(6300f);
		WFLpfFloatArrary.add(8000f);
		WFLpfFloatArrary.add(10000f);
		WFLpfFloatArrary.add(12500f);
		WFLpfFloatArrary.add(16000f);
		return WFLpfFloatArrary;
	}

	/**
	 * WFHpf
	 */
	public static ArrayList<Float> getWFHpfFloatArrary() {
		// Numeric twin of getWFHpfArrary, with 27 entries from 25f to 10000f. 31.5f is exactly
		// representable as a float, so Float.equals and indexOf match it against another 31.5f
		// literal.
		ArrayList<Float> WFHpfFloatArrary = new ArrayList<Float>();
		WFHpfFloatArrary.add(25f);
		WFHpfFloatArrary.add(31.5f);
		WFHpfFloatArrary.add(40f);
		WFHpfFloatArrary.add(50f);
		WFHpfFloatArrary.add(63f);
		WFHpfFloatArrary.add(80f);
		WFHpfFloatArrary.add(100f);
		WFHpfFloatArrary.add(125f);
		WFHpfFloatArrary.add(160f);
		WFHpfFloatArrary.add(200f);
		WFHpfFloatArrary.add(250f);
		WFHpfFloatArrary.add(315f);
		WFHpfFloatArrary.add(400f);
		WFHpfFloatArrary.add(500f);
		WFHpfFloatArrary.add(630f);
		WFHpfFloatArrary.add(800f);
		WFHpfFloatArrary.add(1000f);
		WFHpfFloatArrary.add(1250f);
		WFHpfFloatArrary.add(1600f);
		WFHpfFloatArrary.add(2000f);
		WFHpfFloatArrary.add(2500f);
		WFHpfFloatArrary.add(3150f);
		WFHpfFloatArrary.add(4000f);
		WFHpfFloatArrary.add(5000f);
		WFHpfFloatArrary.add(6300f);
		WFHpfFloatArrary.add(8000f);
		WFHpfFloatArrary.add(10000f);
		return WFHpfFloatArrary;
	}

	/**
	 * SWLpf
	 */
	public static ArrayList<Float> getSWLpfFloatArrary() {
		// Numeric twin of getSWLpfArrary, with 11 entries from 25f to 250f.
		ArrayList<Float> SWLpfFloatArrary = new ArrayList<Float>();
		SWLpfFloatArrary.add(25f);
		SWLpfFloatArrary.add(31.5f);
		SWLpfFloatArrary.add(40f);
		SWLpfFloatArrary.add(50f);
		SWLpfFloatArrary.add(63f);
		SWLpfFloatArrary.add(80f);
		SWLpfFloatArrary.add(100f);
		SWLpfFloatArrary.add(125f);
		SWLpfFloatArrary.add(160f);
		SWLpfFloatArrary.add(200f);
		SWLpfFloatArrary.add(250f);
		return SWLpfFloatArrary;
	}

	/**
	 * SWHpf
	 */
	public static ArrayList<Float> getSWHpfFloatArrary() {
		// Numeric twin of getSWHpfArrary, with 7 entries from 20f to 80f.
		ArrayList<Float> SWHpfFloatArrary = new ArrayList<Float>();
		SWHpfFloatArrary.add(20f);
		SWHpfFloatArrary.add(25f);
		SWHpfFloatArrary.add(31.5f);
		SWHpfFloatArrary.add(40f);
		SWHpfFloatArrary.add(50f);
		SWHpfFloatArrary.add(63f);
		SWHpfFloatArrary.add(80f);
		return SWHpfFloatArrary;
	}

	/**
	 * Twelve negative values in ascending order, each 6 above the previous, so index i holds -72 +
	 * 6 * i. For example, index 0 is -72 and index 11 is -6.
	 */
	public static ArrayList<Float> getSlopeArrayList() {
		ArrayList<Float> slopeArrayList = new ArrayList<Float>();
		slopeArrayList.add(-72f);
		slopeArrayList.add(-66f);
		slopeArrayList.add(-60f);
		slopeArrayList.add(-54f);
		slopeArrayList.add(-48f);
		slopeArrayList.add(-42f);
		slopeArrayList.add(-36f);
		slopeArrayList.add(-30f);
		slopeArrayList.add(-24f);
		slopeArrayList.add(-18f);
		slopeArrayList.add(-12f);
		slopeArrayList.add(-6f);
		return slopeArrayList;
	}

	/**
	 * ALL
	 */
	public static ArrayList<Float> getAllArrayList() {
		// Superset sequence of 29 values from 25f to 16000f. Every other Float list here except
		// the SWHpf one is a contiguous run of it, which gives the index offsets noted on the
		// string lists (TWHpf +11, WFLpf +10, WFHpf and SWLpf +0).
		ArrayList<Float> allList = new ArrayList<Float>();
		allList.add(25f);
		allList.add(31.5f);
		allList.add(40f);
		allList.add(50f);
		allList.add(63f);
		allList.add(80f);
		allList.add(100f);
		allList.add(125f);
		allList.add(160f);
		allList.add(200f);
		allList.add(250f);
		allList.add(315f);
		allList.add(400f);
		allList.add(500f);
		allList.add(630f);
		allList.add(800f);
		allList.add(1000f);
		allList.add(1250f);
		allList.add(1600f);
		allList.add(2000f);
		allList.add(2500f);
		allList.add(3150f);
		allList.add(4000f);
		allList.add(5000f);
		allList.add(6300f);
		allList.add(8000f);
		allList.add(10000f);
		allList.add(12500f);
		allList.add(16000f);
		return allList;
	}

	/**
	 * Help Anim ID
	 */
	public static int[] getAnim0ID() {
		// Returns a new array of 32 drawable resource ids in numbered order, so element i is
		// anim_co_help_sliding(i + 1).
		int[] anim0ID = { R.drawable.anim_co_help_sliding1,
				R.drawable.anim_co_help_sliding2,
				R.drawable.anim_co_help_sliding3,
				R.drawable.anim_co_help_sliding4,
				R.drawable.anim_co_help_sliding5,
				R.drawable.anim_co_help_sliding6,
				R.drawable.anim_co_help_sliding7,
				R.drawable.anim_co_help_sliding8,
				R.drawable.anim_co_help_sliding9,
				R.drawable.anim_co_help_sliding10,
				R.drawable.anim_co_help_sliding11,
				R.drawable.anim_co_help_sliding12,
				R.drawable.anim_co_help_sliding13,
				R.drawable.anim_co_help_sliding14,
				R.drawable.anim_co_help_sliding15,
				R.drawable.anim_co_help_sliding16,
				R.drawable.anim_co_help_sliding17,
				R.drawable.anim_co_help_sliding18,
				R.drawable.anim_co_help_sliding19,
				R.drawable.anim_co_help_sliding20,
				R.drawable.anim_co_help_sliding21,
				R.drawable.anim_co_help_sliding22,
				R.drawable.anim_co_help_sliding23,
				R.drawable.anim_co_help_sliding24,
				R.drawable.anim_co_help_sliding25,
				R.drawable.anim_co_help_sliding26,
				R.drawable.anim_co_help_sliding27,
				R.drawable.anim_co_help_sliding28,
				R.drawable.anim_co_help_sliding29,
				R.drawable.anim_co_help_sliding30,
				R.drawable.anim_co_help_sliding31,
				R.drawable.anim_co_help_sliding32, };
		return anim0ID;
	}

	public static int[] getAnim1ID() {
		// Same layout as getAnim0ID but drawn from the help1 set, again 32 ids with element i
		// being number i + 1.
		int[] anim1ID = { R.drawable.anim_co_help1_sliding1,
				R.drawable.anim_co_help1_sliding2,
				R.drawable.anim_co_help1_sliding3,
				R.drawable.anim_co_help1_sliding4,
				R.drawable.anim_co_help1_sliding5,
				R.drawable.anim_co_help1_sliding6,
				R.drawable.anim_co_help1_sliding7,
				R.drawable.anim_co_help1_sliding8,
				R.drawable.anim_co_help1_sliding9,
				R.drawable.anim_co_help1_sliding10,
				R.drawable.anim_co_help1_sliding11,
				R.drawable.anim_co_help1_sliding12,
				R.drawable.anim_co_help1_sliding13,
				R.drawable.anim_co_help1_sliding14,
				R.drawable.anim_co_help1_sliding15,
				R.drawable.anim_co_help1_sliding16,
				R.drawable.anim_co_help1_sliding17,
				R.drawable.anim_co_help1_sliding18,
				R.drawable.anim_co_help1_sliding19,
				R.drawable.anim_co_help1_sliding20,
				R.drawable.anim_co_help1_sliding21,
				R.drawable.anim_co_help1_sliding22,
				R.drawable.anim_co_help1_sliding23,
				R.drawable.anim_co_help1_sliding24,
				R.drawable.anim_co_help1_sliding25,
				R.drawable.anim_co_help1_sliding26,
				R.drawable.anim_co_help1_sliding27,
				R.drawable.anim_co_help1_sliding28,
				R.drawable.anim_co_help1_sliding29,
				R.drawable.anim_co_help1_sliding30,
				R.drawable.anim_co_help1_sliding31,
				R.drawable.anim_co_help1_sliding32, };
		return anim1ID;
	}

	public static int[] getAnim2ID() {
		// Same layout drawn from the help2 set, which has 57 ids rather than 32. Callers must take
		// the frame count from the array length and not from the other two arrays.
		int[] anim2ID = { R.drawable.anim_co_help2_sliding1,
				R.drawable.anim_co_help2_sliding2,
				R.drawable.anim_co_help2_sliding3,
				R.drawable.anim_co_help2_sliding4,
				R.drawable.anim_co_help2_sliding5,
				R.drawable.anim_co_help2_sliding6,
				R.drawable.anim_co_help2_sliding7,
				R.drawable.anim_co_help2_sliding8,
				R.drawable.anim_co_help2_sliding9,
				R.drawable.anim_co_help2_sliding10,
				R.drawable.anim_co_help2_sliding11,
				R.drawable.anim_co_help2_sliding12,
				R.drawable.anim_co_help2_sliding13,
				R.drawable.anim_co_help2_sliding14,
				R.drawable.anim_co_help2_sliding15,
				R.drawable.anim_co_help2_sliding16,
				R.drawable.anim_co_help2_sliding17,
				R.drawable.anim_co_help2_sliding18,
				R.drawable.anim_co_help2_sliding19,
				R.drawable.anim_co_help2_sliding20,
				R.drawable.anim_co_help2_sliding21,
				R.drawable.anim_co_help2_sliding22,
				R.drawable.anim_co_help2_sliding23,
				R.drawable.anim_co_help2_sliding24,
				R.drawable.anim_co_help2_sliding25,
				R.drawable.anim_co_help2_sliding26,
				R.drawable.anim_co_help2_sliding27,
				R.drawable.anim_co_help2_sliding28,
				R.drawable.anim_co_help2_sliding29,
				R.drawable.anim_co_help2_sliding30,
				R.drawable.anim_co_help2_sliding31,
				R.drawable.anim_co_help2_sliding32,
				R.drawable.anim_co_help2_sliding33,
				R.drawable.anim_co_help2_sliding34,
				R.drawable.anim_co_help2_sliding35,
				R.drawable.anim_co_help2_sliding36,
				R.drawable.anim_co_help2_sliding37,
				R.drawable.anim_co_help2_sliding38,
				R.drawable.anim_co_help2_sliding39,
				R.drawable.anim_co_help2_sliding40,
				R.drawable.anim_co_help2_sliding41,
				R.drawable.anim_co_help2_sliding42,
				R.drawable.anim_co_help2_sliding43,
				R.drawable.anim_co_help2_sliding44,
				R.drawable.anim_co_help2_sliding45,
				R.drawable.anim_co_help2_sliding46,
				R.drawable.anim_co_help2_sliding47,
				R.drawable.anim_co_help2_sliding48,
				R.drawable.anim_co_help2_sliding49,
				R.drawable.anim_co_help2_sliding50,
				R.drawable.anim_co_help2_sliding51,
				R.drawable.anim_co_help2_sliding52,
				R.drawable.anim_co_help2_sliding53,
				R.drawable.anim_co_help2_sliding54,
				R.drawable.anim_co_help2_sliding55,
				R.drawable.anim_co_help2_sliding56,
				R.drawable.anim_co_help2_sliding57, };
		return anim2ID;
	}

	/**
	 * 频率集合
	 */
	public static ArrayList<ArrayList<String>> getStringList() {
		// Eight lists in a fixed slot order. Slots 0 and 1 both hold TWHpf labels but come from
		// separate calls, so they are distinct lists and editing one leaves the other unchanged.
		// Slots 2/4 and 3/5 repeat the WFHpf and WFLpf pair in the same way.
		ArrayList<ArrayList<String>> listData = new ArrayList<ArrayList<String>>();
		listData.add(getTWHpfArrary());
		listData.add(getTWHpfArrary());
		listData.add(getWFHpfArrary());
		listData.add(getWFLpfArrary());
		listData.add(getWFHpfArrary());
		listData.add(getWFLpfArrary());
		listData.add(getSWHpfArrary());
		listData.add(getSWLpfArrary());

		return listData;
	}

	public static ArrayList<ArrayList<Float>> getFloatList() {
		ArrayList<ArrayList<Float>> listData = new ArrayList<ArrayList<Float>>();
		// Built in exactly the slot order of getStringList, so getFloatList().get(s).get(i) is the
		// number for getStringList().get(s).get(i). Reordering one method without the other breaks
		// that pairing.
		listData.add(getTWHpfFloatArrary());
		listData.add(getTWHpfFloatArrary());
		listData.add(getWFHpfFloatArrary());
		listData.add(getWFLpfFloatArrary());
		listData.add(getWFHpfFloatArrary());
		listData.add(getWFLpfFloatArrary());
		listData.add(getSWHpfFloatArrary());
		listData.add(getSWLpfFloatArrary());

		return listData;
	}

	public static int[] getCopyId() {
		// Eight string resource ids, the same count as the slots in getStringList and
		// getFloatList, so any slot index from 0 to 7 is valid in all three.
		int[] copy = { R.string.to_twr, R.string.to_twl, R.string.to_wfr,
				R.string.to_wfl, R.string.to_wrr, R.string.to_wrl,
				R.string.to_swr, R.string.to_swl, };
		return copy;
	}

}
