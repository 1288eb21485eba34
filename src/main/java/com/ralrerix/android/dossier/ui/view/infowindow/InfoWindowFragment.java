/*
 * Shows a dossier's details (image, name, description, certification, owner, update time, comment
 * count and related items) in a dialog or as a plain view, and lets the user rename, favorite,
 * share, reset or delete it. A caller first calls an initialize overload, which fixes the model,
 * display mode and host activity. onCreateView then builds an InfoWindowView, and bindViews looks
 * up its children, wires listeners for the display mode and fills them from the model. The editing
 * flag, showingRelated and pendingAction are shared state read by most handlers. Taps first end an
 * active rename, button states depend on the visible panel, and an open operation menu is reopened
 * after rotation. Renaming runs through RenameTask and the library's rename callback, and deletion
 * runs through LibraryFragment.
 */
package com.ralrerix.android.dossier.ui.view.infowindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.cache.CollaborationCounter;
import com.ralrerix.android.cache.GroupManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.JsonArrayRequest;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.adapters.DossierRecommendationsAdapter;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.search.model.SearchModel;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.LibraryFragment;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.share.ShareDossierDialog;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.dialog.TextDialogFragment;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.ui.view.NoScrollTextView;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.MstrLog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoWindowFragment extends DialogFragment implements DossierRecommendationsAdapter.OnDossierClickListener {

    /**
     * Wraps either a DossierItem or a SearchModel, with the other left null. Most readers use it
     * without a null check, so it must be set through initialize before the view is built.
     */
    DossierDisplayInfo dossierModel;
    private RecyclerView relatedRecyclerList;
    private InfoWindowView infoWindowView;
    private InfoWindowFragment.RefreshListener refreshListener;
    /**
     * Host activity, set by initialize; onCreateView falls back to getActivity when it is still
     * null. Whether it is a DossierLibraryActivity or a DocumentViewerActivity selects library- or
     * viewer-specific behavior in several methods.
     */
    FragmentActivity activity;
    /**
     * Selects what bindViews wires up. 3 leaves the window non-interactive; 1, 2 and 4 enable
     * every action; 5 enables only share and image taps. updateButtonStates also treats 5 as
     * bookmark mode, and updateMentionsCount skips it.
     */
    private int displayMode;

    private LoaderImageView dossierImage;
    private NoScrollTextView nameText;
    private TextView descriptionText;
    private TextView showMoreText;
    private TextView shareButton;
    private TextView editButton;

    private ProgressBar editProgress;
    TextView favoriteButton;
    private TextView resetButton;
    private TextView trashButton;
    private TextView updatedText;
    private View updateTimeLayout;
    private RecyclerView relatedRecycler;
    private LinearLayout relatedItemsFragment;
    private RelativeLayout recommendationFragment;
    private LinearLayout shadowLayout;
    private RelativeLayout outerLayout;
    private LinearLayout descriptionLayout;
    private IconFontTextView rsdIcon;
    private LinearLayout rsdLayout;
    private TextView rsdText;
    private DossierRecommendationsAdapter relatedAdapter;
    private TextView seeAllView;
    private TextView titleView;
    private IconFontTextView backButton;
    private FrameLayout imageFrame;

    private IconFontTextView privilegeLock;
    private View privilegeMask;
    private LinearLayout offlineIndicator;

    private ImageView dossierNoImage;
    private ImageView rsdNoImage;
    private View commentsSection;
    private TextView mentionsText;

    private LinearLayout certifiedLayout;
    private TextView certifiedByText;
    private View rootView;
    private ScrollView infoScrollView;
    private LinearLayout allRecommendedLayout;

    private ShareDossierDialog shareDialog;

    /**
     * True while the description shows all its lines; a layout pass that collapses it to two lines
     * sets it back to false.
     */
    boolean descriptionExpanded = false;
    /**
     * True between enableEditing and endEditing. Tap and back handlers check it, so the first tap
     * during a rename only cancels the rename.
     */
    private boolean editing = false;
    /**
     * False only in display mode 3; while false, updateButtonStates hides reset, trash, edit,
     * share and favorite.
     */
    private boolean infoEnabled = true;

    private View userInfoLayout;
    private TextView userText;
    private DeleteListener deleteListener;
    EditListener editListener;
    private LinearLayout renameResponseLayout;
    private LinearLayout renameFailureBanner;

    /**
     * When useCachedChapters is true, updateMentionsCount counts these chapters instead of the
     * dossier's own.
     */
    private Chapter[] chapters = null;
    private boolean useCachedChapters = false;

    /**
     * True while the full related-items list replaces the info panel. bindViews passes it to
     * switchPanel, so a rebuilt view reopens the same panel.
     */
    private boolean showingRelated;
    /**
     * Action whose popup menu is open: 4 for the reset menu, 1 for the delete menu, -1 when none
     * is open. onConfigurationChanged uses it to reopen the menu on the new view.
     */
    private int pendingAction = -1;
    private PopupMenu popupMenu;
    /**
     * Taken from a DossierLibraryActivity host in initialize and null otherwise. When it is null
     * the trash button gets no listener and no library refresh or redraw happens.
     */
    LibraryFragment libraryFragment;

    /**
     * Timer values in milliseconds: timers tick every 1000, rename failure messages stay 3000, and
     * the success check mark stays 2000 before the edit icon returns.
     */
    private final static Long tickInterval = 1000L;
    private final static Long displayDuration = 3 * tickInterval;
    private final static Long doneDelay = 2 * tickInterval;
    /**
     * Static, so every instance shares it; getUpdatedTimeText overwrites it with the last
     * modification date it parsed.
     */
    private static Date lastUpdated = new Date();

    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Called when the user confirms deletion and again with the result. Returning true from
     * onDeleteResult means the listener handled the result, so this window neither closes nor
     * shows the error dialog.
     */
    public interface DeleteListener {
        void onDeleteStart();

        boolean onDeleteResult(boolean success);
    }

    /**
     * Told when a rename starts and how it ended. The name passed is the new one on success and
     * the model's unchanged name on failure; onEditStart is called from RenameTask's background
     * thread.
     */
    public interface EditListener {
        void onEditStart();

        void onEditResult(boolean success, DossierItem item, String name);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * For a search result: the display info holds the SearchModel and a null DossierItem. Rename
     * and the comment count are then skipped, and reset opens the dossier through a link instead.
     */
    public void initialize(InfoWindowFragment.RefreshListener listener, AppCompatActivity activity, int displayMode, SearchModel model) {
        initialize(listener, activity, displayMode, new DossierDisplayInfo(null, model));
    }

    public void initialize(InfoWindowFragment.RefreshListener listener, AppCompatActivity activity, int displayMode, DossierItem item) {
        initialize(listener, activity, displayMode, new DossierDisplayInfo(item, null));
    }

    /**
     * Stores the state that bindViews reads, so it must run before the view is created. In a
     * DossierLibraryActivity it also captures the library fragment used for delete, favorite and
     * refresh.
     */
    private void initialize(InfoWindowFragment.RefreshListener listener, AppCompatActivity activity, int displayMode, DossierDisplayInfo model) {
        this.refreshListener = listener;
        this.activity = activity;
        this.displayMode = displayMode;
        this.dossierModel = model;
        if (activity instanceof DossierLibraryActivity) {
            libraryFragment = ((DossierLibraryActivity) activity).getRecyclerFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less dialog whose back key is handled by this fragment instead of the
        // default cancel.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Releasing the back key leaves editing mode or goes back.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up is handled. Key-down returns false and takes the default path,
                // and returning true on key-up consumes the event so the dialog itself is not
                // cancelled. Back first ends an active rename; otherwise handleBack closes the
                // share dialog, leaves the related panel, or closes the window.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() != KeyEvent.ACTION_DOWN) {

                    if (dismissEditingIfActive()) {
                        return true;
                    }
                    handleBack();
                    return true;

                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view while the application is not initialized, leaving the fragment empty.
        if (!MstrApplication.isAppInitialized()) {
            return null;
        }

        if (activity == null) {
            activity = getActivity();
        }

        // A fresh InfoWindowView each time. bindViews must follow, since every view field points
        // into the current view.
        infoWindowView = new InfoWindowView(getActivity());
        bindViews(infoWindowView);
        return infoWindowView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The editing state and the typed name are read before the rebuild, because bindViews on a
        // new view leaves the name field non-editable and showing the model name.
        boolean wasEditing = isEditing();
        final String editedName = nameText.getText().toString();
        updateWindowLayout();
        // Phones rebuild the whole view for the new orientation
        if (getDialog() != null && !ScreenUtils.isTablet(activity)) {
            infoWindowView.invalidate();
            infoWindowView = new InfoWindowView(activity);
            getDialog().setContentView(infoWindowView);
            bindViews(infoWindowView);
        }
        layoutImage();
        updateName();
        updateDescription();
        if (wasEditing) {
            // Editing resumes 500 ms later with the typed text instead of the model name, so an
            // unsaved rename survives rotation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableEditing(editedName);
                }
            }, 500L);
        }
        // The action is read before popupMenu.dismiss because the menu's dismiss listener resets
        // pendingAction to -1. The menu is then reopened on the matching button of the current
        // view: the reset button for 4, the trash button otherwise.
        if (getPendingAction() != -1) {
            int action = getPendingAction();
            popupMenu.dismiss();
            showOperationMenu(getMainView().findViewById(action == 4 ? ViewIds.reset_run_button : ViewIds.trash_btn_recommendation), action);
        }
    }

    /**
     * Dismisses the share dialog and this fragment when the fragment has a dialog or is attached.
     */
    private void dismissDialogs() {
        if (getDialog() != null || super.isAdded()) {
            dismissShareDialog();
            dismiss();
        }
    }

    /**
     * Returns true only when the share dialog was showing and has now been dismissed, which lets
     * handleBack stop there.
     */
    private boolean dismissShareDialog() {
        Fragment dialog = shareDialog;
        if (dialog != null && dialog.isAdded()) {
            shareDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Returns quietly until bindViews has found the image views. The placeholder for the dossier
     * type shows until the image loads. The loader's own spinner is removed, so the placeholder
     * alone marks loading, and a failed load leaves the placeholder in place.
     */
    public void updateImage() {
        if (dossierModel == null || dossierImage == null || dossierNoImage == null || rsdNoImage == null) {
            return;
        }
        String imageURL = dossierModel.getIconPath();
        layoutImage();
        setLoadingState(true);
        dossierImage.setImageURL(imageURL);
        dossierImage.removeView(dossierImage.getSpinner());
        dossierImage.loadImage(imageURL, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoaded(CacheKey cacheKey, byte[] bytes) {
                setLoadingState(false);
            }

            @Override
            public void onFailure(CacheKey cacheKey, String message) {
                setLoadingState(true);
            }
        });
    }

    /**
     * Gives the loaded image and both placeholders one 16:9 box, then lets the frame wrap it.
     */
    public void layoutImage() {
        ViewGroup.LayoutParams optionsFrameLayoutParams = imageFrame.getLayoutParams();
        ViewGroup.LayoutParams optionsImageViewLayoutParams = dossierImage.getLayoutParams();
        ViewGroup.LayoutParams noImageViewLayoutParams = dossierNoImage.getLayoutParams();
        ViewGroup.LayoutParams rsdViewLayoutParams = rsdNoImage.getLayoutParams();
        // Get size for 16:9 image;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width;
        int height;
        // Phones derive the height from the horizontal density: xdpi 320 gives 320 / 160 * 80 =
        // 160 px high and 160 * 16 / 9 = 284 px wide after integer division. Tablets cap 225 dp at
        // 22 % of the screen width: at density 2 on a 1600 px wide screen, min(450, 352) = 352 px
        // wide and 352 * 9 / 16 = 198 px high.
        if (!MstrApplication.getInstance().isTablet()) {
            height = Math.round(dm.xdpi / 160.0F * 80.0F);
            width = height * 16 / 9;
        } else {
            width = ScreenUtils.dpToPx(225);
            width = Math.min(width, Math.round(dm.widthPixels * 22 / 100));
            height = width * 9 / 16;
        }
        noImageViewLayoutParams.width = width;
        noImageViewLayoutParams.height = height;
        dossierNoImage.setLayoutParams(noImageViewLayoutParams);

        rsdViewLayoutParams.width = width;
        rsdViewLayoutParams.height = height;
        rsdNoImage.setLayoutParams(rsdViewLayoutParams);

        noImageViewLayoutParams.width = width;
        noImageViewLayoutParams.height = height;
        dossierNoImage.setLayoutParams(noImageViewLayoutParams);

        optionsImageViewLayoutParams.width = width;
        optionsImageViewLayoutParams.height = height;
        dossierImage.setLayoutParams(optionsImageViewLayoutParams);

        // The frame wraps its content, so it follows whichever of the three image views is
        // visible.
        optionsFrameLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        optionsFrameLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageFrame.setLayoutParams(optionsFrameLayoutParams);
    }

    /**
     * Null, empty and the literal text "null" all count as no description and hide the whole
     * section. Any other text is shown in full, then collapsed by adjustDescriptionLines once it
     * has been laid out.
     */
    public void updateDescription() {
        if (descriptionText == null || showMoreText == null || descriptionLayout == null) {
            return;
        }
        String description = dossierModel.getDescription();
        if (description == null || description.equals("") || description.equals("null")) {
            descriptionLayout.setVisibility(View.GONE);
            showMoreText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            return;
        }
        descriptionLayout.setVisibility(View.VISIBLE);
        descriptionText.setText(description);
        descriptionText.setVisibility(View.VISIBLE);
        adjustDescriptionLines(descriptionText);

        // Both the section and the show-more label toggle expansion, but a tap during a rename
        // only ends the rename.
        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    toggleDescription();
                }
            }
        });
        showMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    toggleDescription();
                }
            }
        });
    }

    /**
     * The line count is only known after layout, so the check runs in a one-shot global layout
     * listener that removes itself first. Two lines or fewer hide show-more. More lines clamp the
     * text to two, mark it collapsed and show the expand label.
     */
    public void adjustDescriptionLines(final TextView tvToAdjust) {

        tvToAdjust.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvToAdjust.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (tvToAdjust.getLineCount() <= 2) {
                    showMoreText.setVisibility(View.GONE);
                } else {
                    showMoreText.setVisibility(View.VISIBLE);
                    descriptionExpanded = false;
                    descriptionText.setMaxLines(2);
                    showMoreText.setText(StringResourceIds.drop_down_in_pdf_options_not_collapsed);
                }
            }
        });
    }

    /**
     * Switches between all lines with the collapse label and two lines with the expand label,
     * keeping descriptionExpanded in step with what is shown.
     */
    public void toggleDescription() {
        if (!descriptionExpanded) {
            descriptionExpanded = true;
            descriptionText.setMaxLines(Integer.MAX_VALUE);
            showMoreText.setText(StringResourceIds.drop_down_in_pdf_options_collapsed);
        } else {
            descriptionExpanded = false;
            descriptionText.setMaxLines(2);
            showMoreText.setText(StringResourceIds.drop_down_in_pdf_options_not_collapsed);
        }
    }

    /**
     * An empty model name leaves whatever text the field already shows, and skips the ellipsis
     * pass.
     */
    public void updateName() {
        String name = dossierModel.getName();
        if (name.isEmpty()) {
            return;
        }
        nameText.setText(name);
        ellipsizeTitle();
    }

    /**
     * Runs once after the next layout, then removes itself. If the field is showing a shortened
     * form of the name ending in three dots, that visible text is stored as the field's own text,
     * so the content itself becomes the shortened title.
     */
    private void ellipsizeTitle() {
        nameText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                String visibleText = nameText.getVisibleText();
                // On tablets the title shares its row with the image
                if (MstrApplication.getInstance().isTablet()) {
                    // Example: a 1280 px window, a 352 px image frame and 75 dp at density 2 (150
                    // px) leave 1280 - 352 - 150 = 778 px for the title.
                    nameText.setMaxWidth(infoWindowView.getWidth() - imageFrame.getWidth() - ScreenUtils.dpToPx(75));
                }
                if (visibleText != null && !visibleText.isEmpty() && !visibleText.equals(dossierModel.getName())
                        && visibleText.endsWith("...")) {
                    nameText.setText(visibleText.substring(0, visibleText.length() - 3).concat("..."));
                }
                nameText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Replaces the progress bar with a check mark and shows the new name. After 2 s the edit icon
     * returns, and the library reloads its dossiers unless the display mode is 4 or 5 or there is
     * no library fragment.
     */
    private void showRenameSuccess(String newName) {
        editProgress.setVisibility(View.GONE);
        if (MstrApplication.getInstance().isTablet()) {
            editButton.setTextColor(activity.getResources()
                    .getColor(ColorRes.color_primary_theme));
        }
        editButton.setText(StringResourceIds.icon_check_mark);
        editButton.setVisibility(View.VISIBLE);
        nameText.setText(newName);
        ellipsizeTitle();

        new CountDownTimer(doneDelay, tickInterval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (MstrApplication.getInstance().isTablet()) {
                    editButton.setTextColor(activity.getResources()
                            .getColor(ColorRes.color_primary_theme));
                }
                editButton.setText(StringResourceIds.icon_edit_btn);
                if (getRelatedFragment() != null && displayMode != 4 && displayMode != 5) {
                    getRelatedFragment().refreshDossiers();
                }
            }
        }.start();
    }

    /**
     * Runs when a rename fails. Restores the edit button and the model's unchanged name, then
     * tells the user inline on tablets or with a banner on phones.
     */
    final void resetEditState() {
        editProgress.setVisibility(View.GONE);
        editButton.setText(StringResourceIds.icon_edit_btn);
        editButton.setVisibility(View.VISIBLE);
        nameText.setText(dossierModel.getName());
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (isTablet) {
            showRenameFailureResponse();
        } else {
            showRenameFailureBanner();
        }
    }

    /**
     * Reads server support on each call, so the favorite button follows the current server info.
     */
    private boolean isFavoriteSupported() {
        return MstrApplication.getInstance().getServerInfo().showFavorites();
    }

    /**
     * RSD dossiers use their own certify permission; with no model nothing can be certified. The
     * result decides whether the reset button is shown.
     */
    private boolean canCertify() {
        if (dossierModel == null) {
            return false;
        }
        if (dossierModel.isRsdDossier()) {
            return MstrApplication.getInstance().getServerInfo().canCertifyRsd();
        }
        return MstrApplication.getInstance().getServerInfo().canCertify();
    }

    /**
     * Taps on the image, either placeholder or the privilege lock open the dossier without
     * overwriting changes, unless the tap only ends a rename.
     */
    private void setClickListeners() {
        dossierImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    performReset(false);
                }
            }
        });
        rsdNoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    performReset(false);
                }
            }
        });
        dossierNoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    performReset(false);
                }
            }
        });
        privilegeLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    performReset(false);
                }
            }
        });
    }

    /**
     * Attached only when the button exists and favorites are supported, so otherwise a tap does
     * nothing.
     */
    private void setFavoriteListener() {
        if (favoriteButton != null && isFavoriteSupported()) {
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean wasFavorite = dossierModel.isFavorite();
                    // Show the new state at once; restore the old one if the request fails
                    updateFavoriteIcon(!wasFavorite);
                    // The button stays disabled until the request reports back, so a second tap
                    // cannot send a second toggle. View changes made in the callback are posted
                    // through UiThread.
                    favoriteButton.setEnabled(false);
                    GroupManager.INSTANCE.setFavorite(!wasFavorite, dossierModel.getDossierInfo(), libraryFragment,
                            new GroupManager.Listener() {
                                @Override
                                public void onSuccess() {
                                    UiThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            favoriteButton.setEnabled(true);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    UiThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateFavoriteIcon(wasFavorite);
                                            favoriteButton.setEnabled(true);
                                        }
                                    });
                                }
                            });
                }
            });
        }
    }

    /**
     * The phone banner stays for 3 s, then hides.
     */
    private void showRenameFailureBanner() {
        renameFailureBanner.setVisibility(View.VISIBLE);
        new CountDownTimer(displayDuration, tickInterval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                renameFailureBanner.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Tablet rename failure: the inline response shows for 3 s. The certified line's earlier
     * visibility is remembered so it can be restored afterwards.
     */
    private void showRenameFailureResponse() {
        final boolean certifiedVisible = certifiedLayout.getVisibility() == View.VISIBLE;
        // The certified line makes room for the response while it is shown
        if (certifiedVisible) {
            certifiedLayout.setVisibility(View.GONE);
        }
        renameResponseLayout.setVisibility(View.VISIBLE);
        new CountDownTimer(displayDuration, tickInterval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                certifiedLayout.setVisibility(certifiedVisible ? View.VISIBLE : View.GONE);
                renameResponseLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Looks up every child of the given view, wires listeners for the display mode and fills
     * content from dossierModel. It runs again on each rebuilt view, so every field and listener
     * then points at the new view.
     */
    private void bindViews(View view) {
        rootView = view;
        infoScrollView = (ScrollView) rootView.findViewById(ViewIds.info_window_scrollview);
        allRecommendedLayout =
                (LinearLayout) rootView.findViewById(ViewIds.all_recommended_items_screen);
        dossierImage = (LoaderImageView) rootView.findViewById(ViewIds.image_dossier_info);
        dossierNoImage = (ImageView) rootView.findViewById(ViewIds.dossier_no_image_in_recommendations_top);
        rsdNoImage = (ImageView) rootView.findViewById(ViewIds.rsd_no_image_in_recommendations_top);
        nameText = (NoScrollTextView) rootView.findViewById(ViewIds.tv_dossier_name);
        // The name field starts as a label: its background is tinted white, the cursor sits at the
        // start, and it cannot take touch focus until enableEditing.
        nameText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        nameText.setSelection(0);
        nameText.setFocusableInTouchMode(false);
        nameText.clearFocus();
        descriptionText = (TextView) rootView.findViewById(ViewIds.tv_description);
        showMoreText = (TextView) rootView.findViewById(ViewIds.txt_btn_show_more);
        shareButton = (TextView) rootView.findViewById(ViewIds.share_recommendation);
        editButton = (TextView) rootView.findViewById(ViewIds.edit_dossier_in_recommendations);
        editProgress = (ProgressBar) rootView.findViewById(ViewIds.pb_loading_edit);

        resetButton = (TextView) rootView.findViewById(ViewIds.reset_run_button);
        favoriteButton = (TextView) rootView.findViewById(ViewIds.favorite_button);
        trashButton = (TextView) rootView
                .findViewById(ViewIds.trash_btn_recommendation);

        updateTimeLayout = rootView.findViewById(ViewIds.update_time_layout);
        updatedText = (TextView) rootView.findViewById(ViewIds.updated_text);
        IconFontTextView ifText_updated = (IconFontTextView) rootView.findViewById(ViewIds.updated_icon);

        userInfoLayout = rootView.findViewById(ViewIds.user_info_layout);
        IconFontTextView ifText_user = (IconFontTextView) rootView.findViewById(ViewIds.user_icon);
        userText = (TextView) rootView.findViewById(ViewIds.user_text);

        relatedRecycler = (RecyclerView) rootView.findViewById(ViewIds.recyclerView_related_items);
        relatedRecyclerList =
                (RecyclerView) rootView.findViewById(ViewIds.recyclerView_related_items_list);
        recommendationFragment =
                (RelativeLayout) rootView.findViewById(ViewIds.recommendation_fragment);
        relatedItemsFragment = (LinearLayout) rootView.findViewById(ViewIds.related_items_fragment);
        shadowLayout = (LinearLayout) rootView.findViewById(ViewIds.shadow_on_related_dossier);
        outerLayout =
                (RelativeLayout) rootView.findViewById(ViewIds.outer_layout_recommendation);

        rsdIcon = (IconFontTextView) rootView.findViewById(ViewIds.is_rsd);
        rsdLayout = (LinearLayout) rootView.findViewById(ViewIds.is_rsd_layout);
        descriptionLayout = (LinearLayout) rootView.findViewById(ViewIds.description_layout);
        certifiedLayout = (LinearLayout) rootView.findViewById(ViewIds.certified_layout);
        certifiedByText = (TextView) rootView.findViewById(ViewIds.tv_certified_by);
        rsdText = (TextView) rootView.findViewById(ViewIds.tv_is_rsd);
        imageFrame = (FrameLayout) rootView.findViewById(ViewIds.image_dossier_info_);
        backButton = (IconFontTextView) rootView.findViewById(ViewIds.backButton);
        seeAllView = (TextView) rootView.findViewById(ViewIds.tv_see_all);
        titleView = (TextView) rootView.findViewById(ViewIds.infoWindowTitle);

        privilegeLock = (IconFontTextView) rootView.findViewById(ViewIds.itv_privilege_lock);
        privilegeMask = rootView.findViewById(ViewIds.mask_for_privilege);

        // See-all opens the full related list; taps while that list is already showing do nothing.
        seeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    if (showingRelated) {
                        return;
                    }
                    switchPanel(true, false);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissEditingIfActive()) {
                    handleBack();
                }
            }
        });

        commentsSection = rootView.findViewById(ViewIds.comments_section_layout);
        mentionsText = (TextView) rootView.findViewById(ViewIds.mentions_text);
        offlineIndicator = (LinearLayout) rootView.findViewById(ViewIds.dossier_offline_indicator);

        renameFailureBanner = (LinearLayout) rootView.findViewById(ViewIds.rename_failure_banner);
        renameResponseLayout = (LinearLayout) rootView.findViewById(ViewIds.rename_response_layout);
        TextView renameResponse = (TextView) rootView.findViewById(ViewIds.tv_rename_response);

        // The offline banner reflects reachability from the start, not only after a connectivity
        // change.
        updateOfflineBanner(!MstrApplication.getInstance().isNetworkReachable());

        // Display modes outside 1 to 5 match no branch, so no action listeners are attached and
        // setEditMode is not called.
        if (displayMode == 3) {
            // info window is non-interactive in this mode
            infoEnabled = false;
            setEditMode(false);
        } else if (displayMode == 1 || displayMode == 2 || displayMode == 4) {
            infoEnabled = true;
            setEditMode(true);
            // Starts a rename with the model's current name.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoWindowFragment.this
                            .enableEditing(InfoWindowFragment.this.getDossierName());
                }
            });
            setResetListener();
            setNameEditListener();
            setTrashListener();
            setShareListener();
            setFavoriteListener();
            setClickListeners();
        } else if (displayMode == 5) {
            infoEnabled = true;
            setEditMode(true);
            resetButton.setVisibility((View.GONE));
            favoriteButton.setVisibility((View.GONE));
            trashButton.setVisibility((View.GONE));
            editButton.setVisibility((View.GONE));
            setShareListener();
            setClickListeners();
        }

        // The RSD label stays hidden for every dossier here.
        rsdLayout.setVisibility(View.GONE);
        rsdIcon.setVisibility(View.GONE);
        rsdText.setVisibility(View.GONE);

        // Certified dossiers show the certifier's name and the certification date, formatted by
        // getFormattedDate.
        if (dossierModel.isCertified()) {
            certifiedLayout.setVisibility(View.VISIBLE);
            certifiedByText.setText(String.format(activity.getString(StringResourceIds.CERTIFIED_BY_ON_ANDROID), dossierModel.getCertifierName(), getFormattedDate()));
        } else {
            certifiedLayout.setVisibility(View.GONE);
        }

        setRecommendationClickListeners();

        updateImage();
        updateName();
        updateDescription();
        // An empty update-time text hides its row; an empty or null owner name hides the user row
        // in the same way.
        String timeText = getUpdatedTimeText();

        if (timeText == null || timeText.equals("")) {
            setUpdateTimeVisible(false);
        } else {
            updatedText.setText(timeText);
            setUpdateTimeVisible(true);
        }

        String username = dossierModel.getOwnerName();
        if (username == null || username.equals("")) {
            setUserInfoVisible(false);
        } else {
            userText.setText(username);
            setUserInfoVisible(true);
        }

        updateOfflineIndicator();

        updateFavoriteIcon(dossierModel.isFavorite());

        rootView.setFocusable(false);
        // Restores whichever panel was showing, with no slide animations.
        switchPanel(showingRelated, true);

        // comment count
        updateMentionsCount();

        // In the library, buttons are enabled only while the library is not loading.
        if (activity instanceof DossierLibraryActivity) {
            updateButtonStates(!((DossierLibraryActivity) activity).getRecyclerFragment().isLoading());
        }
    }

    public String getDossierName() {
        return dossierModel.getName();
    }

    /**
     * Only cancels any related-items load in progress; the adapter and its data are kept.
     */
    public void refreshRelatedAdapter() {
        if (relatedAdapter != null) {
            relatedAdapter.cancelDossierLoading();
        }
    }

    /**
     * Returns "" for an empty or unparsable modification date. The date is parsed with the library
     * adapter's parser, and the milliseconds elapsed since then are formatted as relative text
     * with an empty prefix. Tablets also put the UPDATED string and a space in front.
     */
    public String getUpdatedTimeText() {
        String updated = "";

        final Date NOW = new Date();
        String dateModified = dossierModel.getDateModified();
        if (dateModified.isEmpty()) {
            return updated;
        }
        try {
            lastUpdated = DossierLibraryAdapter.dateParser.parse(dateModified);
            String prefix = "";
            String relativeUpdated =
                    RelativeTimeFormatter.formatRelativeWithPrefix(prefix,
                            NOW.getTime() - lastUpdated.getTime(), activity);
            relativeUpdated = MstrApplication.getInstance().isTablet() ? activity
                    .getString(StringResourceIds.UPDATED).concat(" ").concat(relativeUpdated) : relativeUpdated;
            return relativeUpdated;
        } catch (Exception ex) {
            // just use the default ("").
            MstrLog.ignoreThrowable(ex);
        }
        return updated;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * A filled orange icon marks a favorite and an outline in the theme color marks the rest. The
     * favorite listener also calls it to undo an optimistic change.
     */
    final void updateFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            favoriteButton.setText(StringResourceIds.icon_favorite_fill_btn);
            favoriteButton.setTextColor(getResources().getColor(ColorRes.color_orange));
        } else {
            favoriteButton.setText(StringResourceIds.icon_favorite_line_btn);
            favoriteButton.setTextColor(getResources().getColor(ColorRes.color_primary_theme));
        }
    }

    /**
     * Reset opens the reset options menu anchored to the button and records pending action 4.
     */
    public void setResetListener() {
        if (resetButton != null) {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissEditingIfActive()) {
                        return;
                    }
                    showOperationMenu(v, 4);
                }
            });
        }
    }

    /**
     * When sharing to users is not allowed for the project, ShareHelper shares the dossier link
     * instead. Otherwise the share dialog opens at once with an empty list, and a request fills it
     * in afterwards.
     */
    public void setShareListener() {
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissEditingIfActive()) {
                        return;
                    }
                    if (!InviteUserController.isShareAllowed(MstrApplication.getInstance().getServerInfo(), dossierModel.getProjectId())) {
                        ShareHelper.shareDossierLink(MstrApplication.getInstance().getServerInfo(), getActivity(), dossierModel, null);
                        return;
                    }
                    try {
                        shareDialog = ShareDossierDialog.newInstance(dossierModel, new JSONArray("[]"));
                        shareDialog.show(getFragmentManager(), "ShareDossierDialog");
                    } catch (JSONException ex) {
                        MstrLog.ignoreThrowable(ex);
                    }
                    // The request is keyed by the model's extra text when present, else by its id.
                    // Its array result reaches the dialog only while the dialog is still added; a
                    // cancelled task or a non-array result is only logged.
                    String dossierId = dossierModel.getExtraText() != null ? dossierModel.getExtraText() : dossierModel.getId();
                    BaseRequestTask request = new JsonArrayRequest(dossierId);
                    request.setServerInfo(MstrApplication.getInstance().getServerInfo());
                    request.setProjectName(dossierModel.getProjectId());
                    request.setListener(new RequestListener() {
                        @Override
                        public void onRequestSucceeded(BaseRequestTask task, Object result) {
                            if (task.isCancelled()) {
                                MstrLog.errorWithTag("InfoWindowDialogFragment", "Getting bookmarks service cancelled!");
                                return;
                            }
                            if (result instanceof JSONArray) {
                                if (shareDialog != null && shareDialog.isAdded()) {
                                    shareDialog.updateDossiers((JSONArray) result);
                                }
                                return;
                            }
                            MstrLog.errorWithTag("InfoWindowDialogFragment", "Bookmarks data error!");
                        }

                        @Override
                        public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {
                            MstrLog.errorWithTag("InfoWindowDialogFragment", "Getting bookmarks failed!");
                        }

                        @Override
                        public void onRequestStart(BaseRequestTask task) {
                        }

                        @Override
                        public void onRequestProgress(BaseRequestTask task, long current, long total) {
                        }

                        @Override
                        public void onRequestEnd(BaseRequestTask task) {
                        }
                    });
                    request.executeParallel();
                }
            });
        }
    }

    /**
     * Skipped for search results and for display mode 5. The count is shown only when the user
     * holds project privilege 0x107; without it, or with a count of zero, the comments section is
     * hidden.
     */
    public void updateMentionsCount() {
        DossierItem dossier = dossierModel.getDossierInfo();
        if (dossier == null) {
            return;
        }

        if (displayMode == 5) {
            return;
        }

        boolean isEditable = PrivilegeManager.getInstance().hasProjectPrivilege(MstrApplication.getInstance().getServerInfo(), dossier.getProjectID(), 0x107);

        // In the document viewer, a dossier with no chapters takes them from the action bar and
        // stores them on the dossier, so later calls find them there.
        if (activity != null
                && activity instanceof DocumentViewerActivity
                && dossier.getChapters() == null) {
            // RSD
            RSDActionBarView actionBarView = ((DocumentViewerActivity) activity).getActionBarView();

            if (actionBarView != null) {
                Chapter[] chapters = actionBarView.getRsdChapters();
                dossier.setChapters(chapters);
            }
        }
        Chapter[] items = this.useCachedChapters ? chapters : dossier.getChapters();

        int addedCount = isEditable ? CollaborationCounter.getInstance().getCountForItems(dossier, items) : 0;

        if (this.commentsSection != null && this.mentionsText != null) {
            if (addedCount != 0) {
                this.commentsSection.setVisibility(View.VISIBLE);
                this.mentionsText.setText(addedCount + "");
            } else {
                this.commentsSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing before bindViews has found the layout.
     */
    public void setUserInfoVisible(boolean visible) {
        if (userInfoLayout == null) {
            return;
        }
        int ivis = visible ? View.VISIBLE : View.GONE;
        userInfoLayout.setVisibility(ivis);
    }

    /**
     * Does nothing before bindViews has found the layout.
     */
    public void setUpdateTimeVisible(boolean visible) {
        if (updateTimeLayout == null) {
            return;
        }

        int ivis = visible ? View.VISIBLE : View.GONE;
        updateTimeLayout.setVisibility(ivis);
    }


    /**
     * Shows the privilege lock and mask when PrivilegeManager reports it is not enabled.
     * setRelatedVisible receives the opposite flag: true hides the related strip, and false shows
     * it and starts loading.
     */
    public void updateOfflineIndicator() {
        if (dossierModel == null) {
            return;
        }

        boolean isLicenseValid = PrivilegeManager.getInstance().isEnabled();
        privilegeLock.setVisibility(isLicenseValid ? View.GONE : View.VISIBLE);
        privilegeMask.setVisibility(isLicenseValid ? View.GONE : View.VISIBLE);
        setRelatedVisible(!isLicenseValid);
    }

    /**
     * Does nothing without an activity or before the views exist. Turns the name into a
     * single-line, full-width, focused field with all its text selected and the background filter
     * cleared. Once setNameEditListener is attached, that focus also brings up the keyboard.
     */
    public void enableEditing(String name) {
        if (activity == null) {
            return;
        }
        if (nameText == null || editButton == null) {
            return;
        }

        editing = true;
        nameText.setText(name);
        nameText.setSingleLine(true);
        nameText.setCursorVisible(true);
        nameText.selectAll();
        nameText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        nameText.setFocusableInTouchMode(true);
        nameText.requestFocus();
        nameText.getBackground().clearColorFilter();
        editButton.setVisibility(View.GONE);
    }

    /**
     * Returns the name to a two-line, wrapping, unfocused label and shows the edit button again.
     * It keeps the typed text; callers that cancel a rename call restoreTitle afterwards.
     */
    public void endEditing() {
        if (nameText == null || editButton == null || activity == null) {
            return;
        }

        editing = false;
        nameText.setSingleLine(false);
        nameText.setMaxLines(2);
        nameText.setCursorVisible(false);
        nameText.setSelection(0);
        nameText.setSelectAllOnFocus(false);
        nameText.clearFocus();
        nameText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        editButton.setVisibility(View.VISIBLE);
        nameText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Focusability is removed and select-all-on-focus re-enabled 400 ms later, not at once.
        nameText.postDelayed(new Runnable() {
            @Override
            public void run() {
                nameText.setFocusable(false);
                nameText.setSelectAllOnFocus(true);
            }
        }, 400);

    }

    /**
     * True hides the loaded image and shows the dossier or RSD placeholder by dossier type; false
     * shows the loaded image and hides both placeholders.
     */
    public void setLoadingState(boolean isNoImage) {
        if (isNoImage) {
            dossierImage.setVisibility(View.GONE);
            if (!dossierModel.isRsdDossier()) {
                dossierNoImage.setVisibility(View.VISIBLE);
                rsdNoImage.setVisibility(View.GONE);
            } else {
                dossierNoImage.setVisibility(View.GONE);
                rsdNoImage.setVisibility(View.VISIBLE);
            }
        } else {
            dossierImage.setVisibility(View.VISIBLE);
            dossierNoImage.setVisibility(View.GONE);
            rsdNoImage.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the library fragment, since deletion goes through it; the delete menu is recorded
     * as pending action 1.
     */
    public void setTrashListener() {
        if (trashButton != null && libraryFragment != null) {
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissEditingIfActive()) {
                        return;
                    }
                    showOperationMenu(v, 1);
                }
            });
        }
    }

    /**
     * Search results have no DossierItem to rename, so they get no listeners and the name never
     * becomes editable.
     */
    public void setNameEditListener() {
        if (dossierModel.getDossierInfo() == null || nameText == null) {
            return;
        }
        nameText.setFocusableInTouchMode(false);
        nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard follows focus only when focus agrees with the editing flag: shown
                // on focus while editing, hidden on losing focus when not editing.
                if (hasFocus && editing) {
                    DossierLibraryAdapter.showKeyboard(activity, nameText);
                } else if (!hasFocus && !editing) {
                    DossierLibraryAdapter.hideKeyboard(activity, nameText);
                }
            }
        });

        nameText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // The text is read before endEditing. A blank or whitespace-only name is
                    // dropped by showing the model name again; any other text starts RenameTask
                    // with the DossierItem and the new name.
                    String newName = nameText.getText().toString();

                    endEditing();
                    if ("".equals(newName) || newName.trim().equals("")) {
                        updateName();
                    } else {
                        new RenameTask().execute(dossierModel.getDossierInfo(), newName);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Uses getActivity, so the fragment must be attached.
     */
    public DisplayMetrics getScreenMetrics() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * An empty certified date gives "". A parsable date is reformatted as a short date and time in
     * the default locale, and an unparsable one is returned as it came.
     */
    public String getFormattedDate() {
        String date = dossierModel.getCertifiedDate();
        if (date.isEmpty()) {
            return "";
        }
        try {
            Date parsedDate = DossierLibraryAdapter.dateParser.parse(date);
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(parsedDate);
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
        }
        return date;
    }

    /**
     * Launches the dossier through the library adapter, with reset_flag carrying
     * triggeredByRemove. Only the reset menu's reset item passes true.
     */
    private void resetDossier(Activity context, DossierItem dossier, boolean triggeredByRemove) {
        DossierLibraryAdapter.launchDossier(context, dossier, "", 0,
                ImmutableMap.<String, Object>of("reset_flag", triggeredByRemove));
    }

    /**
     * Shows a text dialog with the given title, message and dismiss text through the fragment
     * manager under the given tag.
     */
    private void showErrorDialog(String title, String errorStr, String buttonText, String tag) {
        TextDialogFragment textDialogFragment = new TextDialogFragment();
        textDialogFragment.setTitle(title);
        textDialogFragment.setDescription(errorStr);
        textDialogFragment.setDismissButtonText(buttonText);
        textDialogFragment.show(getFragmentManager(), tag);
    }

    /**
     * Handles back in order: an open share dialog is closed first, then the related list returns
     * to the info panel with see-all off, and only then does the window close.
     */
    public void handleBack() {
        if (dismissShareDialog()) {
            return;
        }
        if (!showingRelated) {
            closeInfoWindow();
        } else {
            switchPanel(false, false);
            if (relatedAdapter != null) {
                relatedAdapter.setSeeAll(false);
            }
        }
    }

    /**
     * Besides dismissing, it tells the refresh listener, stops related loading, hides the keyboard
     * and redraws the library list when there is one.
     */
    public void closeInfoWindow() {
        dismissDialogs();
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
        refreshRelatedAdapter();
        hideKeyboard();
        if (libraryFragment != null && libraryFragment.getLibraryAdapter() != null) {
            libraryFragment.getLibraryAdapter().notifyDataSetChanged();
        }
    }

    // dismiss edit UI if editing; returns true if it had been editing
    private boolean dismissEditingIfActive() {
        // Most tap handlers call this first, so a tap during a rename only cancels the rename and
        // puts the model name back.
        if (editing) {
            endEditing();
            restoreTitle();
            return true;
        }
        return false;
    }

    /**
     * Drops any typed text by showing the model name again.
     */
    private void restoreTitle() {
        if (nameText != null && dossierModel != null) {
            nameText.setText(dossierModel.getName());
        }
    }

    public void hideKeyboard() {
        if (activity != null) {
            DossierLibraryAdapter.hideKeyboard(activity, nameText);
        }
    }

    /**
     * Reconnecting reloads the image. Going offline cancels a rename, drops its text and dismisses
     * an open operation menu. Related items are always cleared, and reloaded only when connected.
     */
    public void onNetworkConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            updateImage();
        } else {
            endEditing();
            restoreTitle();
            if (getPendingAction() != -1) {
                popupMenu.dismiss();
            }
        }
        updateButtonStates(isConnected);

        if (relatedAdapter != null) {
            relatedAdapter.cancelDossierLoading();
            relatedAdapter.clearData();
            if (isConnected) {
                relatedAdapter.loadDossiers();
            }
        }

        if (offlineIndicator != null) {
            updateOfflineBanner(!isConnected);
        }
    }

    /**
     * Visibility and enabled state are set separately, so a button can stay visible but dimmed to
     * 0.2 alpha. Enabled needs a connection, an interactive mode, the info panel and no
     * multi-select. Reset also needs a non-empty subtitle to be enabled, and certify permission to
     * be visible.
     */
    public void updateButtonStates(boolean isConnected) {
        boolean isEnabled = isConnected && infoEnabled && !isShowingRelated() && !DossierLibraryAdapter.isMultiSelectAllowed();

        boolean isBookmarkMode = (displayMode == 5);
        if (resetButton != null) {
            resetButton.setVisibility(infoEnabled && !isBookmarkMode && !isShowingRelated() && canCertify() ? View.VISIBLE : View.GONE);
            resetButton.setEnabled(isEnabled && dossierModel != null && !dossierModel.getSubtitle().equals(""));
            resetButton.setAlpha(isEnabled && dossierModel != null && !dossierModel.getSubtitle().equals("") ? 1.0f : 0.2f);
        }

        if (trashButton != null) {
            trashButton.setVisibility(infoEnabled && !isBookmarkMode && !isShowingRelated() ? View.VISIBLE : View.GONE);
            trashButton.setEnabled(isEnabled);
            trashButton.setAlpha(isEnabled ? 1.0f : 0.2f);
        }

        if (editButton != null) {
            editButton.setVisibility(infoEnabled && !isBookmarkMode && !isShowingRelated() ? View.VISIBLE : View.GONE);
            editButton.setEnabled(isEnabled);
            editButton.setAlpha(isEnabled ? 1.0f : 0.2f);
        }

        if (shareButton != null) {
            shareButton.setVisibility(MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn) && !isShowingRelated() && infoEnabled ? View.VISIBLE : View.GONE);
        }

        if (favoriteButton != null) {
            boolean showFavorite = isFavoriteSupported()
                    && infoEnabled && !isBookmarkMode && !isShowingRelated() && !MstrApplication.isLoginRestricted();
            favoriteButton.setVisibility(showFavorite ? View.VISIBLE : View.GONE);
            favoriteButton.setEnabled(isEnabled);
            favoriteButton.setAlpha(isEnabled ? 1.0f : 0.2f);
        }
    }

    /**
     * INVISIBLE instead of GONE keeps the banner's space in the layout.
     */
    private void updateOfflineBanner(boolean offline) {
        //Don't display offline banner if Tablet & Landscape mode.
        offlineIndicator.setVisibility(offline && !(ScreenUtils.isTablet(activity) && ScreenUtils.isLandscape(activity)) ? View.VISIBLE : View.INVISIBLE);
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public InfoWindowView getMainView() {
        return infoWindowView;
    }

    /**
     * Returns the host to its normal state: the library gets touch input back and is told the
     * window closed, while the viewer un-tints its info button.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard();
        if (activity instanceof DossierLibraryActivity) {
            ((DossierLibraryActivity) activity).setTouchEnabled(true);
            ((DossierLibraryActivity) activity).onInfoWindowDismissed();
        } else if (activity instanceof DocumentViewerActivity) {
            RelativeLayout rsdActionBar = ((DocumentViewerActivity) activity).getActionBarView();
            if (rsdActionBar != null) {
                RSDActionBarView.tintIconView(rsdActionBar.findViewById(ViewIds.rsd_info_button), false);
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void setShowingRelated(boolean showingRelated) {
        this.showingRelated = showingRelated;
    }

    public boolean isShowingRelated() {
        return showingRelated;
    }

    public LibraryFragment getRelatedFragment() {
        return libraryFragment;
    }

    public String getDossierTargetId() {
        return dossierModel.getExtraText();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sizes the window on each start; embedded use without a dialog is left alone.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        updateWindowLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the dialog window's enter and exit animation style.
        getDialog().getWindow().getAttributes().windowAnimations = StyleResources.BottomSheetAnimation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Phones get a white, full-width window anchored to the bottom, as tall as the screen minus
     * the status bar, for example 2000 - 60 = 1940 px. Tablets get a dimmed, centered window 80 %
     * of the screen wide, for example 1280 px on a 1600 px screen, with wrapped height.
     */
    private void updateWindowLayout() {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (!MstrApplication.getInstance().isTablet()) {
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                int height = ScreenUtils.getScreenHeight(activity)
                        - ScreenUtils.getStatusBarHeight(activity);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                windowLayoutParams.gravity = Gravity.BOTTOM;
                window.setAttributes(windowLayoutParams);
            } else {
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                windowLayoutParams.dimAmount = 0.5f;
                windowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                window.setAttributes(windowLayoutParams);
                window.setLayout((int) (getScreenMetrics().widthPixels * 0.8),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * True hides the related strip; false shows it and starts loading. The adapter is created once
     * with see-all off. A reused adapter finds its views again in the current root when there is a
     * dialog or in mode 3, so it binds to the view now shown.
     */
    public void setRelatedVisible(boolean atRelatedPanel) {
        if ((shadowLayout == null) || (relatedItemsFragment == null)
                || relatedRecycler == null || activity == null) {
            return;
        }

        if (atRelatedPanel) {
            shadowLayout.setVisibility(View.GONE);
            relatedItemsFragment.setVisibility(View.GONE);
        } else {
            shadowLayout.setVisibility(View.VISIBLE);
            relatedItemsFragment.setVisibility(View.VISIBLE);

            if (relatedAdapter == null) {
                relatedAdapter = new DossierRecommendationsAdapter(this, rootView, activity, dossierModel.getProjectId(), dossierModel.getId(), false);
            } else if (getDialog() != null || displayMode == 3) {
                relatedAdapter.findViews(rootView);
            }

            relatedAdapter.setOriginalIds(dossierModel.getProjectId(), dossierModel.getId());
            relatedAdapter.loadDossiers();
            relatedRecycler.setAdapter(relatedAdapter);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            relatedRecycler.setHasFixedSize(true);
            relatedRecycler.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * Does nothing until all four action buttons are bound. On, multi-select hides reset, trash
     * and edit and disables the name, and reset also needs certify permission. Off hides every
     * action and makes the name a read-only two-line label.
     */
    public void setEditMode(boolean isEditModeOn) {
        if (trashButton == null || editButton == null || shareButton == null) {
            return;
        }
        if (resetButton == null) {
            return;
        }
        if (isEditModeOn) {
            resetButton.setVisibility((DossierLibraryAdapter.isMultiSelectAllowed() || !canCertify()) ? View.GONE : View.VISIBLE);
            trashButton.setVisibility((DossierLibraryAdapter.isMultiSelectAllowed()) ? View.GONE : View.VISIBLE);
            editButton.setVisibility((DossierLibraryAdapter.isMultiSelectAllowed()) ? View.GONE : View.VISIBLE);
            if (nameText != null) {
                nameText.setEnabled(!DossierLibraryAdapter.isMultiSelectAllowed());
            }
            shareButton.setVisibility(MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn) ? View.VISIBLE : View.GONE);
        } else {
            resetButton.setVisibility(View.GONE);
            trashButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            if (nameText != null) {
                nameText.setEnabled(false);
                nameText.setKeyListener(null);
                nameText.setScroller(new Scroller(activity));
                nameText.setVerticalFadingEdgeEnabled(true);
                nameText.setMaxLines(2);
                nameText.setMinLines(1);
            }
        }
    }

    /**
     * Ends any rename first. Restores after a rebuild skip the slide animations. Phones show the
     * close label on the info panel and back on the related list; tablets always show back.
     */
    public void switchPanel(boolean toRelated, boolean isRotation) {
        endEditing();
        restoreTitle();

        nameText.setFocusableInTouchMode(false);
        if (!isRotation) {
            infoScrollView.setAnimation(AnimationUtils.loadAnimation(activity, toRelated ? AnimRes.slide_out_left : AnimRes.slide_in_left));
            allRecommendedLayout.setAnimation(AnimationUtils.loadAnimation(activity, toRelated ? AnimRes.slide_in_right : AnimRes.slide_out_right));
        }
        backButton.setText(toRelated || MstrApplication.getInstance().isTablet() ? StringResourceIds.back_button : StringResourceIds.info_window_close);
        infoScrollView.setVisibility(toRelated ? View.GONE : View.VISIBLE);
        allRecommendedLayout.setVisibility(toRelated ? View.VISIBLE : View.GONE);
        titleView.setText(toRelated ? StringResourceIds.OTHER_ITEMS : StringResourceIds.INFO);
        boolean isLibraryLoading = false;
        if (activity instanceof DossierLibraryActivity) {
            isLibraryLoading =
                    ((DossierLibraryActivity) activity).getRecyclerFragment().isLoading();
        }
        if (toRelated) {
            if (relatedAdapter != null) {
                relatedAdapter.setSeeAll(true);
            } else {
                // An adapter created here starts with see-all on, for the vertical full list.
                relatedAdapter = new DossierRecommendationsAdapter(this, infoWindowView, activity, dossierModel.getProjectId(), dossierModel.getId(), true);
            }

            relatedRecyclerList.setAdapter(relatedAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayout.VERTICAL, false);
            relatedRecyclerList.setHasFixedSize(true);
            relatedRecyclerList.setLayoutManager(linearLayoutManager);
        }

        // showingRelated must be updated before updateButtonStates, which reads it to hide the
        // action buttons on the related list. Whether the library is not loading is passed as the
        // connection flag.
        setShowingRelated(toRelated);
        updateButtonStates(!isLibraryLoading);
    }

    /**
     * Taps on the outer area close the window when no rename is active. Taps on the two
     * recommendation areas do nothing then. During a rename any of these taps only ends editing,
     * keeping the typed text.
     */
    public void setRecommendationClickListeners() {
        if (outerLayout == null || relatedItemsFragment == null
                || recommendationFragment == null) {
            return;
        }
        View.OnClickListener dismissEditClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isRecommendationArea = v.equals(infoWindowView.findViewById(ViewIds.recommendation_fragment)) ||
                        v.equals(infoWindowView.findViewById(ViewIds.related_items_fragment));
                if (!isRecommendationArea && !editing) {
                    InfoWindowFragment.this.closeInfoWindow();
                } else if (editing) {
                    InfoWindowFragment.this.endEditing();
                }
            }
        };

        outerLayout.setOnClickListener(dismissEditClickListener);
        relatedItemsFragment.setOnClickListener(dismissEditClickListener);
        recommendationFragment.setOnClickListener(dismissEditClickListener);
    }

    /**
     * Records the pending action so rotation can reopen the menu, then shows a themed popup
     * anchored to the button: the reset options for 4, the delete options otherwise.
     */
    private void showOperationMenu(View v, int action) {
        setPendingAction(action);
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), StyleResources.InfoWindowOperationStyle);
        popupMenu = new PopupMenu(wrapper, v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each chosen item clears the pending action before acting. Reset opens the
                // dossier with changes overwritten; delete tells the listener that deletion
                // started and then removes the dossier.
                if (menuItem.getItemId() == ViewIds.resetButton) {
                    InfoWindowFragment.this.setPendingAction(-1);
                    InfoWindowFragment.this.performReset(true);
                    return true;
                } else if (menuItem.getItemId() == ViewIds.deleteButton) {
                    InfoWindowFragment.this.setPendingAction(-1);
                    if (deleteListener != null) {
                        deleteListener.onDeleteStart();
                    }

                    InfoWindowFragment.this.deleteDossier();
                    return true;
                } else {
                    return false;
                }
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                setPendingAction(-1);
            }
        });
        popupMenu.getMenuInflater().inflate(action == 4 ? MenuIds.reset_options : MenuIds.delete_options, (popupMenu.getMenu()));
        popupMenu.show();
    }

    /**
     * With a DossierItem, it stops only when the device is offline and the item cannot be
     * accessed; otherwise it closes the window and launches the dossier. Search results need the
     * network and open through a link.
     */
    private void performReset(boolean overwriteChanges) {
        if (dossierModel.getDossierInfo() != null) {
            boolean canAccess = dossierModel.getDossierInfo().canAccess();
            if (!MstrApplication.getInstance().isNetworkReachable() && !canAccess) {
                return;
            }
            closeInfoWindow();
            resetDossier(activity, dossierModel.getDossierInfo(), overwriteChanges);
        } else {
            if (!MstrApplication.getInstance().isNetworkReachable()) {
                return;
            }
            closeInfoWindow();
            // Example: project P1 and dossier D1 give the project base URL followed by /app/P1/D1.
            // If that cannot be parsed nothing opens, though the window has already closed.
            String url = MstrApplication.getInstance().getServerInfo()
                    .getProjectBaseUrl(true)
                    + "/app/"
                    + dossierModel.getProjectId()
                    + "/" + dossierModel.getId();
            DossierLink link = DossierLink.parse(url);
            if (link != null) {
                link.open(activity,
                        MstrApplication.getInstance().getServerInfo(), null, false);
            }
        }
    }

    /**
     * The result callback first asks the delete listener; if the listener claims the result,
     * nothing else happens. Success closes the window through runOnUiThread. Failure shows the
     * delete-failed dialog with empty button text and tag.
     */
    private void deleteDossier() {
        libraryFragment.removeDossier(dossierModel.getDossierInfo(), -1, new LibraryFragment.DeleteResultCallback() {
            @Override
            public void notifyDeleteResult(boolean success, String message) {
                if (deleteListener != null && deleteListener.onDeleteResult(success)) {
                    return;
                }
                if (success) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeInfoWindow();
                        }
                    });
                } else {
                    showErrorDialog(activity.getResources().getString(StringResourceIds.DELETE_FAILED_TITLE),
                            activity.getResources().getString(StringResourceIds.DELETE_FAILED_DESCRIPTION), "", "");
                }
            }
        });
    }

    /**
     * Closes the window first. In the document viewer, the chosen item goes back as a RESULT_OK
     * result under "dossierInfo" and the view updates; in other hosts the item is launched without
     * overwriting changes.
     */
    @Override
    public void onItemClick(final DossierItem item, int position) {
        closeInfoWindow();
        if (activity instanceof DocumentViewerActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // add dossier info to resultIntent and return
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("dossierInfo", item);
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    ((DocumentViewerActivity) activity).updateView(false);
                }
            });
        } else {
            resetDossier(activity, item, false);
        }
    }

    /**
     * Renames off the UI thread: onPreExecute swaps the edit button for a progress bar, and the
     * rename callback posts the success or failure display back through runOnUiThread.
     */
    class RenameTask extends AsyncTask<Object, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideKeyboard();
            editButton.setVisibility(View.GONE);
            editProgress.setVisibility(View.VISIBLE);
            long startTime = Calendar.getInstance().getTimeInMillis();

        }

        @Override
        protected Void doInBackground(Object... params) {
            // Parameters come in the order setNameEditListener passes them: the DossierItem, then
            // the new name.
            final DossierItem dossier = (DossierItem) params[0];
            final String newName = (String) params[1];
            // Called on the background thread, before the rename request starts.
            if (editListener != null) {
                editListener.onEditStart();
            }
            DossierLibraryAdapter.renameDossier(dossier, newName, new LibraryFragment.RenameResultCallback() {
                @Override
                public void notifyRenameResult(boolean success) {
                    if (success) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRenameSuccess(newName);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetEditState();
                            }
                        });
                    }

                    // The listener is told from the callback's own thread, right after the UI
                    // update has been posted.
                    if (editListener != null) {
                        editListener.onEditResult(success, dossierModel.getDossierInfo(), (success ? newName : dossierModel.getName()));
                    }
                }
            });
            return null;
        }
    }

}
