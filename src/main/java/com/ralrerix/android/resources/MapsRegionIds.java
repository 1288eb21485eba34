package com.ralrerix.android.resources;

/**
 * aapt resource IDs: 0x7f is the app package, 03 the type byte, the low 16 bits the entry.
 */
public final class MapsRegionIds {
  public static final int maps_region_fill_colors = 0x7f030000;
  // aapt resource value: 0x7f030000
  
  public static final int maps_region_icons = 0x7f030001;
  // aapt resource value: 0x7f030001
  
  public static final int maps_region_icons_sans_multi = 0x7f030002;
  // aapt resource value: 0x7f030002
  
  public static final int maps_region_stroke_colors = 0x7f030003;
  // aapt resource value: 0x7f030003
  
}
