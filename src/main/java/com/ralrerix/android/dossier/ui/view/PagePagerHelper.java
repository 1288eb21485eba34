/*
 * Connects a PagingScrollView to the document viewer of a DossierFragment that is held only
 * weakly. bind creates the pager once, attaches it to a container, sets the leader view at the
 * controller's current page and registers this object as the page listener. The pager then calls
 * back to ask which pages may be selected and to report settled pages. A settled page that differs
 * from the layout controller's current index is forwarded to the view factory as a chapter click.
 * preloadAdjacentPages fills the previous and next slots from the layout cache. bind must run
 * before preloadAdjacentPages, canSelectPage or clearPage, which use the bound controller and
 * pager.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.ui.adapter.ChapterListAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ControllerNode;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.view.PagingScrollView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.SectionViewer;

import java.lang.ref.WeakReference;
import java.util.List;
import com.ralrerix.android.resources.LayoutRes;

public class PagePagerHelper implements PagingScrollView.PageListener,PagingScrollView.ContentViewDelegate {

    /**
     * Static, so it applies to every helper. When false, onDelegateSwitchEnd and
     * preloadAdjacentPages return immediately.
     */
    public static boolean pagingEnabled = true;

    /**
     * Each accessor re-reads the reference and returns null or 0 once the fragment is gone.
     */
    private WeakReference<com.ralrerix.android.ui.fragment.DossierFragment> fragmentRef;

    /**
     * Set at the end of every bind, even when no leader view was given. getPageKey and
     * loadAdjacentPage dereference it without a check.
     */
    private DocumentViewerController currentController;


    private PagingScrollView pager;

    ChapterListAdapter.ChapterClickListener viewFactory;

    public PagePagerHelper(com.ralrerix.android.ui.fragment.DossierFragment fragment) {
        fragmentRef = new WeakReference<com.ralrerix.android.ui.fragment.DossierFragment>(fragment);
    }

    /**
     * Forwards a page change as a chapter click, using a throwaway TextView as the clicked view,
     * null as the second argument and the page index as the position. It does nothing without a
     * view factory.
     */
    private void notifyPageView(int position) {
        if (fragmentRef.get() == null) {
            return;
        }

        TextView view = new TextView(getActivity());
        if (viewFactory != null) {
            viewFactory.onChapterClick(view, null, position);
        }

    }

    private Activity getActivity() {
        if (fragmentRef.get() == null || fragmentRef.get().getController() == null) {
            return null;
        } else {
            return fragmentRef.get().getController().getActivity();
        }
    }

    private Commander getController() {
        if (fragmentRef.get() == null) {
            return null;
        }
        return fragmentRef.get().getController();
    }

    private DocumentSettings getDocumentModel() {
        if (fragmentRef.get() == null) {
            return null;
        }
        return fragmentRef.get().getDocument();
    }

    /**
     * Goes through the fragment's commander rather than the bound controller, and returns null if
     * either link is missing.
     */
    private LayoutController getCurrentPageController() {
        Commander commander = getController();
        if (commander == null) {
            return null;
        }
        DocumentViewerController documentViewerController = commander.getDocumentController();
        return documentViewerController != null ? documentViewerController.getMiniViewController() : null;
    }

    /**
     * Counts the pages for the fragment's current orientation, and gives 0 when the fragment is
     * gone or no page list exists.
     */
    private int getPageCount(){
        com.ralrerix.android.ui.fragment.DossierFragment fragment = fragmentRef.get();
        List<ContainerNode> pageList = fragment != null ? LayoutController.getPagesForOrientation(getDocumentModel(), fragment.getDocOrientation()) : null;
        return pageList != null ? pageList.size() : 0;
    }

    @Override
    public View getDelegateView() {
        if(currentController == null) {
            return null;
        }
        LayoutController controller = currentController.getMiniViewController();
        if (controller == null) {
            return null;
        } else {
            return controller.getOptionsView();
        }
    }

    /**
     * Removes a SectionViewer from the delegate only when it is the group's first child. Other
     * children are left in place.
     */
    @Override
    public void onDelegateSwitchEnd() {
        if (!pagingEnabled) {
            return;
        }
        View delegate = getDelegateView();
        if (delegate == null) {
            return;
        }
        if (delegate instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) delegate;
            if (group.getChildAt(0) instanceof SectionViewer) {
                group.removeView((SectionViewer) group.getChildAt(0));
            }
        }
    }

    @Override
    public boolean canSelectPage(int index) {
        String layoutKey = getPageKey(index);
        return RequestHelper.isLayoutCached(getDossierId(), layoutKey);

    }

    public void setCurrentPage(int currentPage){
        if(pager != null) {
            pager.setCurrentSelectedIndex(currentPage);
        }
    }

    public String getDossierId(){
        if (fragmentRef.get() == null) return null;
        return fragmentRef.get().getObjectId();
    }


    /**
     * Does nothing before bind has created the pager. Call it after the document or orientation
     * changes the page count.
     */
    public void updatePageCount() {
        if (pager != null) {
            pager.setPageCount(getPageCount());
        }
    }

    private String getPageKey(int index) {
        return currentController.getMiniViewController().getPageKey(index);
    }

    /**
     * A null container is replaced by a freshly inflated fragment_container with no parent. The
     * pager is built once with the page count at that time and reused on later binds. It is added
     * only while it has no parent, so a pager still attached elsewhere stays there.
     */
    public void bind(View container, View leaderView, DocumentViewerController controller) {
        if (fragmentRef.get() == null) {
            return;
        }

        if (leaderView != null) {

            if (container == null) {
                container = getActivity().getLayoutInflater().inflate(LayoutRes.fragment_container, null);
            }
            if (pager == null) {
                pager = new PagingScrollView(getActivity(), null, getPageCount(), true);
                pager.setHorizontalScrollBarEnabled(false);
                pager.setContentViewDelegate(this);
            }
            if (pager.getParent() == null) {
                ((ViewGroup) container).addView(pager);
            }
            // The starting index comes from the bound controller's mini view controller.
            int currentIndex = getInitialPage(controller);
            if (pager != null) {
                pager.setContentPage(leaderView, currentIndex);
                pager.setPageListener(this);
            }
        }
        currentController = controller;
    }

    public void preloadAdjacentPages() {
        if (!pagingEnabled) {
            return;
        }
        // With fewer than two pages nothing is preloaded. Example: current index 3 loads key 2
        // into the previous slot and key 4 into the next.
        if(getPageCount() < 2) {
            return;
        }
        int current = pager.getCurrentSelectedIndex();

        loadAdjacentPage(0, current - 1);

        loadAdjacentPage(1, current + 1);
    }

    @Override
    public void onPageScrolling() {

    }

    /**
     * Example: the layout controller is on index 2. Settling on 3 notifies the view factory with
     * 3, while settling back on 2 sends nothing.
     */
    @Override
    public void onPageSettled(int current) {
        LayoutController postController = getCurrentPageController();
        if (postController == null) {
            return;
        }
        if (current != postController.getCurrentOrientationIndex()) {
            notifyPageView(current);
        }

    }

    @Override
    public void onPageChanged(int direction) {

    }

    /**
     * Destroys the root viewer controller of the pager's current item only when the container has
     * children, then removes every child, the pager included. The pager field is kept, and having
     * no parent it is re-added by the next bind.
     */
    public void clearPage(View container) {
        ViewGroup group = (ViewGroup) container;
        if (group.getChildCount() > 0) {
            View child = pager.getCurrentItem();
            if (child instanceof RootViewerContainer) {
                RootViewerContainer rootContainer = (RootViewerContainer) child;
                if(rootContainer != null) {
                    rootContainer.getRootViewerController().destroy();
                }

            }
        }
        group.removeAllViews();
    }

    @Override
    public boolean isDelegateEnabled() {
        return true;
    }

    private int getInitialPage(DocumentViewerController controller) {
        LayoutController layoutController = controller.getMiniViewController();
        return layoutController.findCurrentPageIndex();
    }

    public interface PageListener {
        void onPageSelected(int position);
    }

    /** The chapter list of the open document: its chapter and page clicks go to the view factory. */
    public void setAdapter(ChapterListAdapter adapter) {
        if (adapter != null && viewFactory != null) {
            adapter.setClickListener(viewFactory);
        }
    }

    public void setViewFactory(ChapterListAdapter.ChapterClickListener viewFactory) {
        this.viewFactory = viewFactory;
    }

    // direction 0 fills the previous page, 1 the next page
    private void loadAdjacentPage(int direction, int index) {
        LayoutController controller = currentController.getMiniViewController();
        String key = getPageKey(index);
        LayoutController.LayoutCacheEntry entry = controller.getCachedEntry(key);
        boolean success = false;
        if (entry != null) {
            ControllerNode leaderController = entry.controller;
            if (leaderController != null) {
                if (leaderController.getModel().getKey().equals(key)) {
                    View node = (View) leaderController.getPrimaryView();
                    success = true;
                    if (direction == 0) {
                        pager.setPreviousPage(node);
                    } else if (direction == 1) {
                        pager.setNextPage(node);
                    }

                }
            }
        }
        if (!success) {
            if (direction == 0) {
                pager.removePreviousPage();
            } else if (direction == 1) {
                pager.removeNextPage();
            }
        }
    }

}
