/*
 * Controls a panel whose children are placed by a layout XML string carried on its TitledControl
 * model. On the first call, loadLayout parses the XML into a tree of LayoutNode objects, with "b"
 * elements as containers and "c" elements as leaves keyed to child items. layoutNodes then splits
 * the content rect across that tree: fixed sizes are taken first, and weights are percentages of
 * what remains. onAttach sizes the panel either from its default rect minus padding or, for a
 * full-screen panel, from the viewer bounds, and it re-runs loadLayout when auto layout is on and
 * the frame changed. createChildLayoutParams turns each child's bounds into RelativeLayout sizes
 * and margins.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.TitledControl;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.PanelViewerView;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlLayoutController extends DefaultViewerController {

	/**
	 * Stacks expanded children top to bottom in list order, rewriting each one's top and bottom
	 * while keeping its height. It returns the widest right edge and the total height; for
	 * example, heights 40 and 60 give tops 0 and 40 and a total of 100. Children with no content
	 * rect, or that are not expanded, are skipped and add nothing.
	 */
	protected static Pair<Float, Float> measureChildren(ContainerController cell) {
		if (cell == null) {
			return new Pair<Float, Float>(0.0f, 0.0f);
		}
		float width = 0.0f;
		float height = 0.0f;
		List<ViewController> children = cell.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ViewController child = children.get(i);
			RectF f = child.getContentRect();
			if (f == null) {
				continue;
			}
			if (!child.isExpanded()) {
				continue;
			}
			float h = f.height();
			f.top = height;
			f.bottom = f.top + h;
			child.setContentRect(f);
			height += h;
			width = Math.max(width, f.right);
		}
		return new Pair<Float, Float>(width, height);
	}

	/**
	 * When horizontal is true, layoutNodes stacks the children top to bottom along the height;
	 * otherwise it places them left to right. size is a percentage weight unless fixed is set, in
	 * which case it is an absolute length. itemKey is set only on leaf "c" nodes.
	 */
	public static class LayoutNode {
		public boolean horizontal;
		public ArrayList<LayoutNode> children;
		public boolean fixed = false;
		public float size = 0;
		public String itemKey;
	}

	XmlLayoutController(Commander commander, BaseNode model) {
		super(commander, model);
		// Keeps the node's bounds as the TitledControl that supplies the layout XML and formats,
		// and records the commander's current orientation when a commander is given.
		this.model = (TitledControl) model.getBounds();
		if(commander != null)
			this.setCallback(commander.getCurrentOrientation());
	}

	@Override
	public void onAttach() {
		// Only a full-screen panel (a dashboard's analysis stack) takes the viewer's size; any
		// other panel, such as one of a stack placed in a dashboard, keeps its own document rect.
		if(!getMainController().isFullScreenPanel()) {
			RectF defaultRect = getDefaultRect();
			float h = defaultRect.height();
			float w = defaultRect.width();
			RectF padding = getPaddingRect();
			float l = padding.left;
			float r = padding.right;
			float t = padding.top;
			float b = padding.bottom;
			// Padding is taken off the default size; for example, a 300x200 rect with 10 on each
			// side leaves 280x180. With text overflow on, the size then grows to cover the
			// children's extent.
			w = w - l - r;
			h = h - t - b;
			PanelStackController stack = getMainController();
			if (stack.isTextOverflowEnabled()) {
				final RectF bounds = getContentBounds();
				w = Math.max(w, bounds.width());
				h = Math.max(h, bounds.height());
			}
			// For horizontal types, the children are first stacked vertically by measureChildren.
			if (isHorizontalType()) {
				measureChildren(this);
			}
			// The new rect keeps the default origin and uses the padded size.
			setContentRect(new RectF(defaultRect.left, defaultRect.top, w + defaultRect.left, h + defaultRect.top));
		} else {
			RectF oldFrame = new RectF();

			if (getContentRect() != null) {
				// Copied before setContentRect below, so the comparison sees the previous frame.
				oldFrame = new RectF(getContentRect());
			}

			if(getDecoration() != null) {
				RectF visibleRect = getDecoration().getViewerBounds();
				// The viewer bounds are converted from px to dp in place and then become the
				// content rect.
				StyleUtils.rectPxToDp(visibleRect);
				setContentRect(visibleRect);
			}

			// re-generate self layout
			boolean hasAutoLayout = hasAutoLayout();
			boolean changed = !oldFrame.equals(getContentRect());
			if (hasAutoLayout && changed) {
				loadLayout();
			}
		}
	}

	public void notifyParentSelection() {
		// Asks the active cache controller to reload this panel's entry when the parent group's
		// current panel key differs from this panel's key. Each missing piece along the way
		// (layout disabled, no decoration, no active controller, no model) ends the method without
		// action.
		if (!isLayoutEnabled()) return;
		DocumentViewerController doc = getDecoration(); if (doc == null) return;
		CacheManagedController cacheController = doc.getMiniViewController() == null
				? null
				: doc.getMiniViewController().findActiveController();
		if (cacheController == null) return;
		BaseNode model = getModel(); if (model == null) return;
		String key = model.getKey();
		BaseNode parent = model.getParent();
		if (parent != null
				&& parent instanceof ControlGroup
				&& !TextUtils.equals(((ControlGroup) parent).getCurrentPanelKey(), key)) {
			cacheController.reloadEntry(key, model.getWid(), true, false);
		}
	}

	public DocumentSettings.DocOrientation getCallback() {
		return this.callback;
	}

	public RectF getContentBounds() {
		// Spans from the origin to the furthest right and bottom edges of the children's content
		// rects, and is empty when no child has a rect.
		float right = 0;
		float bottom = 0;
		List<ViewController> children = getChildren();
		for (ViewController child : children) {
			RectF rect = child.getContentRect();
			if (rect == null) continue;
			right = Math.max(right, rect.right);
			bottom = Math.max(bottom, rect.bottom);
		}

		return new RectF(0, 0, right, bottom);
	}

	@Override
	public float getAlpha() {
		// layoutNodes adds an item's getAlpha value to the top of its content rect, so an item of
		// this type gets no offset.
		return 0;
	}

	public InfoWindowViewerController getInfoWindowViewerController() {
		PanelStackController stackCtrl = getMainController();
		// Only a stack in document-panel mode can have an info window; in any other mode the
		// result is null.
		if(!stackCtrl.isDocumentPanelMode())
			return null;
		DocumentViewerController doc = stackCtrl.getDecoration(); if (doc == null) return null;
		return doc.findInfoWindowFor(stackCtrl);
	}

	public int getIndex() {
		return this.index;
	}

	public String getLayoutXml() {
		TitledControl shape = getTitledControl();
		return shape != null ? shape.getLayoutXML() : null;
	}

	public PanelStackController getMainController() {
		// Null when the parent is not a PanelStackController. onAttach, getPaddingRect, relayout
		// and indexInParent use the result without a null check, so they require such a parent.
		PanelStackController panel = null;
		ContainerController state = getParent();
		if (state instanceof PanelStackController) {
			panel = (PanelStackController) state;
		}
		return panel;
	}

	public RectF getPaddingRect() {
		// Each side is the format's padding plus the matching border width, added only when the
		// background is a BorderDrawable. The sum is divided by the scale ratio and then converted
		// to dp; for example, padding 8 plus border 2 at ratio 2 gives 5 before conversion. All
		// sides are 0 until the info window is ready.
		RectF padding = new RectF();
		AppCompatActivity activity;
		PanelStackController mv = getMainController();
		boolean isParentReady = mv.isInfoWindowReady();
		if(isParentReady) {
			activity = getCommander().getActivity();
			Drawable drawable = StyleUtils.buildBackground(mv.getReportModel().getFormat(), activity);
			BorderDrawable border = null;
			if (drawable instanceof BorderDrawable) {
				border = (BorderDrawable) drawable;
			}

			Geometry geo = mv.getReportModel().getFormat();

			float l = StyleUtils.readDimensionDp(activity, geo, "LeftPadding")
					+ (border != null ? border.getLeftWidth() : 0);

			float r = StyleUtils.readDimensionDp(activity, geo, "RightPadding")
					+ (border != null ? border.getRightWidth() : 0);
			float t = StyleUtils.readDimensionDp(activity, geo, "TopPadding")
					+ (border != null ? border.getTopWidth() : 0);
			float b = StyleUtils.readDimensionDp(activity, geo, "BottomPadding")
					+ (border != null ? border.getBottomWidth() : 0);
			l /= getScaleRatio();
			r /= getScaleRatio();
			t /= getScaleRatio();
			b /= getScaleRatio();
			padding.left = StyleUtils.pxToDp(l, activity);
			padding.right = StyleUtils.pxToDp(r, activity);
			padding.top = StyleUtils.pxToDp(t, activity);
			padding.bottom = StyleUtils.pxToDp(b, activity);
		} else {
			padding.left = 0;
			padding.right = 0;
			padding.top = 0;
			padding.bottom = 0;
		}
		return padding;
	}

	public boolean isLayoutEnabled() {
		return this.layoutEnabled;
	}

	public boolean hasAutoLayout() {
		// Auto layout needs the commander flag and a parent that is an active ControlGroup.
		BaseNode controlGroup = getModel().getParent();
		boolean hasValue = isCommanderEnabled()
				&& controlGroup != null
				&& (controlGroup instanceof ControlGroup)
				&& ((ControlGroup)controlGroup).isActive();
		return hasValue;
	}

	public void loadLayout() {
		// The XML is parsed only on the first call, and later calls reuse rootNode. Layout runs in
		// local coordinates, with the content rect moved to origin 0,0 and its size kept.
		if (!xmlLoaded) {
			String xml = getLayoutXml();
			parseLayoutXml(xml);
			xmlLoaded = true;
		}
		RectF bounds = getContentRect();

		if(bounds == null) {
			return;
		}

		bounds = new RectF(0, 0, bounds.width(), bounds.height());

		layoutNodes(rootNode, bounds);
	}

	public void refreshLayout() {
		markPending();
	}

	public void setLayoutEnabled(boolean layoutEnabled) {
		this.layoutEnabled = layoutEnabled;
	}

	@Override
	public void onPause() {
		// Creates a PanelViewerView, installs it as this controller's view and adds it to the
		// layout, then applies the model's background padding and the elevation.
		AppCompatActivity activity = getCommander().getActivity();
		PanelViewerView view = new PanelViewerView(activity, this);
		setView(view);
		getLayout().addChild(view);
		Drawable drawable = StyleUtils.buildBackground(getTitledControl().getFormat(), activity);
		StyleUtils.applyPadding(activity, view, getTitledControl().getFormat(), drawable);
		updateElevation();
	}

	@Override
	public void relayout() {
		// only the infowindow uses popup
		boolean usesPopupWindow;
		InfoWindowViewerController infoWindowContr = getInfoWindowViewerController();
		if (infoWindowContr != null) {
			usesPopupWindow = infoWindowContr.isAnchoredPopup();
		} else {
			usesPopupWindow = false;
		}
		if(usesPopupWindow) {
			PanelStackController stack = getMainController();
			RectF viewRect = new RectF(stack.getViewRect());
			RectF bounds = new RectF(getContentRect());
			bounds.offsetTo(0.0f, 0.0f);
			RectF padding = getPaddingRect();
			float left = padding.left;
			float right = padding.right;
			float top = padding.top;
			float bottom = padding.bottom;
			// The bounds are grown, never shrunk, to at least the stack's view size minus padding;
			// for example, content 200 wide in a 320-wide view with 10 padding per side becomes
			// 300 wide.
			float w = viewRect.width() - left - right;
			float h = viewRect.height() - top - bottom;

			if(bounds.width() < w) bounds.right = w;
			if(bounds.height() < h) bounds.bottom = h;
			setViewRect(bounds);

			refreshView();
		}
		else{
			super.relayout();
		}
		// The stack's panel view is removed in both branches.
		getMainController().removePanelView();
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setCallback(DocumentSettings.DocOrientation callback) {
		this.callback = callback;
	}

	public ViewController findItemByKey(String key) {
		// A section child matches when it holds an item with that id, so for keys inside a section
		// the section controller itself is returned. Other children match on their model key, and
		// a null key or no match gives null.
		if (key == null) return null;

		ViewController item = null;
		List<ViewController> children = getChildren();
		for (int i = 0; children != null && i < children.size(); i++) {
			ViewController controller = children.get(i);
			if (controller instanceof SectionLayoutController) {
				SectionLayoutController section = (SectionLayoutController) controller;
				if(null != section.findItemById(key)) {
					return controller;
				}
			} else {
				BaseNode model = controller.getModel();
				String _key = model.getKey();
				if (_key != null && _key.equals(key)) {
					return controller;
				}
			}
		}
		return item;
	}

	private void parseLayoutXml(String xml) {
		// A "b" start tag creates the root node. A "d" attribute of "h" makes the root
		// non-horizontal, so its children are laid out left to right; any other value, or none,
		// stacks them top to bottom. Parser errors are logged and ignored, leaving whatever tree
		// was built so far.
		if (xml == null) return;
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);

			int type = parser.getEventType();
			boolean root_horizontal = true;

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();

					if (name.equals("b")) {
						String direction = parser.getAttributeValue(null, "d");
						if(direction != null && direction.equals("h")) {
							root_horizontal = false;
						}
						// Advances past the start tag so that parseNode begins with the element's
						// first child event.
						parser.next();

						rootNode = new LayoutNode();
						rootNode.horizontal = root_horizontal;
						parseNode(parser, rootNode, parser.getDepth(), root_horizontal);
					}
					break;
				}
				}

				type = parser.next();
			}

		} catch (XmlPullParserException e) {
			MstrLog.ignoreThrowable(e);
		} catch (IOException e) {
			MstrLog.ignoreThrowable(e);
		}
	}

	private void parseNode(XmlPullParser parser, LayoutNode parentNode, int rootDepth, boolean anchor)
			throws XmlPullParserException, IOException {
		// Collects parentNode's children. A nested "b" becomes a container with the opposite
		// direction of its parent and is parsed recursively, while a "c" becomes a leaf holding
		// its "k" key. depth rises on each "c" start and falls on every end tag; once a "b" end
		// tag brings it to rootDepth or below, the list is attached and control returns to the
		// caller.
		if (parser == null || parentNode == null) return;

		ArrayList<LayoutNode> children = new ArrayList<LayoutNode>();
		int type = parser.getEventType();
		int depth = rootDepth;

		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG: {
				String name = parser.getName();
				if (name.equals("b")) {
					LayoutNode node = new LayoutNode();
					node.horizontal = !anchor;
					node.size = parseWeight(parser);
					node.fixed = parseBooleanAttr(parser);
					children.add(node);
					parser.next();
					parseNode(parser, node, parser.getDepth(), node.horizontal);
				} else if (name.equals("c")) {
					depth++;
					LayoutNode node = new LayoutNode();
					node.size = parseWeight(parser);
					node.itemKey = parser.getAttributeValue(null, "k");
					node.fixed = parseBooleanAttr(parser);
					children.add(node);
				}
				break;
			}

			case XmlPullParser.END_TAG: {
				depth--;
				String tag = parser.getName();
				if (depth <= rootDepth && tag.equals("b")) {
					parentNode.children = children;
					return;
				}

				break;
			}
			}

			type = parser.next();
		}
		parentNode.children = children;
	}

	private float parseWeight(XmlPullParser parser) {
		// A missing "l" attribute gives a weight of 1.
		float weight = 1.0f;
		if (parser != null) {
			String temp = parser.getAttributeValue(null, "l");
			if (temp != null) {
				weight = Float.parseFloat(temp);
			}
		}
		return weight;
	}

	private boolean parseBooleanAttr(XmlPullParser parser) {
		// Boolean.parseBoolean treats only "true", in any letter case, as true, so a missing or
		// different "f" value means the node is not fixed.
		boolean b = false;
		if (parser != null) {
			String temp = parser.getAttributeValue(null, "f");
			if (temp != null) {
				b = Boolean.parseBoolean(temp);
			}
		}
		return b;
	}

	private void layoutNodes(LayoutNode parentNode, RectF bounds) {
		// Fixed children take their size first, in absolute units, and the rest share the
		// remaining length as percentages of it. A horizontal parent splits its height and stacks
		// children downward; otherwise the width is split left to right. For example, height 500
		// with one fixed child of 100 and two children of weight 50 gives 100, 200 and 200.
		// Containers recurse into their rect, and leaves look up their item by key.
		if (parentNode == null || bounds == null) return;
		ArrayList<LayoutNode> children = parentNode.children;

		float pixels = 0;
		float width = bounds.width();
		float height = bounds.height();
		if (parentNode.horizontal) {
			height = Math.max(0, bounds.height() - sumFixedSizes(children));
		} else {
			width = Math.max(0, bounds.width() - sumFixedSizes(children));
		}

		for (int i = 0; children != null && i < children.size(); i++) {
			LayoutNode child = children.get(i);

			float size;
			RectF rect;
			if (parentNode.horizontal) {
				if (child.fixed) {
					// A fixed child is capped at the length left from the start of the full
					// bounds, not of the share left for weighted children.
					size = Math.min(child.size, bounds.height() - pixels);
				} else {
					size = child.size * height / 100;
				}
				rect = new RectF(bounds.left, bounds.top + pixels, bounds.right, bounds.top + pixels + size);
			} else {
				if (child.fixed) {
					size = Math.min(child.size, bounds.width() - pixels);
				} else {
					size = child.size * width / 100;
				}
				rect = new RectF(bounds.left + pixels, bounds.top, bounds.left + pixels + size, bounds.bottom);
			}

			pixels += size;
			ArrayList<LayoutNode> _children = child.children;
			if (_children != null && _children.size() > 0) {
				layoutNodes(child, rect);
			} else {
				ViewController item = findItemByKey(child.itemKey);
				if (item != null) {
					if(item instanceof SectionLayoutController) {
						SectionLayoutController sectionLayoutController = (SectionLayoutController) item;
						sectionLayoutController.setItemRect(child.itemKey, rect);
					} else {
						item.setOuterBounds(rect);
					}
					// The content rect starts below the outer rect by the item's getAlpha value.
					RectF innerRect = new RectF(rect.left, rect.top + item.getAlpha(), rect.right, rect.bottom);
					item.setContentRect(innerRect);
				}
			}
		}
	}

	private float sumFixedSizes(ArrayList<LayoutNode> nodes) {
		// Adds the sizes of fixed nodes only; weighted nodes contribute nothing.
		float s = 0;
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			LayoutNode node = nodes.get(i);
			if (node.fixed) {
				s += node.size;
			}
		}
		return s;
	}

	@Override
	public void postAction(Runnable action, boolean shouldRunNow) {

		// The base class is passed false for running now. This override refreshes the orientation
		// from the commander first, and then runs the action itself when shouldRunNow is true.
		super.postAction(action, false);

		if(getCommander() != null) {
			this.setCallback(getCommander().getCurrentOrientation());
		}

		if(shouldRunNow && action != null)
			action.run();
	}

	@Override
	public ViewGroup.LayoutParams createChildLayoutParams(Clearable widget) {
		ViewGroup.LayoutParams childParams = null;
		// Under auto layout, each child's bounds are scaled to dp and become a RelativeLayout size
		// with left and top margins, rounded to whole units. A child without bounds gets null
		// params, and without auto layout the base class decides.
		if (hasAutoLayout()) {
			RectF bounds = null;
			ViewController child = findChildByView(widget);
			if(child != null && child.getBounds() != null)
				bounds = new RectF(child.getBounds());
			if(child != null && bounds != null) {
				bounds = StyleUtils.rectToDpScaled(bounds, child);
				childParams = new RelativeLayout.LayoutParams(
						Math.round(bounds.width()), Math.round(bounds.height()));
				((RelativeLayout.LayoutParams)childParams).leftMargin = Math.round(bounds.left);
				((RelativeLayout.LayoutParams)childParams).topMargin = Math.round(bounds.top);
			}
		} else {
			childParams = super.createChildLayoutParams(widget);
		}
		return childParams;
	}

	public int indexInParent() {
		// Gives the model's position among the current panel section's children, compared by
		// equals, or -1 when it is absent.
		List<BaseNode> list = getMainController().getCurrentPanelSection().getChildren();
		BaseNode myself = getModel();
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).equals(myself)) {
				return i;
			}
		}

		return -1;
	}

	public TitledControl getTitledControl() {
		return this.model;
	}

	/**
	 * Built by parseLayoutXml; it stays null when there is no XML or no "b" element, and
	 * layoutNodes then does nothing.
	 */
	LayoutNode rootNode;
	boolean layoutEnabled = false;

	private int index;
	TitledControl model;

	/**
	 * Set after the first loadLayout whether or not parsing produced a tree, so the XML is not
	 * read again.
	 */
	boolean xmlLoaded = false;
	private DocumentSettings.DocOrientation callback;
}
