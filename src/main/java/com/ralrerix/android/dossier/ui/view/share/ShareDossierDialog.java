/*
 * Shows a dialog that lets the user share a dossier, built around a ShareView that gets two lists
 * parsed from a JSON array: every visible dossier, plus those whose id matches the recommended
 * term. newInstance stores the dossier and the array; onCreateView parses them, builds the
 * ShareView, wires its close and tooltip buttons, and registers for network and collaboration
 * events, which onDestroyView removes again. updateDossiers re-parses a new array into the
 * existing view. The window is sized in onStart and again on each configuration change: full
 * screen on handsets, a centered box on tablets.
 */
package com.ralrerix.android.dossier.ui.view.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.cache.DossierViewModel;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog window used to display share dossier view on both tablets and handsets
 *
 */
@MSTRLogInclude(tag = MSTRLogFeature.ShareDossier)
public class ShareDossierDialog extends DialogFragment implements NetworkChangeReceiver.NetworkConnectivityListener{
    /**
     * Set only by newInstance and may be null; the open and close log lines then print an empty
     * name.
     */
    private DossierDisplayInfo dossier;
    /**
     * Raw dossier array; when null, both parsed lists come out empty.
     */
    private JSONArray dossierList;
    private IconFontTextView closeButton;
    private IconFontTextView tooltipButton;
    private Button okButton;
    /**
     * Stays null until onCreateView builds it, and also when sharing is unavailable, which is why
     * the network callback and updateDossiers test it.
     */
    public ShareView shareView;
    /**
     * When non-empty it replaces defaultSearchTerm as the id to recommend, so it must be set
     * before onCreateView or updateDossiers runs to take effect.
     */
    private String searchTerm;
    /**
     * Reassigned on every onCreateView and then reused by updateDossiers for later refreshes.
     */
    private String defaultSearchTerm = "";

    private void dismissDialog()
    {
        dismiss();
    }

    /** A sent invitation closes the dialog. */
    public void onInviteSent() {
        dismissDialog();
    }

    private boolean isShareEnabled() {
        return MstrApplication.isSharingAvailable();
    }

    /**
     * Called from onStart and onConfigurationChanged, so the size is recomputed after rotation.
     */
    private void updateWindowLayout() {
        // handsets: cover the parent window.
        // tablets: center the dialog.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (!isTablet) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            // use 480 dip as width, 360 dip as minimal and 640 dip as maximal height.
            int minWidth = StyleUtils.roundDpToPx(480f, getActivity());
            int minHeight = StyleUtils.roundDpToPx(360f, getActivity());
            int maxHeight = StyleUtils.roundDpToPx(640f, getActivity());
            // The preferred height is 80% of the display height, clamped into [minHeight,
            // maxHeight]; if the bounds convert to 720 and 1280 px, a 1200 px display gives 960,
            // while a 2000 px display gives 1600, which is cut to 1280.
            int prefHeight = (int) (getDisplayMetrics().heightPixels * 0.8);
            // The width is always the fixed 480 dip value; only the height adapts to the display.
            int width = minWidth;
            int height = prefHeight < minHeight ? minHeight : (prefHeight > maxHeight ? maxHeight
                : prefHeight);
            window.setLayout(width, height);

            window.setGravity(Gravity.CENTER);
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        // Needs an attached activity; the metrics come from its default display.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * Set the term used to select the recommended dossier.
     * @param term the dossier id to recommend
     */
    public void setSearchTerm(String term) {
        searchTerm = term;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the two listeners added in onCreateView so callbacks stop reaching the destroyed
        // view.
        MstrApplication.getInstance().removeNetworkListener(this);
        CollaborationManager.getInstance().removeListener(shareView);
        MstrLog.info(MSTRLogFeature.ShareDossier.getName() + " is closed for : " + (dossier == null? "": dossier.getName()));
    }


    @Override
    public void onStart() {
        super.onStart();
        // With no dialog there is no window to size, so layout is skipped.
        if (getDialog() == null)
            return;
        updateWindowLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWindowLayout();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isConnected) {
        // The offline bar is toggled only on handsets, and only when the share view contains it.
        boolean isTablet = MstrApplication.getInstance().isTablet();
        View oflBar = shareView == null ? null
                : shareView.findViewById(ViewIds.dossier_offline_indicator);
        if (!isTablet && oflBar != null) {
            oflBar.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }

        if (shareView != null) {
            // Going online notifies the ShareView; going offline disables Send here, and this
            // method never re-enables it.
            if (isConnected) {
                shareView.onOnlineChanged(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * Generate and build a new instance of the dialog.
     *
     * @param dossier
     *            The dossier to share.
     * @param dossierList
     *            The dossiers to list.
     * @return A new instance of ShareDossierDialog.
     */
    public static ShareDossierDialog newInstance(DossierDisplayInfo dossier, JSONArray dossierList) {
        // Fields are assigned directly on the new instance rather than through fragment arguments.
        ShareDossierDialog dialog = new ShareDossierDialog();
        dialog.dossier = dossier;
        dialog.dossierList = dossierList;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without sharing no view is created and no listeners are registered.
        if(!isShareEnabled()) {

            return null;
        }

        // Keeps a stray tap outside the dialog from discarding the user's selections.
        getDialog().setCanceledOnTouchOutside(false);

        // set up initial values for the dossier lists
        List<EmbeddedBookmark> allDossiers = new ArrayList<EmbeddedBookmark>();
        List<EmbeddedBookmark> recommendedDossiers = new ArrayList<EmbeddedBookmark>();

        // The default recommendation is the current bookmark of the open dossier, or "" when none is open.
        DossierViewModel dossierController = DossierWebFragment.currentDossierController;
        if (dossierController != null && dossierController.getPageState() != null) {
            defaultSearchTerm = DossierWebFragment.currentDossierController.getPageState().getCurrentBookmark();
        } else {
            defaultSearchTerm = "";
        }
        // The default term must be set before parsing, because populateDossierLists reads it to
        // pick the recommended entries.
        populateDossierLists(allDossiers, recommendedDossiers);

        // set up the share view
        shareView = new ShareView(getActivity(), dossier, allDossiers, recommendedDossiers,
            defaultSearchTerm, this);

        okButton = (Button)shareView.findViewById(ViewIds.okButton);
        okButton.setText(getResources().getString(StringResourceIds.SEND_CAPITAL));
        // Send starts disabled regardless of connectivity.
        okButton.setEnabled(false);
        closeButton = (IconFontTextView)shareView.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissDialog();
            }
        });

        tooltipButton = (IconFontTextView)shareView.findViewById(ViewIds.tooltip);
        tooltipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareView.showTooltip();
            }
        });

        // register to receive network connectivity change notifications
        MstrApplication.getInstance().addNetworkListener(ShareDossierDialog.this);
        CollaborationManager.getInstance().addListener(shareView);

        // Applies the current connectivity at once, after okButton is assigned, so the offline bar
        // is right before any change event arrives.
        onNetworkConnectivityChanged(MstrApplication.getInstance().isNetworkReachable());

        MstrLog.info(MSTRLogFeature.ShareDossier.getName() + " is opened for : " + (dossier == null? "": dossier.getName()));
        return shareView;
    }

    private void populateDossierLists(List<EmbeddedBookmark> allDossiers,
                                      List<EmbeddedBookmark> recommendedDossiers) {
        // A non-empty explicit search term wins; otherwise the open dossier's current bookmark is
        // used.
        String selectedDossierId = TextUtils.isEmpty(searchTerm)? defaultSearchTerm: searchTerm;

        if (dossierList != null) {
            for (int i = 0; i < dossierList.length(); i++) {
                JSONObject dossierObj = dossierList.optJSONObject(i);
                // optBoolean returns a primitive false for a missing key, so isHidden is never
                // null and an entry without "hidden" is listed.
                Boolean isHidden = dossierObj.optBoolean("hidden");
                if (isHidden == null || !isHidden) {
                    String dossierId = dossierObj.optString("id");
                    String name = dossierObj.optString("name");
                    String updatedTime = dossierObj.optString("lastUpdateTime");
                    Boolean shared = dossierObj.optBoolean("shared");
                    // optBoolean also yields false for a missing "shared", so the null branch here
                    // is never taken.
                    shared = shared == null ? false : shared;
                    JSONObject owner = dossierObj.optJSONObject("owner");
                    EmbeddedBookmark dossier;
                    // Entries without an owner object get an empty owner name.
                    if (owner != null) {
                        String ownerName = owner.optString("name");
                        dossier = new EmbeddedBookmark(dossierId, name, ownerName, updatedTime, shared);
                    } else {
                        dossier = new EmbeddedBookmark(dossierId, name, "", updatedTime, shared);
                    }

                    allDossiers.add(dossier);

                    // Every visible entry goes into allDossiers; only those whose id equals the
                    // selected id also go into the recommended list, so duplicate ids give several
                    // recommendations.
                    if (StringUtils.equalsNullSafe(selectedDossierId, dossierId)) {
                        recommendedDossiers.add(dossier);
                    }
                }
            }
        }
    }

    /**
     * Replaces the stored array and rebuilds both lists with the current terms; if the view is not
     * built yet, the new array is used when onCreateView runs.
     */
    public void updateDossiers(JSONArray dossierList) {
        this.dossierList = dossierList;
        // set up initial values for the dossier lists
        List<EmbeddedBookmark> allDossiers = new ArrayList<EmbeddedBookmark>();
        List<EmbeddedBookmark> recommendedDossiers = new ArrayList<EmbeddedBookmark>();
        populateDossierLists(allDossiers, recommendedDossiers);
        if (shareView != null) {
            shareView.updateShareData(allDossiers, recommendedDossiers, defaultSearchTerm);
        }
    }
}
