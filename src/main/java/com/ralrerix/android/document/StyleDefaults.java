/*
 * Two parallel static tables sharing one index: a style property name and its default value as
 * text. For example, index 21 gives "Name" with default "Arial", and index 22 gives "Size" with
 * default "10". Both tables have 52 entries, so valid indexes are 0 to 51, and anything else
 * throws. Unused slots hold "" in both tables.
 */
package com.ralrerix.android.document;

public class StyleDefaults {
    private static String[] propertyNames = { 
        "Vertical", "TextDirection", "", "FillStyle", "FillColor", "FillStyle", "", "", "", "BottomStyle", 
        "LeftStyle","RightStyle","TopStyle","BottomColor","LeftColor","RightColor","TopColor","Color","","", 
        "","Name","Size","Bold","Italic","Underline","Strikeout","GradientAngle","GradientColor","GradientXOffset", 
        "GradientYOffset", "", "", "", "", "", "BottomPadding" ,"LeftPadding" ,"RightPadding" ,"TopPadding", "", 
        "", "Horizontal", "", "", "", "", "TextWrap", "", "", "", "" 
    };
    
    private static String[] propertyDefaults = { 
        "1","0","","0","16777215","0","","","","1","1","1","1","0","0","0","0","0","","", 
        "","Arial","10","0","0","0","0","0","16777215","0","0","","","","","","1","1","1","1", 
        "","","1","","","","","0","","","","" 
    };

    public static String getPropertyDefault(int i_index) { return propertyDefaults[i_index];}
    
    public static String getPropertyName(int i_index) { return propertyNames[i_index]; }
}
