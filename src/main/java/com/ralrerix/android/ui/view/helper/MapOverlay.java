/*
 * Wraps a map overlay object together with an array of Integer values, and sorts the object at
 * construction into a Circle, a Polygon or neither. The constructor keeps the given values and
 * target, swaps a null target for a plain Object, and passes the given fill and stroke colours to
 * the setters. For a null target or one that is neither shape, it then passes the default colour
 * to both setters. An index can be set and read separately.
 */
package com.ralrerix.android.ui.view.helper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

////////////////////////////////////////////////////////////////
// MapOverlay
// Holds a map overlay target together with its values
////////////////////////////////////////////////////////////////
public class MapOverlay {		
		private Object target;
		private Integer[] values;
		/**
		 * Passed as both fill and stroke colour when the target is null or is neither a Circle nor
		 * a Polygon.
		 */
		private int defaultColor = 0xFF727272;
		
		public Object getTarget(){ return target; }
		public Integer[] getValues(){ return values; }		
		public void setPath(final LatLng[] coordinates){}
		public void setFillColor(int color){}
		public void setStrokeColor(int color){}
		public void setOpacity(int opacity){}
		public void setIcon(Bitmap icon){}

		/** How the markers of this overlay are grouped: one by one, or inside a drawn circle or polygon. */
		public enum MarkerGrouping { INDIVIDUAL, CIRCLE, POLYGON }

		/**
		 * Position set by callers; the constructor leaves it at 0.
		 */
		private int index;
		public int getIndex(){ return index; }
		public void setIndex(int index){ this.index = index; }
		
		public MapOverlay(Object target, Integer[] values, final int fillColor, final int strokeColor,
					final Object icon){						
			
			this.values = values;
			this.target = target;
			
			setFillColor(fillColor);
			setStrokeColor(strokeColor);
			
			MarkerGrouping markerGrouping;
			
			if (target == null){
				this.target = new Object();
				markerGrouping = MarkerGrouping.INDIVIDUAL;
				setFillColor(defaultColor);
				setStrokeColor(defaultColor);
			}			
			else if (target instanceof com.google.android.gms.maps.model.Circle)
				markerGrouping = MarkerGrouping.CIRCLE;				
			else if (target instanceof com.google.android.gms.maps.model.Polygon)
				markerGrouping = MarkerGrouping.POLYGON;
			else{
				markerGrouping = MarkerGrouping.INDIVIDUAL;
				setFillColor(defaultColor);
				setStrokeColor(defaultColor);
			}					
		}
				
}
