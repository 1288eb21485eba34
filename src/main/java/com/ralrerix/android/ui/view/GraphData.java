package com.ralrerix.android.ui.view;

import java.util.ArrayList;

// Holds the values and indices of a graph series
public class GraphData
{
    public ArrayList<Double> values;

    public String label;

    public int startOffset = 0;

    public int endOffset = 0;

    public int seriesIndex;

    public int rowIndex = 0;

    public int columnIndex = 0;

    public int pointCount;

    public int dataIndex = 0;

    /**
     * Starts at -3, which can never index values.
     */
    public int selectedIndex = -3;
};
