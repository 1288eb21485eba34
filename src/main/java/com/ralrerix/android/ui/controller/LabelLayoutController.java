/*
 * Shows tooltip bubbles from the server over a graph and arranges them so they stay on screen and
 * do not cover each other. A tap (requestLabels) or a re-request for the current points
 * (fetchLabels) sends a request. The reply is kept in responseText, parsed into dataPoints, and
 * rebuildLabels then empties the label list, creates or empties the overlay container, builds a
 * bubble per point and runs layoutLabels. Placement uses one container: the info window popup when
 * the document has an info window controller, the document view otherwise. getDisplayRect,
 * attachOverlay, toOverlayCoords and hideLabels all make that same choice.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.view.ChartJsonParser;
import com.ralrerix.android.ui.view.GraphData;
import com.ralrerix.android.ui.view.GraphTooltipViewer;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;
import com.ralrerix.android.ui.view.ItemHolder;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class LabelLayoutController {
	protected GraphViewController context;
	protected Commander viewFactory;
	protected BaseNode reportModel;
	/**
	 * Container holding every bubble; null until the first rebuild and again after hideLabels,
	 * which makes attachOverlay build a new one.
	 */
	private GraphTooltipViewerContainer overlay;
	/**
	 * Bubbles from the last rebuild, in the order of dataPoints; PositionEntry indexes point into
	 * this list.
	 */
	private ArrayList<ItemHolder> labels;
	/**
	 * Points parsed from the latest accepted response; null until then, and a failed parse keeps
	 * the previous list.
	 */
	private ArrayList<GraphData> dataPoints;
	/**
	 * Raw text of the last successful response, read by parseResponse.
	 */
	private String responseText;
	/**
	 * False while a tap request is in flight; requestLabels returns early until the callback sets
	 * it back.
	 */
	private boolean ready = true;
	/**
	 * Set when rebuildLabels finishes a layout and cleared by hideLabels; read through
	 * isLayoutApplied.
	 */
	private boolean layoutApplied = false;

	/**
	 * The commander and model are read from the graph controller once, at construction.
	 */
	public LabelLayoutController(GraphViewController context) {
		this.context = context;
		viewFactory = this.context.getHost().getCommander();
		reportModel = this.context.getModel();
		overlay = null;
	}

    /**
     * Returns a rect at the origin sized to the container the bubbles live in, so layout bounds
     * match the view that toOverlayCoords maps into. Sizes are read at call time, so a container
     * not yet laid out gives zero width and height.
     */
    private Rect getDisplayRect() {
	    if (getContext().getDocument().getInfoWindowController() != null) {
	        InfoWindowViewerController iwController = getContext().getDocument().getInfoWindowController();
	        return new Rect(0, 0, iwController.getPopupContainerView().getWidth(), iwController.getPopupContainerView().getHeight());
	    } else {
	            return new Rect(0, 0, getContext().getCommander().getDocumentController().getDocumentView().getWidth(),
	                            getContext().getCommander().getDocumentController().getDocumentView().getHeight());
	    }
	}

    /**
     * Creates the list on first use and empties it on later rebuilds, so each rebuild starts with
     * no bubbles.
     */
    private void clearLabels() {
        if (labels == null) {
            labels = new ArrayList<ItemHolder>();
        } else {
            labels.clear();
        }
    }

    /**
     * The first call creates the container and hands it to the info window or the document
     * controller; later calls keep that container and only drop its old bubbles, so a rebuild does
     * not add a second container.
     */
    private void attachOverlay() {
        if (overlay == null) {
            overlay = new GraphTooltipViewerContainer(getViewFactory().getActivity(), context.getAnimator());
            overlay.setAlpha(255f);

            if (getContext().getDocument().getInfoWindowController() != null) {
                getContext().getDocument().getInfoWindowController().addPopupView(overlay);
            } else {
                context.getCommander().getDocumentController().addGraphTooltipView((View) overlay);
            }

        } else {
            overlay.removeAllViews();
            overlay.invalidate();
        }
    }

    /**
     * On a phone only the first point gets a bubble; rebuildLabels has already returned on an
     * empty list, so index 0 exists.
     */
    private void addLabels() {
        int s = dataPoints.size();

        if (!MstrApplication.getInstance().isTablet()) {
            s = 1;
        }
        for (int i = 0; i < s; i++) {
            addLabel(dataPoints.get(i));
        }
    }

    /**
     * Does nothing when no points are parsed. The order matters: attachOverlay must run before
     * addLabels because createBubble adds each bubble to the overlay, and layoutLabels reads the
     * layout params that createBubble set.
     */
    private void rebuildLabels() {
        if (dataPoints == null) {
            return;
        }
        int s = dataPoints.size();

        if (s == 0) {
            return;
        }
        clearLabels();
        attachOverlay();
        addLabels();
        layoutLabels();
        layoutApplied = true;
    }

	/**
	 * Pairs a sort key (anchor x or y) with the index of a bubble in labels, so the lists can be
	 * sorted without moving the bubbles.
	 */
	public class PositionEntry {
		PositionEntry(float position, int index) {
			this.position = position;
			this.index = index;
		}

		private float position;
		private int index;
	}

	/**
	 * createBubble already places the bubble and attaches it to the overlay; this only records it
	 * in labels.
	 */
	private void addLabel(GraphData dp) {
		ItemHolder itemHolder = new ItemHolder();
		PointF p = new PointF(dp.dataIndex, dp.columnIndex);
		itemHolder.item = createBubble(dp, false);
		labels.add(itemHolder);
	}

	/**
	 * Arranges the bubbles in two columns. After sorting by anchor x, a bubble in the left half
	 * joins the left column when there is room left of its margin. A bubble in the right half
	 * joins it when its box would run past the display width. All others form the right column.
	 * Each column is stacked by anchor y, overlaps between neighbours are spread out by
	 * spreadOffsets, and bubbles are then pushed sideways off other points' anchors.
	 */
	private void layoutLabels() {
		int s = labels.size();
		if (s == 0) {
			return;
		}
		
		ArrayList<PositionEntry> positionEntries = new ArrayList<PositionEntry>();
		for (int i = 0; i < s; i++) {
			GraphTooltipViewer b = labels.get(i).item;
			if (b instanceof GraphTooltipViewer) {
				positionEntries.add(new PositionEntry(b.anchor.x, i));
			}
		}
				
		// Ascending anchor x, so index i below counts bubbles from left to right.
		Collections.sort(positionEntries, new Comparator<PositionEntry>() {	 
	        @Override
	        public int compare(PositionEntry leftLabel, PositionEntry rightLabel)
	        {
	            if (leftLabel.position > rightLabel.position) {
	                return 1;
	            } else if (leftLabel.position < rightLabel.position) {
	                return -1;
	            } else {
	                return 0;
	            }
	        }
	    });
		
		ArrayList<PositionEntry> leftSides = new ArrayList<PositionEntry>();
		ArrayList<PositionEntry> rightSides = new ArrayList<PositionEntry>();
		Rect screenRect = getDisplayRect();
		
		for (int i = 0; i < s; i++) {
			GraphTooltipViewer b = labels.get(positionEntries.get(i).index).item;
			PointF p = b.anchor;
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
			Rect rect = new Rect(rlp.leftMargin, rlp.topMargin, rlp.leftMargin + rlp.width, rlp.topMargin + rlp.height);
			toOverlayCoords(rect);

			boolean intersect = false;
			// With s = 4, indices 0 and 1 take the left-side test and 2 and 3 the right; with s =
			// 1, s / 2 is 0 and the single bubble takes the right-side test.
			if (i < s / 2) {
				if (rect.left - rect.width() - 6 > 0) {
					intersect = true;
				}
			} else {
				if (rect.left + rect.width() + 6 > screenRect.width()) {
					intersect = true;
				}
			}
			
			// The flag is only set here, never cleared, so a bubble already flipped stays in the
			// left column.
			if (intersect) {
			    b.flipped = true;
			} 
			
			if (b.flipped) {
			    leftSides.add(new PositionEntry(p.y, positionEntries.get(i).index));
	        } else {
			    rightSides.add(new PositionEntry(p.y, positionEntries.get(i).index));
	        }
		}
		
		// Both columns are ordered top to bottom by anchor y before stacking.
		Collections.sort(leftSides, new Comparator<PositionEntry>() {	 
	        @Override
	        public int compare(PositionEntry leftLabel, PositionEntry rightLabel)
	        {
	            if (leftLabel.position > rightLabel.position) {
	                return 1;
	            } else if (leftLabel.position < rightLabel.position) {
	                return -1;
	            } else {
	                return 0;
	            }
	        }
	    });
	    
		Collections.sort(rightSides, new Comparator<PositionEntry>() {	 
            @Override
            public int compare(PositionEntry leftLabel, PositionEntry rightLabel)
            {
                if (leftLabel.position > rightLabel.position) {
                    return 1;
                } else if (leftLabel.position < rightLabel.position) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

		ArrayList<Integer> offsets = new ArrayList<Integer>();
		
		int offsetTop = 0;
		int top = 0;
	    // Puts each left-column bubble so its right edge is 6 px left of its margin and, after the
	    // first, one bubble height lower. For each bubble that fits, offsets records the gap from
	    // the previous bubble's bottom (0 at the start) to its top; a negative gap is an overlap.
	    // Once the summed heights pass the display height, later bubbles are hidden and get no
	    // entry.
	    for (int c = 0; c < leftSides.size(); c++) {
	        GraphTooltipViewer b = labels.get(leftSides.get(c).index).item;
	        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
	        Rect rect = new Rect(rlp.leftMargin - rlp.width - 6, rlp.topMargin, rlp.leftMargin - 6, rlp.topMargin + rlp.height);
            toOverlayCoords(rect);
            if (c > 0) {
                int h = rect.height();
                rect.top += h;
                rect.bottom += h;
            }
	        rlp.leftMargin = rect.left;
            rlp.topMargin = rect.top;
            rlp.width = rect.width();
            rlp.height = rect.height();
	        b.setLayoutParams(rlp);
	        
	        offsetTop += rect.height();
	        
	        if (offsetTop > screenRect.height()) {
	            b.setVisibility(View.INVISIBLE);
	        } else {
	            offsets.add(rect.top - top);
	            top = rect.top + rect.height();
	        }
	    }
	    
	    // The last entry is the space below the last kept bubble, so offsets has one more entry
	    // than kept bubbles. With a 500 px display, 50 px bubbles and tops 100 and 130, offsets is
	    // [100, -20, 320].
	    offsets.add(screenRect.height() - top);
	    // The copy keeps the gaps before spreading, so the next loop can tell how far each bubble
	    // must move.
	    ArrayList<Integer> offsetsCopy = new ArrayList<Integer>(offsets);
	    
	    // A lone bubble whose top lies above the display, giving a negative first gap, is moved
	    // down to the top edge.
	    if (leftSides.size() == 1) {
	        // there is no room - place tooltip so it fits
	        if (offsets.get(0) < 0) {
	            offsets.set(0, 0);
	        }
	    } else if (leftSides.size() > 1) {
	        offsets = spreadOffsets(offsets);
	    }
	    
	    short shift = 0;
	    // Each bubble moves by the summed change of every gap above it. For [100, -20, 320] spread
	    // to [90, 0, 310], the first bubble moves up 10 and the second down 10, so their tops are
	    // 90 and 140 and they just touch.
	    for (int c = 0, end = offsets.size() - 1; c < end; c++) {
	        shift += offsets.get(c) - offsetsCopy.get(c);
            
            if (shift != 0) {
                GraphTooltipViewer b = labels.get(leftSides.get(c).index).item;
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
                rlp.topMargin += shift;
                b.setLayoutParams(rlp);
            }
	    }
		
		/* and then... adjust to avoid collisions */
	    for (int c = 0, end = offsets.size() - 1; c < end; c++) {
	        GraphTooltipViewer b = labels.get(leftSides.get(c).index).item;
	        PointF p = b.anchor;
	        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
	        Rect incomingRect = new Rect(rlp.leftMargin, rlp.topMargin, rlp.leftMargin + rlp.width, rlp.topMargin + rlp.height);
	
	        // d becomes the largest distance by which this bubble's anchor lies right of another
	        // anchor whose 12 px square overlaps the bubble; the bubble then moves that far left,
	        // not past 0. With anchors at x 200 and 180 it moves 20 px. Rect.intersect changes
	        // existingRect, which is rebuilt for each k.
	        short d = 0;
	        for (int k = 0; k < leftSides.size(); k++) {
	            if (c == k) {
	                continue;
	            }
	            
	            GraphTooltipViewer b2 = labels.get(leftSides.get(k).index).item;
	            PointF p2 = b2.anchor;
	            Rect existingRect = new Rect((int)p2.x, (int)p2.y, (int)p2.x + 12, (int)p2.y + 12);
	            if (existingRect.intersect(incomingRect)) {
	                int offset = (int)(p.x - p2.x);
	                if (d < offset) {
	                    d = (short)offset;
	                }
	            }
	        }
	        
	        if (d > 0) {
	            rlp.leftMargin -= d;
	        }
	        if (rlp.leftMargin < 0) {
	            rlp.leftMargin = 0;
	        }
	        b.setLayoutParams(rlp);
	    }
	    
	    // The right column repeats the same steps from zero, with each bubble 6 px right of its
	    // margin.
	    offsets.clear();
        offsetTop = 0;
        top = 0;
	     
	    for (int c = 0; c < rightSides.size(); c++) {
	        GraphTooltipViewer b = labels.get(rightSides.get(c).index).item;
	        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
            Rect rect = new Rect(rlp.leftMargin + 6, rlp.topMargin, rlp.leftMargin + rlp.width + 6, rlp.topMargin + rlp.height);
            toOverlayCoords(rect);
            if (c > 0) {
                int h = rect.height();
                rect.top += h;
                rect.bottom += h;
            }
            rlp.leftMargin = rect.left;
            rlp.topMargin = rect.top;
            rlp.width = rect.width();
            rlp.height = rect.height();
            b.setLayoutParams(rlp);
            
            offsetTop += rect.height();
            
            if (offsetTop > screenRect.height()) {
                b.setVisibility(View.INVISIBLE);
            } else {
                offsets.add(rect.top - top);
                top = rect.top + rect.height();
            }   
	    }
	    
	    offsets.add(screenRect.height() - top);
	    offsetsCopy = new ArrayList<Integer>(offsets);
        
        if (rightSides.size() == 1) {
            // there is no room - place tooltip so it fits
            if (offsets.get(0) < 0) {
                offsets.set(0, 0);
            }
        } else if (rightSides.size() > 1) {
            offsets = spreadOffsets(offsets);
        }
        
        shift = 0;
        for (int c = 0, end = offsets.size() - 1; c < end; c++) {
            shift += offsets.get(c) - offsetsCopy.get(c);
            
            if (shift != 0) {
                GraphTooltipViewer b = labels.get(rightSides.get(c).index).item;
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
                rlp.topMargin += shift;            
                b.setLayoutParams(rlp);
            }
        }
        
        /* and then... adjust to avoid collisions */
        for (int c = 0, end = offsets.size() - 1; c < end; c++) {
            GraphTooltipViewer b = labels.get(rightSides.get(c).index).item;
            PointF p = b.anchor;
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)b.getLayoutParams();
            Rect incomingRect = new Rect(rlp.leftMargin, rlp.topMargin, rlp.leftMargin + rlp.width, rlp.topMargin + rlp.height);

            short d = 0;
            for (int k = 0; k < rightSides.size(); k++) {
                if (c == k) {
                    continue;
                }
                
                GraphTooltipViewer b2 = labels.get(rightSides.get(k).index).item;
                PointF p2 = b2.anchor;
                Rect existingRect = new Rect((int)p2.x, (int)p2.y, (int)p2.x + 12, (int)p2.y + 12);
                if (existingRect.intersect(incomingRect)) {
                    int offset = (int)(p.x - p2.x);
                    if (d < offset) {
                        d = (short)offset;
                    }
                }
            }
            
            // Right-column bubbles move right instead, then are pulled back so their right edge
            // stays within the display width.
            if (d > 0) {
                rlp.leftMargin += d;
            }
            
            if (rlp.leftMargin + rlp.width > screenRect.width()) {
                rlp.leftMargin = screenRect.width() - rlp.width;
            } 
            b.setLayoutParams(rlp);
        }
        
	}

	/**
	 * Splits the label on "<br/>" scanning from the end, so lines holds the text lines in reverse
	 * order: "A<br/>B" gives ["B", "A"], and a label ending in the delimiter adds an empty line.
	 * An empty label gives no lines.
	 */
	private GraphTooltipViewer createBubble(GraphData dp, boolean dimmed) {
		String title = dp.label;
		String delimiter = "<br/>";
		int before = title.length() - 1;
		int after;

		ArrayList<String> lines = new ArrayList<String>();
		while ((after = title.lastIndexOf(delimiter, before)) != -1) {
			lines.add((title.substring(after + delimiter.length(), before + 1)));
			before = after - 1;
		}
		if (before >= 0) {
			lines.add((title.substring(0, before + 1)));
		}

		int lineCount = lines.size();
		/*
		 * now we know how many lines, measure insets with the longest text and
		 * the equal height of all rows of text
		 */
		int height = 0, width = 0;
		// Each line is measured at text size 12 with no size limit; the bubble takes the widest
		// line width and the tallest line height.
		for (int i = 0; i < lineCount; i++) {
			TextView textView = new TextView(getViewFactory().getActivity());
			textView.setText(lines.get(i).toCharArray(), 0, lines.get(i).length());
			textView.setTextSize(12);

			RelativeLayout.LayoutParams bvsp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(bvsp);
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			textView.measure(widthSpec, heightSpec);
			int thisWidth = textView.getMeasuredWidth();
			int thisHeight = textView.getMeasuredHeight();
			width = java.lang.Math.max(width, thisWidth);

			height = java.lang.Math.max(height, thisHeight);
		}
		// Width gets 25 px of padding, 50 px when dimmed; height is lineCount times the line
		// height plus 20, so an empty label makes a 25 by 20 bubble with no text.
		int add = 0;
		if (dimmed)
			add = 25;
		width += 25 + add;
		int lineHeight = height;
		height = (height * lineCount) + 20;

		GraphTooltipViewer b = new GraphTooltipViewer(getViewFactory().getActivity());		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
		// The bubble starts with its left edge at the point's x and its bottom 6 px above the
		// point's y; layoutLabels later moves it beside the anchor.
		rlp.leftMargin = dp.dataIndex;
		rlp.topMargin = dp.columnIndex - 6 - height;
		// The overlay must already exist here, which rebuildLabels ensures by calling
		// attachOverlay before addLabels.
		overlay.addView(b, rlp);
		b.setBackgroundColor(Color.WHITE);
		b.highlighted = true;
		b.color = dp.startOffset;
		b.dimmed = dimmed;
		b.anchor = new PointF(dp.dataIndex, dp.columnIndex);
		b.bounds = new RectF(1, 1, width, height);

		/* each line of text becomes its own TextView inside the bubble */
		for (int j = lineCount - 1; j >= 0; j--) {
			TextView textView = new TextView(getViewFactory().getActivity());
			textView.setText(lines.get(j).toCharArray(), 0, lines.get(j).length());
			textView.setTextSize(12);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundColor(Color.WHITE);

			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp1.leftMargin = 10;
			// Walking j downward undoes the reversed split: j = lineCount - 1, the label's first
			// line, gets top 10, and each later line sits one lineHeight lower.
			rlp1.topMargin = (lineCount - 1 - j) * lineHeight + 10;

			b.addView(textView, rlp1);
		}

		return b;
	}
	
	/**
	 * Removes negative gaps by charging them to the nearest positive ones. Each pass finds the
	 * first run of zero or negative entries between the last positive entry sp and the next
	 * positive entry ep, zeroes it, and adds its sum to ep when nothing positive precedes, to sp
	 * when nothing positive follows, or splits it between both. Passes repeat until no entry is
	 * negative. The argument is changed in place, and origData gets identical updates, so the
	 * returned list holds the same values.
	 */
	private ArrayList<Integer> spreadOffsets(ArrayList<Integer> data) {
	    ArrayList<Integer> origData = new ArrayList<Integer>(data);
	    boolean reformatDone = false;
	    while (!reformatDone) {
            short sp = -1;
	        short ep = (short) data.size();
	        reformatDone = true;
	        for (short k = 0; k < data.size(); k++) {
	            if (data.get(k) != 0) {
	                if (data.get(k) > 0) {
	                    if (!reformatDone) {
	                        ep = k; /* spanning ends */
	                        break;
	                    } else {
	                        sp = k; /* spanning restarts */
	                    }
	                } else {
	                    reformatDone = false;
	                }
	            }
	        }
	        if (!reformatDone) {
	            int sum = 0;
	            for (int k = sp + 1; k < ep; k++) {
	                sum += data.get(k);
	                origData.set(k, 0);
	                data.set(k, 0);
	            }
	            if (sp == -1) {
	                origData.set(ep, origData.get(ep) + sum);
	                data.set(ep, sum + data.get(ep));
	            } else if (ep == data.size()) {
	                origData.set(sp, origData.get(sp) + sum);
	                data.set(sp, sum + data.get(sp));
	            } else {
	                // Integer division truncates toward zero, so a sum of -5 gives border -2 and
	                // lb -3: sp takes -3 and ep -2, keeping the total. An even -20 gives -10 to
	                // each.
	                int border = sum / 2;
	                if (sum % 2 != 0) {
	                    int lb = border - 1;
	                    origData.set(sp, origData.get(sp) + lb);
	                    origData.set(ep, origData.get(ep) + border);
	                    data.set(sp, lb + data.get(sp));
	                    data.set(ep, border + data.get(ep));
	                } else {
	                    origData.set(sp, origData.get(sp) + border);
	                    origData.set(ep, origData.get(ep) + border);
	                    data.set(sp, data.get(sp) + border);
	                    data.set(ep, border + data.get(ep));
	                }
	            }
	        }
	    }
	    return origData;
	}
	
	/**
     * 
     * @return context
     */
    public GraphViewController getContext() {
            return context;
    }


    /**
     * 
     * @return labels
     */
    public ArrayList<ItemHolder> getLabels() {
            return labels;
    }
    
    /**
     * 
     * @return overlay
     */
    public GraphTooltipViewerContainer getOverlay() {
            return overlay;
    }
    
    /**
     * 
     * @return viewFactory
     */
    public Commander getViewFactory() {
        return viewFactory;
    }

    /**
     * Null until the first accepted response.
     */
    public ArrayList<GraphData> getDataPoints() {
        return dataPoints;
    }

	/**
	 * Re-sends the current points to the server, one JSON object per point holding three ids, and
	 * rebuilds the bubbles from the reply. Nothing is sent for an empty list; any exception, such
	 * as from a null list or a model that is not an XtabNode, ends the call with no request.
	 */
	public void fetchLabels() {
        try {
            int pw = ((XtabNode) reportModel).getSliceID();
            // A report (not a document) is sent with slice id -1.
            if (reportModel.getDocumentSettings().isReport()) {
                pw = -1;
            }
            int count = dataPoints.size();
            if (count == 0) {
                return;
            }
            
            ArrayList<JSONObject> selections = new ArrayList<JSONObject>();
            for (int i = 0; i < count; i++) {
                Map map = new HashMap();
                map.put("mObjectId", dataPoints.get(i).selectedIndex);
                map.put("mSeriesId", dataPoints.get(i).rowIndex);
                map.put("mGroupId", dataPoints.get(i).endOffset);
                selections.add(new JSONObject(map));
            }
            RequestHelper.updateTooltipAfterRotation((JsonWidget) reportModel.getBounds(), pw, selections, new SubmitTransactions.ResponseListener(){
                @Override
                public void returnResponse(String response, boolean success) {
                    // A failed response leaves the current bubbles unchanged.
                    if (success) {
                        responseText = response;
                        parseResponse();
                        rebuildLabels();
                    }
                }
                @Override
                public void reportProgress(int downloadProgress) {
                }
            });
        } catch (Exception e) {
            
        }
    }

    /**
     * Encodes the response text with the platform default charset for the parser. dataPoints is
     * replaced only when checkMetadata returns true; a false result or an IOException, which is
     * logged and dropped, keeps the previous points, and rebuildLabels lays those out again.
     */
    private void parseResponse() {
        ByteArrayInputStream input = new ByteArrayInputStream(responseText.getBytes());
        ChartJsonParser parser = new ChartJsonParser(input, context);
        boolean success = true;
        try {
            success = parser.checkMetadata();
        } catch (IOException e) {
            MstrLog.ignoreThrowable(e);
            success = false;
        }
        if (success) {
            dataPoints = parser.getAreas();
        }
    }

    /**
     * Sends the tapped x and y with no selection and shows the points the server returns.
     */
    public void requestLabels(final int x, final int y) {
        try {
            // ready is cleared before the request and set again when the callback returns.
            // Further taps are ignored until then.
            if (!ready) {
                return;
            }
            ready = false;
            int pw = ((XtabNode) reportModel).getSliceID();
            if (reportModel.getDocumentSettings().isReport()) {
                pw = -1;
            }
            RequestHelper.handleUserSingleTapNoSelect(MstrApplication.getInstance(), (JsonWidget)reportModel.getBounds(), pw, x, y, new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String response, boolean success) {
                    if (success) {
                        responseText = response;
                        parseResponse();
                        rebuildLabels();
                    }
                    // ready is restored whether or not the request succeeded, so a failed reply
                    // does not block later taps.
                    ready = true;
                }
                @Override
                public void reportProgress(int downloadProgress) {
                
                }
                
            });
        } catch (Exception ex) {
            
        }
        
    }

    /**
     * Removes the container through the same owner attachOverlay used and drops the reference, so
     * the next rebuild creates a new one; labels and dataPoints are kept.
     */
    public void hideLabels() {
        layoutApplied = false;
        if (overlay == null) return;
        if (getContext().getDocument().getInfoWindowController() != null) {
            getContext().getDocument().getInfoWindowController().hideGraphTooltip();
        } else {
            context.getCommander().getDocumentController().removeGraphTooltip();
        }
        overlay = null;
    }

    public boolean isLayoutApplied() {
        return layoutApplied;
    }

    /**
     * Maps a rect given relative to viewerLayout into the container's coordinates, changing the
     * passed rect in place and returning it. offsetDescendantRectToMyCoords expects viewerLayout
     * to be a descendant of that container.
     */
    public Rect toOverlayCoords(Rect rect) {
        if (getContext().getDocument().getInfoWindowController() != null) {
            getContext().getDocument().getInfoWindowController().getPopupContainerView().offsetDescendantRectToMyCoords(getContext().viewerLayout, rect);
        } else {
            getContext().getCommander().getDocumentController().getDocumentView().offsetDescendantRectToMyCoords(getContext().viewerLayout, rect);  
        }
        return rect;
    }
}
