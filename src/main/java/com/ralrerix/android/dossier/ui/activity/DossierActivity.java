/*
 * Shows a dossier on a screen fixed to landscape. onCreate reads the document and project ids from
 * the intent and builds a DossierController that fills the page container. It then keeps the
 * action-bar buttons disabled under an overlay until the controller calls onPageChanged. Buttons
 * in a custom title view route through onClick to the library, the chapter popup, the filter of
 * the current page and sharing, and the popup and its list are built on first use and reused
 * after. Back first closes an open filter; otherwise it leaves the screen, reports the current
 * view and clears the fragment stack.
 */
package com.ralrerix.android.dossier.ui.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.DossierController;
import com.ralrerix.android.cache.FilterPageController;
import com.ralrerix.android.cache.PageDataController;
import com.ralrerix.android.adapters.ChapterListAdapter;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.dossier.ui.view.DossierPageContainer;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.Collections;

/**
 * Dossier activity UI.
 */
public class DossierActivity extends MstrActivity implements DossierController.PageChangeListener, View.OnClickListener, Commander.OverlayHost {

    /**
     * Set from the intent's project id, or from the client settings when no project is found. If
     * both are missing, onCreate finishes the activity.
     */
    private Project project;
    /**
     * Stays null when onCreate returned before creating it, which is why onDestroy checks it.
     */
    private DossierController presenter;
    private String documentId;
    /**
     * Null until the first showChapterPopup and reused after that. chapterAdapter is likewise null
     * until the first popup.
     */
    private PopupWindow chapterPopup = null;
    private TextView titleView;
    private TextView nameView;
    /**
     * Popup content inflated once in onCreate. It holds nameView and the chapter list.
     */
    private View popupView;
    private RecyclerView chapterList;
    private ChapterListAdapter chapterAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Popup offsets in pixels, computed only when the popup is first built.
     */
    private int popupOffsetX;
    private int popupOffsetY;

    /**
     * Replaces the action bar's title with a custom view that holds the title text and the action
     * buttons, and makes this activity the click listener of each button.
     */
    @SuppressLint("NewApi")
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // inflate our custom title view
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent. The layout params passed to setCustomView make it fill the
        // bar.
        View titleView = inflater.inflate(R.layout.dossier_page_ab_custom_view, null);
        this.titleView = (TextView) titleView.findViewById(R.id.dossier_title);
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // The casts assume the custom view's direct parent is a Toolbar. Zeroing its insets and
        // padding lets the custom view reach the bar's edges.
        if (ScreenUtils.shouldResetToolbarInsets()) {
            ((Toolbar) titleView.getParent()).setContentInsetsAbsolute(0, 0);
            ((Toolbar) titleView.getParent())
                    .setPadding(0, 0, 0, 0);
        }

        final int ids[] = {
                R.id.libraries,
                R.id.chapters,
                R.id.search,
                R.id.filter,
                R.id.sort,
                R.id.share,
        };
        // Each id must exist in the custom view, because a null from findViewById would throw
        // here.
        for (int id : ids) {
            titleView.findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Fills the popup's name from the model and binds the chapter list. It needs presenter and
     * popupView from onCreate, and the adapter reports picked pages back to this activity.
     */
    private void setupChapterList() {
        nameView.setText(presenter.getModel().getName());
        chapterList = (RecyclerView) popupView.findViewById(R.id.chapter_list);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        chapterList.setLayoutManager(layoutManager);
        chapterAdapter = new ChapterListAdapter(this, presenter);
        chapterAdapter.setPageSelectionListener(this);
        chapterList.setAdapter(chapterAdapter);
    }

    /**
     * Brings the chapter list in line with the presenter before showing it. The first call builds
     * the list; later calls move the adapter's current page if it drifted, then rebind all rows.
     */
    private void showChapterPopup(View anchor) {
        if (null == chapterAdapter) {
            setupChapterList();
        } else {
            if (presenter.getCurrentPage() != chapterAdapter.getCurrentPage()) {
                chapterAdapter.setCurrentPage(presenter.getCurrentPage());
            }
            chapterAdapter.notifyDataSetChanged();

        }

        // The popup and its offsets are set up only once; later calls just show it again.
        if (chapterPopup == null) {

            chapterPopup = new PopupWindow();
            chapterPopup.setContentView(popupView);
            chapterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            chapterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            chapterPopup.setFocusable(true);
            chapterPopup.setAnimationStyle(R.style.AnimationPreview);
            //transparent background drawable
            chapterPopup.setBackgroundDrawable(new ColorDrawable());
            //elevation is available on android 5.0 and above only
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                chapterPopup.setElevation(10);
            }
            //get popup window X/Y offsets
            popupOffsetX = StyleUtils.roundDpToPx(24, this);
            // A negative Y offset pulls the popup up, so it overlaps the bottom edge of the
            // anchor.
            popupOffsetY = StyleUtils.roundDpToPx(-10, this);
        }
        chapterPopup.showAsDropDown(anchor, popupOffsetX, popupOffsetY);

        //Scroll to the opened page
        android.os.Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            //delays the scroll until the list is refreshed
            @Override
            public void run() {
                layoutManager.smoothScrollToPosition(chapterList, null, chapterAdapter.getSelectedIndex());
            }
        };
        handler.postDelayed(runnable, 100);
    }

    /**
     * Set dossier page (chapter/ page) title on the action bar
     *
     * @param name new name to set
     */
    private void setDossierTitle(String name) {
        titleView.setText(name);
    }

    /**
     * Dismiss chapter popup if it is open.
     */
    public void dismissChapterPopup() {
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
    }

    /**
     * True only when the current page has a layout controller whose filter is visible. Any missing
     * link returns false.
     */
    private boolean isNavigationReady() {
        PageDataController pageDataController = presenter.getCurrentPageView();
        if (null == pageDataController) {
            return false;
        }
        FilterPageController filterPageController = pageDataController.getLayoutController();
        if (filterPageController == null) {
            return false;
        }

        return filterPageController.isFilterVisible();
    }

    @Override
    public void onBackPressed() {
        boolean isNavigationReady = isNavigationReady();
        // With a filter open, back only closes it through onChaptersClicked, and the activity
        // stays.
        if (isNavigationReady) {
            onChaptersClicked(null);
        } else {
            super.onBackPressed();
            com.ralrerix.android.ui.controller.Commander.hideOverlayInternal(this, true, false, false);

            try {
                // The page ids are read from FragmentStack here, so this call must come before
                // clearFragments below. A failed request is passed to MstrLog, and leaving still
                // goes ahead.
                RequestHelper.setCurrentView(MstrApplication.getInstance(), FragmentStack.getAllPageIds(), "0", "", project, true, null);
            } catch (InfrastructureException e) {
                MstrLog.ignoreThrowable(e);
            }
            FragmentStack.clearFragments();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.libraries) {
            onLibraryClicked(v);
        } else if (id == R.id.chapters) {
            // Hides the current page's filter before the chapter popup opens.
            onChaptersClicked(v);
            showChapterPopup(v);
        } else if (id == R.id.filter) {
            onFilterClicked(v);
        } else if (id == R.id.share) {
            onShareClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class is not initialized, the activity stops here with presenter still
        // null.
        if (!isInitialized()) {
            return;
        }

        setContentView(R.layout.activity_dossier);
        setupActionBar();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //inflate chapter/page popup layout
        popupView = View.inflate(this, R.layout.chapter_popup_window, null);
        nameView = (TextView) popupView.findViewById(R.id.dossier_name);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        if (extras != null) {
            documentId = extras.getString("documentID");
            String projectId = extras.getString("projectID");
            project = myApp.getAppConfig().findObjectInServer(MstrApplication.getInstance().getServerInfo(), projectId);
        }
        // A missing or unknown project id falls back to the client settings. A found project
        // becomes the app's current server and project.
        if (project == null) {
            project = myApp.getClientSettings();
        } else {
            myApp.setServerAndProject(myApp.getServerInfo(), project);
        }

        // Without a document id there is nothing to load, so the user is told and the activity
        // closes.
        if (documentId == null || project == null) {
            SafeToast.makeText(this, "dossier info incomplete", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        presenter = new DossierController(this, project, documentId);
        DossierPageContainer container = (DossierPageContainer) findViewById(R.id.dossier_content);
        presenter.setPageContainer(container);
        presenter.setPageChangeListener(this);

        // -1 means no target page. Any index of 0 or more, for example 3, is set as pending before
        // submitModel runs.
        int newPageIndex = -1;
        if (extras != null) {
            newPageIndex = extras.getInt("fromLibraySearchToPageIndex", -1);
        }
        if (newPageIndex > -1) {
            presenter.setPendingPage(newPageIndex);
        }

        presenter.submitModel();

        // The buttons stay disabled and the overlay blocks manipulation until onPageChanged
        // enables them.
        disableActions();

        Commander.showOverlay(this, Commander.DisableType.EnumDisableTypeExecuteManipulation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.close();
        }
    }

    private void onLibraryClicked(View v) {
        this.finish();
    }

    /**
     * Shows or hides the filter of the page on screen. Nothing happens before a page view exists.
     */
    private void onFilterClicked(View v) {

        PageDataController pageDataController = presenter.getCurrentPageView();
        if (pageDataController == null) {
            return;
        }

        pageDataController.getLayoutController().toggleFilter();
    }

    /** Shares the dossier's link through the share sheet, as the library shares one of its items. */
    private void onShareClicked() {
        // The dossier id fills both the object id and the target id of the one item shared.
        DossierItem dossier = new DossierItem();
        dossier.setName(presenter.getModel().getName());
        dossier.setProjectID(project.getProjectId());
        dossier.setObjectID(presenter.getModel().getDossierId());
        dossier.setTargetID(presenter.getModel().getDossierId());
        ShareHelper.shareDossiers(MstrApplication.getInstance().getServerInfo(), this, Collections.singletonList(dossier));
    }

    @Override
    public void onPageChanged(Page page, int pageIndex) {
        if (page != null) {
            setDossierTitle(page.getPageName());
        }
        // Any page change, including one picked from the popup, closes the popup and re-enables
        // the actions. The filter acts on the page the presenter shows, so a page picked from the
        // popup leaves it off until the presenter has switched to that page and calls again.
        dismissChapterPopup();
        // enableActions turns the filter button on too, so the next line must follow it to apply
        // its own rule.
        enableActions();
        findViewById(R.id.filter).setEnabled(pageIndex == presenter.getCurrentPage());
        // Clearing the flag means showOverlay will not restore an overlay that hideOverlay took
        // down before this page change.
        overlayHidden = false;

    }

    public void onPageValidityChanged(boolean isValidPage) {

    }

    /**
     * The libraries button is left out, so leaving the dossier stays possible while the others are
     * off. Ids not found in the view tree are skipped.
     */
    public void disableActions() {
        int[] ids = {
                R.id.chapters,
                R.id.search,
                R.id.filter,
                R.id.sort,
                R.id.share,
        };

        for (int id : ids) {
            View child = findViewById(id);
            if (child != null) {
                child.setEnabled(false);
            }

        }
    }

    private void onChaptersClicked(View v) {
        PageDataController pageDataController = presenter.getCurrentPageView();
        if (pageDataController == null) {
            return;
        }

        pageDataController.getLayoutController().hideFilter();
    }

    /**
     * Reverses disableActions for the same five buttons, leaving the libraries button untouched.
     */
    public void enableActions() {

        int[] ids = {
                R.id.chapters,
                R.id.search,
                R.id.filter,
                R.id.sort,
                R.id.share,
        };

        for (int id : ids) {
            View child = findViewById(id);
            if (child != null) {
                child.setEnabled(true);
            }

        }
    }

    /**
     * Always reports not busy.
     */
    public boolean isBusy() {
        return false;
    }

    // Commander.OverlayHost: while an overlay shows, the action bar buttons are disabled.
    private boolean overlayLocked;

    @Override
    public void setInteractive(boolean interactive) {
        // The lock is recorded before the buttons are switched, so isOverlayLocked already answers
        // with the new state.
        overlayLocked = !interactive;
        if (interactive) {
            enableActions();
        } else {
            disableActions();
        }
    }

    @Override
    public void onOverlayShown() {}

    @Override
    public void onOverlayHidden() {}

    @Override
    public boolean isOverlayLocked() {
        return overlayLocked;
    }

    // Set when hideOverlay takes down an overlay that showed, so showOverlay gives back only that one.
    private boolean overlayHidden;

    @Override
    public void showOverlay() {
        if (overlayHidden) {
            overlayHidden = false;
            // The restored overlay uses DisableType None, not the manipulation-blocking type that
            // onCreate shows. Example: hideOverlay while an overlay shows sets the flag, the next
            // showOverlay shows one and clears the flag, and a second showOverlay does nothing.
            Commander.showOverlay(this, Commander.DisableType.EnumDisableTypeNone);
        }
    }

    @Override
    public void hideOverlay() {
        // Checked before hiding, because afterwards the overlay would no longer be showing. The
        // hide call runs either way.
        if (Commander.isOverlayShowing(this)) {
            overlayHidden = true;
        }
        Commander.hideOverlay(this);
    }
}
