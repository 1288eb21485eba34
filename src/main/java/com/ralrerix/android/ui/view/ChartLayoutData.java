package com.ralrerix.android.ui.view;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Plain holder of public fields with no logic; numbers start at 0 and arrays, points and lists at
 * null until a caller assigns them, and assigned arrays are stored by reference.
 */
public class ChartLayoutData {
    public double valueA;
    public String labelG;
    public double valueH;
    public int countD;
    public int countF;
    public double valueK;
    public PointF anchorPointF;
    public int countB;
    public int countC;
    public int countM;
    public double[] arrayV;
    public double valueE;
    public double[] arrayQ;
    public double[] arrayX;
    public int countR;
    public double[] arrayN;
    public double valueAa;
    public double valueO;
    public int countV;
    public double valueM;
    public int countI;
    public double[] arrayW;
    public double[] arrayS;
    public double valueD;
    public int countE0;
    public double valueY;
    public int countL;
    public double valueZ;
    public double valueB;
    public double[] arrayB0;
    public double[] arrayO;
    public double[] arrayT;
    public int countI2;
    public double[] arrayA0;
    public double[] arrayC0;
    public double[] arrayZ;
    public double valueG;
    public ArrayList<ArrayList<PointF>> pointGroups;
    public double valueD0;
    public double valueP;
    public double valueC;
    public double[] arrayP;
    public double valueW;
    public double valueF0;
    public double valueT;
    public double valueN;
    public int countH;
    public int countS;
    public double[] arrayR;
    public double valueJ;
    public int countK;
    public double valueQ;
    public int countJ;
    public double valueL;
    public double[] arrayU;
    public double valueX;
    public PointF anchorPointE;
    public double[] arrayY;
}
