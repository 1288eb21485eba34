/*
 * Shows a popup of four dossier share items over the activity content and routes their clicks.
 * show() stores the activity and dossier and reads optional export counts. It then calls
 * prepareShareMenu, which builds a fresh ShareDossierInviteView and filters the items by project
 * privileges and an optional ShareActionHandler. If no item is left, show() returns without
 * displaying anything; otherwise it sets status badges, positions the window and displays it.
 * Clicks are mapped from view ids to menu types 1–4 and passed to the ItemClickListener, and the
 * handler decides whether the popup closes. The PDF export panel slides in from the right on
 * tablets and from the bottom on phones, and dismiss() saves PDF options and clears the background
 * dim.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.FileManager;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.cache.DossierJsBridge;
import com.ralrerix.android.dossier.ui.view.ShareDossierInviteView;
import com.ralrerix.android.dossier.ui.view.export.PDFExportView;
import com.ralrerix.android.dossier.ui.view.share.ShareDossierDialog;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {
	
	/**
	 * Called with the clicked view and its menu type (1–4) for every share item click, including
	 * clicks on the downloaded labels bound in show.
	 */
	public interface ItemClickListener {
		public void onItemClicked(View view, int menuType);
	}
	
	/**
	 * allowItem is consulted only for items that already pass the privilege check, so it can hide
	 * items but never reveal a privilege-gated one.
	 */
	public interface ShareActionHandler {
		public boolean allowItem(View view, int menuType);
		public boolean shouldDismissOnClick(View view, int menuType);
	}

	protected ShareActionHandler shareActionHandler;

	protected ItemClickListener clickListener;

	public AppCompatActivity activity;

	/**
	 * Set by show and by the bookmark callback; updateContent and isItemEnabled read it directly,
	 * so show must run first.
	 */
	private DossierItem dossier;

	private boolean isLandscape;
	/**
	 * Filled from show's options map, and -1 when a key is missing or not an Integer; a null map
	 * leaves the previous values in place.
	 */
	private int gridCount = -1;
	private int vizCount = -1;
	private int nonVizCount = -1;

	private ShareDossierDialog shareDialog;

	private PDFExportView pdfExportView;

	/**
	 * This order is the order in which initContent binds and applyItemVisibility walks the items;
	 * menuTypeForId maps these ids to types 1, 2, 3 and 4.
	 */
	protected final static int[] shareMenuIds = new int[] { ViewIds.share_dossier, ViewIds.annotations,
			ViewIds.export_pdf, ViewIds.mstr_share };

	/**
	 * Looks up project privilege 188 for the dossier's project on the current login server; gates
	 * menu type 3.
	 */
	public static boolean canExportPdf(DossierItem dossier) {
		return PrivilegeManager.getInstance().hasProjectPrivilege(LoginManager.getInstance().getServer(),
				dossier.getProjectID(), 188);
	}

	/**
	 * Only types 3 and 4 are privilege-gated; type 1, type 2 and unknown types are always enabled
	 * here, for example type 2 returns true without any lookup.
	 */
	private boolean isItemEnabled(int type) {
		boolean enabled = true;

		if (type == 3) {
			enabled = canExportPdf(dossier);
		} else if (type == 4) {
			enabled = canShareDossier(dossier);
		}
		return enabled;
	}

	/**
	 * The dialog is closed first, then the popup only if it is showing, so a call on an already
	 * closed popup only checks the dialog.
	 */
	public void closeAll() {
		closeShareDialog();

		if (isShowing()) {
			dismiss();
		}
	}

	@Override
	public void dismiss() {
		// Options are saved only while the PDF panel is visible; clearOverlay afterwards removes
		// the dim added by show in landscape.
		if (pdfExportView != null && pdfExportView.getVisibility() == View.VISIBLE) {
			pdfExportView.saveOptions();
		}
		super.dismiss();
		clearOverlay();
	}

	/**
	 * Returns true only if the dialog was attached; dismissAllowingStateLoss lets this run after
	 * the activity has saved its state.
	 */
	public boolean closeShareDialog() {
		boolean dialogDismissed = false;
		if (shareDialog != null && shareDialog.isAdded()) {
			shareDialog.dismissAllowingStateLoss();
			dialogDismissed = true;
		}

		return dialogDismissed;
	}

	public void refresh() {
		updateContent();
	}

	public void updateContent() {
		// The first argument is true when the dossier cannot be viewed; the three counts come from
		// show's options, so show must have built the content first.
		pdfExportView.setExportState(!dossier.canBeViewed(), gridCount, vizCount, nonVizCount);
		setPdfDownloadVisible(true);
		((ShareDossierInviteView) getContentView()).resizePopup();
	}

	@Override
	public void onClick(View v) {
		// Unknown ids give type 0 and return without notifying or dismissing.
		int type = menuTypeForId(v.getId());
		if (type == 0) {
			return;
		}

		if (clickListener != null) {
			clickListener.onItemClicked(v, menuTypeForId(v.getId()));
		}
		// Without a handler the popup always closes after notifying the listener; the listener
		// always runs before the handler decides.
		boolean shouldDismiss = true;
		if (shareActionHandler != null) {
			shouldDismiss = shareActionHandler.shouldDismissOnClick(v, menuTypeForId(v.getId()));
		}

		if (shouldDismiss) {
			dismiss();
		}
	}

	/**
	 * Content is rebuilt on every call, and the invite section is hidden. The result is true when
	 * at least one of the four items stays visible; with zero, show returns before displaying.
	 */
	private boolean prepareShareMenu(AppCompatActivity activity, DossierItem dossier) {
		initContent(activity, dossier);
		layoutForScreen(activity);
		((ShareDossierInviteView) getContentView()).setInviteVisible(false, false);

		View container = getContentView().findViewById(ViewIds.share_item_container);

		int shown = applyItemVisibility(activity);

		container.setVisibility(View.VISIBLE);

		if (shown > 0) {
			return true;
		}

		return false;
	}

	public void setActionHandler(ShareActionHandler handler) {
		shareActionHandler = handler;
	}

	/**
	 * False when the content is not built or the item is missing or not VISIBLE, so it reflects
	 * what applyItemVisibility last set.
	 */
	private boolean isItemVisible(int type) {
		int itemId = idForMenuType(type);
		View view = getContentView() == null ? null : getContentView().findViewById(itemId);

		boolean visible = false;
		if (view != null && view.getVisibility() == View.VISIBLE) {
			visible = true;
		}
		return visible;
	}

	public static void notifyVisibility(SharePopupWindow window, boolean block) {
	}

	public void setItemClickListener(ItemClickListener listener) {
		clickListener = listener;
	}

	public void hidePopup() {
		dismiss();
	}

	/**
	 * Tablet width is the largest popup width plus the edge padding; phones use the full width,
	 * and height always matches the parent. The title bar gets the same horizontal padding as the
	 * items in applyItemVisibility.
	 */
	private void layoutForScreen(AppCompatActivity activity) {
		boolean isTablet = ScreenUtils.isTablet(activity);
		setWidth(isTablet ? activity.getResources().getDimensionPixelSize(DimenRes.pop_up_window_largest_width)
				+ activity.getResources().getDimensionPixelSize(DimenRes.edge_popover_padding)
				: ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(isTablet ? StyleResources.PopupWindowAnim : StyleResources.sharePopupWindowInPhoneAnim);
		if (getContentView() != null) {
			ShareDossierInviteView inviteView = (ShareDossierInviteView) getContentView();
			inviteView.applyPopoverStyle();
			int horzPadding = activity.getResources().getDimensionPixelSize(
																			isTablet ? DimenRes.share_content_horizontal_padding_tablet
																					: DimenRes.share_content_horizontal_padding_phone);
			View titleBar = inviteView.findViewById(ViewIds.share_title_bar);
			titleBar.setPadding(horzPadding, titleBar.getPaddingTop(), horzPadding, titleBar.getPaddingBottom());
		}
	}

	/**
	 * Returns early if show never ran. Item visibility is reapplied, and on failure every pending
	 * dossier download is cancelled with a 500 InfrastructureException before the export button is
	 * enabled only on success.
	 */
	public void onPdfExportFinished(boolean success) {
		if (activity == null) {
			return;
		}
		applyItemVisibility(activity);

		if (!success) {
			InfrastructureException exp = new InfrastructureException(MstrApplication.getInstance().getClientSettings(),
					MstrApplication.getInstance().getServerInfo(), 500, 500, "No internet connection.");
			DossierDownloadManager.getInstance().cancelAllDownloads(exp);
		}
		if (pdfExportView != null) {
			pdfExportView.setExportEnabled(success);
		}
	}

	/**
	 * Inverse of menuTypeForId for the four share items only; downloaded labels are never
	 * returned, and any type outside 1–4 gives 0.
	 */
	private int idForMenuType(int type) {
		return type == 1 ? ViewIds.share_dossier
				: type == 2 ? ViewIds.annotations
						: type == 3 ? ViewIds.export_pdf
								: type == 4 ? ViewIds.mstr_share : 0;
	}

	/**
	 * Looks up project privilege 255 for the dossier's project; gates menu type 4.
	 */
	public static boolean canShareDossier(DossierItem dossier) {
		return PrivilegeManager.getInstance().hasProjectPrivilege(
																  LoginManager.getInstance().getServer(),
																  dossier.getProjectID(),
																  255);
	}

	public void show(AppCompatActivity activity, DossierItem dossier, boolean block, Map<String, Object> options) {
		this.activity = activity;
		this.dossier = dossier;

		if (options != null) {
			// Each key is read independently, for example {"gridCount": 3} gives gridCount 3 and
			// both other counts -1.
			gridCount = options.get("gridCount") instanceof Integer ? (Integer) options.get("gridCount") : -1;
			vizCount = options.get("vizCount") instanceof Integer ? (Integer) options.get("vizCount") : -1;
			nonVizCount = options.get("nonVizCount") instanceof Integer ? (Integer) options.get("nonVizCount") : -1;
		}

		// When nothing is visible the window is not shown, but activity, dossier and the counts
		// are already updated.
		boolean shown = prepareShareMenu(activity, dossier);
		if (!shown) {
			return;
		}

		isLandscape = ScreenUtils.isLandscape(activity);

		View contentView = getContentView();
		// Badges are set only for items that survived the visibility filter.
		if (isItemVisible(3)) {
			setStatusBadge(contentView, "PDF");
		}
		if (isItemVisible(4)) {
			setStatusBadge(contentView, "MSTR");
		}

		// Get position information.
		int[] actualPosition = computeOffsets(activity);
		// Adjust top padding of content view.
		contentView.setPadding(contentView.getPaddingLeft(), actualPosition[1], contentView.getPaddingRight(),
				contentView.getPaddingBottom());
		// Tablets show a top-right popover below the computed top padding; phones show a bottom
		// sheet, where computeOffsets gives 0.
		int popupGravity = ScreenUtils.isTablet(activity) ? Gravity.TOP | Gravity.RIGHT : Gravity.BOTTOM;
		showAtLocation((View) activity.findViewById(android.R.id.content), popupGravity, 0, 0);
		// Make downloaded labels clickable
		bindItemClick(ViewIds.pdf_downloaded);
		// These labels get their own listener, which only notifies clickListener and never
		// dismisses the popup, unlike onClick.
		bindItemClick(ViewIds.mstr_downloaded);
		notifyVisibility(this, block);
		// Dim background
		if (isLandscape) {
			// 0.5 gives an overlay alpha of (int) 127.5 = 127.
			dimBackground(activity, 0.5f);
		}
	}

	/**
	 * Hidden items use GONE so they take no space, and visible ones get the tablet or phone
	 * horizontal padding. For example, when privilege 188 is missing and the handler allows all
	 * items, export_pdf is hidden and 3 is returned.
	 */
	private int applyItemVisibility(AppCompatActivity activity) {
		View contentView = getContentView();

		// What is the padding of share menu items
		int itemSpacing = activity.getResources().getDimensionPixelSize(
																		ScreenUtils.isTablet(activity) ? DimenRes.share_content_horizontal_padding_tablet
																				: DimenRes.share_content_horizontal_padding_phone);

		int visibleCount = 0;
		for (int i = 0; i < shareMenuIds.length; i++) {
			View menuItem = contentView.findViewById(shareMenuIds[i]);
			int itemType = menuTypeForId(shareMenuIds[i]);
			boolean itemEnabled = isItemEnabled(itemType);

			if (itemEnabled && shareActionHandler != null) {
				itemEnabled = shareActionHandler.allowItem(menuItem, itemType);
			}

			menuItem.setVisibility(itemEnabled ? View.VISIBLE : View.GONE);

			if (itemEnabled) {
				menuItem.setPadding(itemSpacing, menuItem.getPaddingTop(), itemSpacing, menuItem.getPaddingBottom());
				visibleCount++;
			}
		}

		return visibleCount;
	}

	/**
	 * Each downloaded label reports the same type as its share item.
	 */
	public static int menuTypeForId(int viewId) {
		// Any other id gives 0, which onClick treats as "ignore".
		return viewId == ViewIds.share_dossier ? 1
				: viewId == ViewIds.annotations ? 2
						: viewId == ViewIds.export_pdf || viewId == ViewIds.pdf_downloaded ? 3
								: viewId == ViewIds.mstr_share || viewId == ViewIds.mstr_downloaded ? 4 : 0;
	}

	/**
	 * Used on tablets; share_content is hidden while the panel is shown, so only one is visible.
	 * The animation is applied only when an activity is stored.
	 */
	private void slideSharePanel(View panel, boolean show) {
		panel.setVisibility(show ? View.VISIBLE : View.GONE);
		if (null != activity) {
			Animation slide = AnimationUtils.loadAnimation(activity, show ? AnimRes.slide_in_right_fast
					: AnimRes.slide_out_right_fast);
			panel.setAnimation(slide);
		}
		getContentView().findViewById(ViewIds.share_content).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public void setPdfDownloadVisible(boolean show) {
		showPanel(pdfExportView, show);
	}

	/**
	 * Phone variant: the whole dossier_share view is hidden while the bottom panel is shown, and
	 * the animation is set before the visibility change.
	 */
	private void slideBottomPanel(View panel, boolean show) {
		if (null != activity) {
			Animation slide = AnimationUtils.loadAnimation(activity, show ? AnimRes.slide_bottom_enter
					: AnimRes.slide_bottom_exit);
			panel.setAnimation(slide);
		}
		panel.setVisibility(show ? View.VISIBLE : View.GONE);
		getContentView().findViewById(ViewIds.dossier_share).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public void closePopup() {
		dismiss();
	}

	/**
	 * Returns {left, top}; left is always 0. On tablets top starts from the top bar height, or
	 * from the web view action bar height when the dossier cannot be viewed, minus dossier_share's
	 * top padding and the overlap dimension; for example 56 - 8 - 4 = 44 px. Phones always get 0.
	 */
	private int[] computeOffsets(AppCompatActivity activity) {
		int[] positions = new int[2];
		int offsetTop = ScreenUtils.getTopBarHeight(activity);
		if (null != dossier && !dossier.canBeViewed()) {
			offsetTop = activity.getResources().getDimensionPixelSize(DimenRes.web_view_actionbar_height);
		}
		int offsetLeft = 0;

		if (ScreenUtils.isTablet(activity)) {
			offsetTop -= getContentView().findViewById(ViewIds.dossier_share).getPaddingTop();
			offsetTop -= activity.getResources().getDimensionPixelSize(DimenRes.rsd_pop_window_top_over_lap);
		} else {
			offsetLeft = 0;
			offsetTop = 0;
		}

		positions[0] = offsetLeft;
		positions[1] = offsetTop;

		return positions;
	}

	/**
	 * A label recorded in dossierLabels with this format wins and gives status 1. Otherwise, with
	 * no notification, status 4 is used if a cached file exists and 0 if not. A notification with
	 * status 4 and no cached file also gives 0, and any other notification passes its own status
	 * and progress.
	 */
	private void setStatusBadge(View anchorView, String format) {
		if (dossier != null
				&& DossierDownloadManager.dossierLabels.containsKey(dossier)
				&& DossierDownloadManager.dossierLabels.get(dossier).equals(format)) {
			ShareHelper.updateExportViews(dossier, anchorView, 1, 0, format);
		} else {
			DownloadNotification notification = dossier == null ? null
					: DownloadNotification.findDownload(dossier.getTargetID(), format);
			if (notification == null
					|| (notification.getDownloadStatus() == 4 && !FileManager
							.hasCachedFile(dossier, format))) {
				if (dossier != null && FileManager.hasCachedFile(dossier, format)) {
					ShareHelper.updateExportViews(dossier, anchorView, 4, 0, format);
				} else {
					ShareHelper.updateExportViews(dossier, anchorView, 0, 0, format);
				}
			} else {
				ShareHelper.updateExportViews(dossier, anchorView, notification.getDownloadStatus(),
						notification.getDownloadProgress(), format);
			}
		}
	}

	/**
	 * Views that are not in the content are skipped; the listener only forwards the menu type and
	 * never dismisses.
	 */
	public void bindItemClick(final int resourceId) {
		View view = getContentView().findViewById(resourceId);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onItemClicked(v, menuTypeForId(v.getId()));
					}
				}
			});
		}
	}

	/**
	 * Replaces any previous content view, and the fresh view is built for the given dossier.
	 * Focusable plus outside-touchable lets a tap outside close the popup. The layout must contain
	 * the four share ids and pdf_download_view, since their lookups are used directly.
	 */
	private void initContent(AppCompatActivity activity, DossierItem dossier) {
		ShareDossierInviteView inviteview = new ShareDossierInviteView(activity, dossier);
		inviteview.setAttachedPopupWindow(this);
		setContentView(inviteview);

		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getContentView().setVisibility(View.VISIBLE);

		for (int i = 0; i < shareMenuIds.length; i++) {
			getContentView().findViewById(shareMenuIds[i]).setOnClickListener(this);
		}

		// Prepare pdf status panel
		pdfExportView = (PDFExportView) getContentView().findViewById(ViewIds.pdf_download_view);
		pdfExportView.setAttachPop(this);
	}

	/**
	 * Uses the stored activity, so show must have run.
	 */
	public void showPanel(View panel, boolean show) {
		if (!ScreenUtils.isTablet(activity)) {
			slideBottomPanel(panel, show);
		} else {
			slideSharePanel(panel, show);
		}
	}

	/**
	 * Existing overlay drawables are cleared first, so repeated calls replace the dim instead of
	 * stacking it. The drawable covers the full screen in the primary text color at alpha 255 ×
	 * amount.
	 */
	public void dimBackground(Activity activity, float amount) {
		final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		root.getOverlay().clear();
		ColorDrawable dim = new ColorDrawable(activity.getResources().getColor(ColorRes.color_primary_text));
		dim.setBounds(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
		dim.setAlpha((int) (255 * amount));
		root.getOverlay().add(dim);
	}

	/**
	 * No-op when show never stored an activity.
	 */
	public void clearOverlay() {
		if (activity == null) {
			return;
		}
		final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		root.getOverlay().clear();
	}

	public void showShareDialog(FragmentManager fm) {
		showShareDialogWithBookmark(fm, null);
	}

	/**
	 * When sharing is not allowed for the project, a dossier link is shared instead and no dialog
	 * opens.
	 */
	public void showShareDialogWithBookmark(FragmentManager fm, String bookmarkId) {
		if (fm == null || this.dossier == null) {
			return;
		}

		if (!InviteUserController.isShareAllowed(MstrApplication.getInstance().getServerInfo(), dossier.getProjectID())) {
			ShareHelper.shareDossierLink(MstrApplication.getInstance().getServerInfo(), activity,
					new DossierDisplayInfo(dossier, null), null);
			return;
		}

		JSONArray touchedMembers = new JSONArray();
		try {
			// Bookmark infos come only from the current controller when the dossier cannot be
			// viewed; otherwise, and on a JSON error, the list stays empty.
			if (!dossier.canBeViewed() && DossierWebFragment.currentDossierController != null) {
				touchedMembers = DossierWebFragment.currentDossierController.getBookmarkInfos();
			} else {
				touchedMembers = new JSONArray("[]");
			}
		} catch (JSONException e) {
			MstrLog.ignoreThrowable(e);
		}

		shareDialog = ShareDossierDialog.newInstance(new DossierDisplayInfo(dossier, null), touchedMembers);
		shareDialog.setSearchTerm(bookmarkId);
		// After the state is saved, the dialog is created and kept in shareDialog but not shown.
		if (!fm.isStateSaved()) {
			shareDialog.show(fm, "ShareDossierDialog");
		}
	}
	
	/**
	 * Returns null if either argument is null. The callback ignores calls once the activity is
	 * gone or finishing, and ignores empty or malformed params. For example
	 * {"isIncludeBM":true,"bookmarkId":"b1"} sets this popup's dossier and opens the dialog
	 * searching "b1", while isIncludeBM false does nothing.
	 */
	public DossierJsBridge.ActionCallback createBookmarkCallback(final DossierWebFragment dossierWebFragment, final DossierItem dossier) {
		if (dossierWebFragment == null || dossier == null) {
			return null;
		}
		DossierJsBridge.ActionCallback bookmarkStatusCallback = new DossierJsBridge.ActionCallback() {

			@Override
			public void handleParams(String params) {
				Activity activity = dossierWebFragment.getActivity();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				if (TextUtils.isEmpty(params)) {
					return;
				}
				try {
					JSONObject paramsJson = new JSONObject(params);
					Boolean isIncludeBM = paramsJson.optBoolean("isIncludeBM", false);
					String bookmarkId = isIncludeBM ? paramsJson.optString("bookmarkId", "") : null;
					if (TextUtils.isEmpty(bookmarkId)) {
						return;
					}
					SharePopupWindow.this.dossier = dossier;
					showShareDialogWithBookmark(dossierWebFragment.getFragmentManager(), bookmarkId);
				} catch (JSONException e) {
					// Malformed params are ignored
				}

			}
		};
		return bookmarkStatusCallback;
	}
}
