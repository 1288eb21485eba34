/*
 * A plain mutable holder of drawing parameters with only public fields and no constructor or
 * methods. Numeric fields start at zero, and the String, PointF, array and list fields start as
 * null until a caller assigns them. Nothing here checks or relates the values, so every reader
 * must handle unset fields itself.
 */
package com.ralrerix.android.ui.view;

import android.graphics.PointF;

import java.util.ArrayList;

public class ChartLayoutData {
    public double outerRadius;
    public String text;
    public double rotationAngle;
    public int extraIntensity;
    public int formatIndex;
    public double cp1X;
    /**
     * startPoint and endPoint hold PointF references, so assigning one shared PointF to both means
     * a change through either is seen by both.
     */
    public PointF endPoint;
    public int rgUsage;
    public int extraDepth;
    public int rbAlpha;
    /**
     * Each double[] field is a separate array, and nothing here keeps their lengths equal, so code
     * that indexes several of them in parallel must check each length.
     */
    public double[] widthValues;
    public double rectHeight;
    public double[] bpyValues;
    public double[] radiusValues;
    public int antiClockwise;
    public double[] xValues;
    public double lineWidth;
    public double radius;
    public int borderUse;
    public double cp2X;
    public int bevelDepth;
    public double[] heightValues;
    public double[] cp1YValues;
    public double rectWidth;
    public int markShape;
    public double centerY;
    public int rbColor;
    public double innerRadius;
    public double pointX;
    public double[] centerYValues;
    public double[] yValues;
    public double[] cp2XValues;
    public int type;
    public double[] centerXValues;
    public double[] angleValues;
    public double[] endAngleValues;
    public double darkerFactor;
    /**
     * Nested list where each inner ArrayList is one group of points; it stays null until assigned,
     * and both it and its groups may be empty.
     */
    public ArrayList<ArrayList<PointF>> pointGroups;
    public double needleSize;
    public double startAngle;
    public double pointY;
    public double[] bpxValues;
    public double thickness;
    public double markSize;
    public double radian;
    public double cp2Y;
    public int hep;
    public int circularShape;
    public double[] cp1XValues;
    public double ca;
    public int ltAlpha;
    public double endAngle;
    public int ltColor;
    public double cp1Y;
    public double[] cp2YValues;
    public double centerX;
    public PointF startPoint;
    public double[] startAngleValues;
}
