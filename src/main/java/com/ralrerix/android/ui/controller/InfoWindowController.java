/*
 * Shows a document's info-window section inside a swipeable pager. loadInfoWindow picks the layout
 * marked as info window, finds its section, and builds an instance id from the first group-by key
 * and the given key. On the first load the section is rendered as a popup, and
 * InfoWindowRenderCallback pulls the rendered group-by header and body header out of the group-by
 * sections. It parks them invisibly in the pager's summary and document views at that position. A
 * report task, handed a runnable that calls showInfoWindow, is then posted to the main thread.
 * showInfoWindow moves the two headers to the current page and makes them visible; the headers sit
 * in static fields shared by every instance.
 */
package com.ralrerix.android.ui.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.DragViewPager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InfoWindowController extends WidgetController {
    private static final String TAG = "f";
    private DragViewPager infoWindowPager;
    /**
     * Handler on the main looper, so the posted report tasks run on the UI thread, where the
     * header views are moved.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Section found by the latest loadInfoWindow and passed to the popup renderer.
     */
    private ContainerNode sectionObject;
    private InfoWindowRenderCallback renderCallback;
    /**
     * Set by the render callback once the headers have been captured; from then on loadInfoWindow
     * posts the report task directly instead of rendering again. Nothing in this class clears it,
     * not even onChanged.
     */
    private boolean rendered = false;
    /**
     * Page that showInfoWindow moves the headers to; set at the start of each loadInfoWindow.
     */
    private int currentIndex = 0;
    // Headers cached for showing the info window
    private static ViewGroup groupByHeaderView;
    private static ViewGroup bodyHeaderView;

    // Shows the info window (grpby header and body header)
    private void showInfoWindow() {
        Log.i(TAG, "showInfoWindow");
        // Does nothing until the render callback has captured both headers. Both must then have a
        // parent, because their parents are used without a check.
        if (groupByHeaderView != null && bodyHeaderView != null) {
            ViewGroup toPos0Container = (ViewGroup) groupByHeaderView.getParent();
            ViewGroup toPos2Container = (ViewGroup) bodyHeaderView.getParent();

            // Move the headers
            toPos0Container.removeView(groupByHeaderView);
            // The page the header leaves shows its progress indicator again; when it is the same
            // page as currentIndex, the lines below hide it once more.
            toPos0Container.findViewById(ViewIds.info_progress).setVisibility(View.VISIBLE);
            toPos2Container.removeView(bodyHeaderView);

            // hide the progress bar of the summary view once the group by header is in place
            ((ViewGroup) infoWindowPager.getSummaryView(currentIndex)).addView(groupByHeaderView);
            ((ViewGroup) infoWindowPager.getSummaryView(currentIndex)).setVisibility(View.VISIBLE);
            ((ViewGroup) infoWindowPager.getSummaryView(currentIndex)).findViewById(ViewIds.info_progress).setVisibility(
                    View.INVISIBLE);

            ((ViewGroup) infoWindowPager.getDocumentView(currentIndex)).addView(bodyHeaderView);
            ((ViewGroup) infoWindowPager.getDocumentView(currentIndex)).setVisibility(View.VISIBLE);

            groupByHeaderView.setVisibility(View.VISIBLE);
            bodyHeaderView.setVisibility(View.VISIBLE);
        }
    }

    public DragViewPager getPager() {
        // Built lazily; onChanged drops the pager, so the next call creates a new one.
        if (infoWindowPager == null) {
            infoWindowPager = createWebView();
        }
        return infoWindowPager;
    }

    public InfoWindowController(VisualizationController contoller) {
        super(contoller);
    }

    public void hideInfoWindow() {
        getPager().hideInfoWindow("DraggableInfoWindow::hideInfoWindow");
    }

    @Override
    public void onChanged() {
        // The old pager's state is cleared before the reference is dropped, so the next getPager
        // starts fresh.
        if (infoWindowPager != null) {
            infoWindowPager.clearState();
        }
        infoWindowPager = null;
        super.onChanged();
    }

    @Override
    public DragViewPager createWebView() {
        if (infoWindowPager == null) {
            Log.i(TAG, "mDraggableInfoWindowViewer was null");
            infoWindowPager = new DragViewPager(context);
        }
        return infoWindowPager;
    }

    @Override
    public void handleEvent(HashMap<String, Object> keys) {
        Log.d(TAG, "draggableInfoWindow handle event called");
        super.handleEvent(keys);
    }

    public void setPager(DragViewPager pager) {
        infoWindowPager = pager;
    }

    // Load info window at index - objIndex
    public void loadInfoWindow(int objIndex, String key, boolean isSwiped) {
        Log.i(TAG, "hOS : DragInfWnd: objIndex=" + objIndex + " isSwiped=" + isSwiped);
        currentIndex = objIndex;
        DocumentSettings document = getCommander().getDocumentController().getDocument();
        String sectionKeyAsInfoWindow = null;
        // Each info-window layout overwrites the key, so with several the last one wins; with none
        // the pager is hidden below.
        for (FormattedNode node : document.getDefinition().getLayouts()) {
            if (node.isInfoWindow()) {
                sectionKeyAsInfoWindow = node.getNodeKey();
            }
        }
        if (sectionKeyAsInfoWindow != null) {
            sectionObject = document.getData().findSection(sectionKeyAsInfoWindow);

            ItemList groupBys = sectionObject.getGroupBys();

            // Without a first group-by item no instance id can be built, so nothing is shown.
            if (groupBys == null || groupBys.getItem(0) == null) {
                Log.i(TAG, "groupbys are null");
                return;
            }

            // Instance id is the first group-by item key and the caller's key joined by a
            // separator character, e.g. item key G and key K1 give G, separator, K1.
            String instanceId = groupBys.getItem(0).getKey() + "\u001f" + key;

            HashMap<String, Object> flags = new HashMap<String, Object>();
            flags.put("DISABLE_INFO_WINDOW_POPING", Boolean.valueOf(true));

            // a swiped pager is already at this position
            if (!isSwiped) {
                // Uses infoWindowPager directly, so it must already exist, for example through
                // getPager or setPager.
                infoWindowPager.getPager().setCurrentItem(objIndex, true);
            }

            // Mark Infowindow to be visible
            final Runnable showInfoWindowTask = new Runnable() {
                public void run() {
                    showInfoWindow();
                }
            };

            // The show runnable is handed to the report task rather than run here.
            GoogleMapController.ReportInfoTask reportInfoTaks = new GoogleMapController.ReportInfoTask(groupBys, instanceId, this,
                    showInfoWindowTask);

            // First load renders the section as a popup and lets the callback post the report task
            // after capturing the headers; later loads reuse the captured headers and post the
            // task at once.
            if (!rendered) {
                renderCallback = new InfoWindowRenderCallback(objIndex, reportInfoTaks);
                InfoWindowViewerController.createPopupFor(sectionObject, getCommander(), renderCallback);
            } else {
                handler.post(reportInfoTaks);
            }
        } else {
            Log.i(TAG, "infowindow layout keys are null");
            getPager().setVisibility(View.GONE);
        }
    }

    /**
     * Listener for the popup renderer, bound to the pager position that was current when loading
     * started.
     */
    public class InfoWindowRenderCallback implements InfoWindowViewerController.ViewerAttachListener {
        int position;
        Runnable onRendered;

        public InfoWindowRenderCallback(int position, Runnable onRendread) {
            super();
            this.position = position;
            onRendered = onRendread;
        }

        @Override
        public void onViewerAttached(CacheManagedController caches, ContainerNode section) {
            Log.i("MapLayoutAsInfoWindowRenderCallback", "callback called pos=" + position);
            // Skips everything, including setting rendered and posting the task, when there is no
            // cache, no pager or no document view at its position.
            if (caches != null && infoWindowPager != null && infoWindowPager.getDocumentView(position) != null) {
                ViewGroup summaryHeaderContainer = (ViewGroup) infoWindowPager.getSummaryView(position);
                ViewGroup document = (ViewGroup) infoWindowPager.getDocumentView(position);

                List<ViewController> children = caches.getChildren();

                if (children == null) {
                    return;
                }
                Iterator<ViewController> iterator = children.iterator();
                while (iterator.hasNext()) {
                    // Every cached child is cast to ContainerController; only group-by sections
                    // are handled.
                    ContainerController xsubsection = (ContainerController) iterator.next();
                    SectionType type = xsubsection.getModel().getBounds().getSectionType();
                    if (type == SectionType.DssRWSectionGroupBySection) {
                        // The group-by section is taken out of the cache's children and detached,
                        // so only its header views are reused.
                        iterator.remove();
                        xsubsection.detachView();
                        List<ViewController> grancestors = xsubsection.getChildren();

                        // Get the rendered content of the group by header and body header
                        for (ViewController att : grancestors) {
                            Log.i(TAG, "" + att.getModel().getBounds().getSectionType());
                            ViewGroup headerView = (ViewGroup) att.getPrimaryView();
                            // Each header is pulled out of its rendered parent; only group-by and
                            // body headers are kept, and the others are just detached.
                            ViewGroup headerParent = ((ViewGroup) headerView.getParent());
                            headerParent.removeView(headerView);

                            if (att.getModel().getBounds().getSectionType() == SectionType.DssRWSectionGroupByHeader) {
                                groupByHeaderView = headerView;
                            } else if (att.getModel().getBounds().getSectionType() == SectionType.DssRWSectionBodyHeader) {
                                bodyHeaderView = headerView;
                            }
                        }

                        // Attach the groupby header to the summary view
                        if (groupByHeaderView != null) {
                            // After the removal above the parent is normally null; the check
                            // covers a header kept from an earlier render that this pass did not
                            // replace.
                            ViewGroup summaryHeaderParent = ((ViewGroup) groupByHeaderView.getParent());
                            if (summaryHeaderParent != null) {
                                summaryHeaderParent.removeView(groupByHeaderView);
                            }
                            summaryHeaderContainer.addView(groupByHeaderView);
                            // Kept invisible until showInfoWindow reveals it.
                            groupByHeaderView.setVisibility(View.INVISIBLE);
                        }
                        // Attach the body header to the document view
                        if (bodyHeaderView != null) {
                            ViewGroup bodyHeaderParent = ((ViewGroup) bodyHeaderView.getParent());
                            if (bodyHeaderParent != null) {
                                bodyHeaderParent.removeView(bodyHeaderView);
                            }
                            document.addView(bodyHeaderView);
                            bodyHeaderView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Set even when no group-by section was found, so later loads skip the popup.
                rendered = true;
                handler.post(onRendered);
            }
        }
    }
}
