/*
 * Paging scroll view that shows one dossier page at a time by hosting that page's fragment in a
 * single FrameLayout, which it places at the requested page index. It listens to its own paging
 * events: scrolling hides the activity's overlay, settling on a new index makes the controller
 * select that page, and settling on the current page shows the overlay again. All fragment work
 * goes through the controller's activity. A controller must therefore be set, by constructor or by
 * setDossierController, before pages are shown or scrolled.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.cache.DossierController;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.PagingScrollView;

public class DossierPageContainer extends PagingScrollView implements PagingScrollView.PageListener {

    DossierController dossierController;
    FrameLayout pageContainerView;
    DossierFragment currentFragment;

    /**
     * Instances inflated from layout start with no controller and rely on setDossierController.
     */
    public DossierPageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 1, null);
    }

    public void showFragment(DossierFragment fragment, int page) {
        // Nothing happens for a null fragment, or when both the fragment and the page are
        // unchanged. The same fragment at a new page only moves the container.
        if (fragment != null && (currentFragment != fragment || getCurrentSelectedIndex() != page)) {
            if (currentFragment != fragment) {
                // The old fragment is removed before currentFragment is overwritten, because
                // removeCurrentFragment acts on the current one.
                removeCurrentFragment();
                currentFragment = fragment;
                // One container is created lazily and reused for every fragment, so its id stays
                // the replace target.
                if (pageContainerView == null){
                    pageContainerView = new FrameLayout(getContext());
                    pageContainerView.setId(ViewIds.dossier_page_fragment_container);
                }
                FragmentTransaction fragmentTransaction = dossierController.getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(ViewIds.dossier_page_fragment_container, currentFragment);
                // commit schedules the transaction instead of running it at once, so
                // setContentPage below places the container before the transaction executes.
                fragmentTransaction.commit();
            }

            setContentPage(pageContainerView, page);
        }
    }

    @Override
    public void onPageChanged(int toIndex) {

    }

    @Override
    public void onPageSettled(int index) {
        AppCompatActivity appCompatActivity = dossierController.getActivity();
        // Comparing with the controller's current page tells a real page change apart from
        // settling on the page already selected.
        if (index != dossierController.getCurrentPage()) {
            if (appCompatActivity != null && appCompatActivity instanceof Commander.OverlayHost) {
                ((Commander.OverlayHost) appCompatActivity).hideOverlay();
            }
            dossierController.selectPage(index);
        } else {
            if (appCompatActivity != null && appCompatActivity instanceof Commander.OverlayHost) {
                ((Commander.OverlayHost) appCompatActivity).showOverlay();
            }
        }
    }

    @Override
    public void onPageScrolling() {

        AppCompatActivity appCompatActivity = dossierController.getActivity();
        if (appCompatActivity != null && appCompatActivity instanceof Commander.OverlayHost) {
            ((Commander.OverlayHost) appCompatActivity).hideOverlay();
        }
    }

    /** Removes the currently shown page fragment, if any. */
    public void removeCurrentFragment() {
        // A controller is also required because the fragment manager comes from its activity.
        // Views left in the container are cleared and currentFragment is reset, so the next
        // showFragment starts empty.
        if (currentFragment != null && dossierController != null) {
            FragmentTransaction fragmentTransaction = dossierController.getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(currentFragment);
            fragmentTransaction.commit();
            if (pageContainerView != null) {
                pageContainerView.removeAllViews();
            }
            currentFragment = null;
        }
    }

    public void setDossierController(DossierController dossierController) {
        this.dossierController = dossierController;
    }

    public DossierPageContainer(Context context, int orientation, DossierController controller) {
        this(context, null, orientation, controller);

    }

    public DossierPageContainer(Context context, AttributeSet attrs, int orientation, DossierController controller) {
        super(context, attrs, orientation);
        dossierController = controller;
        setPageListener(this);
    }
}
