/*
 * Holds dash patterns as float arrays of alternating on and off lengths, and every array here has
 * an even number of entries. dashPatterns gathers 16 of them in a fixed order, so an index picks a
 * pattern. The instance fields are plain style values that nothing in this class reads.
 */
package com.ralrerix.android.ui.view;

public class DashEffects
{
	/**
	 * The off length is 0, so no gap separates the segments.
	 */
	public static final float[] dotted = new float[] {1, 0};
	public static final float[] longDashGap = new float[] {18, 6};
	public static final float[] evenDash = new float[] {3, 3};
	public static final float[] dashDot = new float[] {9, 6, 3, 6};
	public static final float[] dashDotDot = new float[] {9, 3, 3, 3, 3, 3};
	public static final float[] shortDash = new float[] {9, 2};
	public static final float[] dashGap = new float[] {3, 8};
	public static final float[] extraLongDash = new float[] {30, 10};
	public static final float[] squareDash = new float[] {10, 10};
	public static final float[] tripleDash = new float[] {3, 8, 3, 8, 3, 17};
	public static final float[] doubleDashGap = new float[] {12, 8, 12, 8, 3, 8};
	public static final float[] dashPairs = new float[] {12, 5, 12, 5, 3, 5, 3, 5};
	public static final float[] wideDash = new float[] {25, 10, 10, 10};
	public static final float[] mixedDash = new float[] {25, 5, 8, 5, 8, 5};
	public static final float[] longShortDash = new float[] {35, 10, 35, 10, 10, 10};
	public static final float[] wideDashPairs = new float[] {37, 5, 37, 5, 8, 5, 8, 5};
	/**
	 * fineDash is not in dashPatterns, so it can only be reached through this field.
	 */
	public static final float[] fineDash = new float[] {2, 2, 2, 4, 6, 2, 2, 2, 2, 6, 6, 8, 4, 6, 6, 8};

	/**
	 * Index 0 is dotted and index 15 is wideDashPairs. The arrays are shared by reference, so
	 * changing an element changes it for every user.
	 */
	public static final float[][] dashPatterns = new float[][] {
		dotted, longDashGap, evenDash, dashDot,
		dashDotDot, shortDash, dashGap, extraLongDash,
		squareDash, tripleDash, doubleDashGap, dashPairs,
		wideDash, mixedDash, longShortDash, wideDashPairs
	};
	
	
	public int dashIndex;
	public int shadowColor;
	public int leftInset;
	public int topInset;
	public int frameIndex;
	public int frameDuration;
	public int repeatCount;
	public int shadowDx;
	public int shadowDy;
	public int shadowRadius;
	public int rightInset;
	public int bottomInset;
	public int strokeColor;
	public int flags;
	public int patternIndex;
	public int dashPhase;
	public int fillColor;
	public int cornerSize;
	public int alphaValue;
	public int lineLength;
	public int gapLength;
	public int fillStyle;
	public int strokeWidth;
	public int strokeStyle;
	public int strokeCap;
	public int strokeJoin;
	public String styleName;
}
