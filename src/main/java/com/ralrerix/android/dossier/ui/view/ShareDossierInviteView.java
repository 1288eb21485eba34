/*
 * Builds the content of a share popup whose invite panel lets the user search for users, select
 * them and send invitations through a UserListAdapter. The panel shows one of three state views:
 * the invite form, an exception view, or a loading view. Which one it shows, and whether the form
 * is enabled, depends on network reachability and the collaboration managers' state. While
 * attached to a window, the view listens to network changes, collaboration events and global
 * layout passes; it uses the layout passes to detect the soft keyboard and resize the popup. The
 * adapter reports selection, count and load changes back through UserListListener callbacks, and
 * reports invitation outcomes through onResult. setAttachedPopupWindow must be called before
 * resizePopup, dismissPopup or an animated setInviteVisible can act on the popup.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.adapters.UserListAdapter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.ui.view.SharePopupWindow;
import com.ralrerix.android.ui.view.authentication.BackAwareEditText;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDossierInviteView extends RelativeLayout implements View.OnClickListener,
												  UserListAdapter.UserListListener,
												  InviteUserController.ResultCallback,
												  NetworkChangeReceiver.NetworkConnectivityListener,
												  CollaborationManager.CollaborationListener
{
	/**
	 * initViews makes this view the click listener of every id in this array, and onClick then
	 * dispatches on the id of the clicked view.
	 */
	private static final int[] searchViewIds = {R.id.user_search_layout,
										   R.id.view_selected_layout,
										   R.id.user_search_layout_extended,
										   R.id.back_in_search,
										   R.id.invite_user_search_area,
										   R.id.cross_in_search,
										   R.id.user_deselect_all,
										   R.id.invite_user_text
										  };

	/**
	 * The constructor casts the context to AppCompatActivity, so the view must be created with an
	 * activity. The activity supplies resources, system services, the content view for keyboard
	 * detection and the support action bar used by resizePopup.
	 */
	private AppCompatActivity activity;
	/**
	 * The constructor value is handed to the adapter in initViews. applyPopoverStyle reads this
	 * field to choose between the document and dossier icon and label.
	 */
	private DossierItem dossierInfo;

    private View shareTitleBar;
    private TextView shareTitle;
	private View cardView;

	private ViewGroup invitePanel;
	/**
	 * Shows a state chosen by the integer passed to showType. In this class, 0 is used for a sent
	 * invitation, 1 for no network, 2 for a collaboration error, 3 for a timeout and 4 for a
	 * missing session.
	 */
	private InviteUserExceptionView exceptionView;
	private View loadingView;

	private ViewGroup inviteLayout, userSearchLayout, selectedLayout;
	private LinearLayout userSearchLayoutExtended;
	private IconFontTextView backInSearch;
	private BackAwareEditText searchArea;
	private Switch selectedCheckbox;
	private TextView deselectAllView, inviteText;
	private RelativeLayout inviteButton;
	private ProgressWheel progressWheel;
	private PopupWindow popupWindow;

	/**
	 * Created only once in initViews. It holds the user list, the selection and the search, and it
	 * receives this view both as its listener and as the result callback for invitations.
	 */
	private UserListAdapter inviteUserPresenter;

	/**
	 * Set when the search field is tapped or the keyboard is requested. While it is true,
	 * onTouchEvent spends the next unhandled touch on hiding the keyboard instead of dismissing
	 * the popup.
	 */
	private boolean searchFocused = false;
	/**
	 * Remembers across layout passes that the keyboard was seen, so the listener can react once
	 * when it goes away.
	 */
	private boolean keyboardVisible = false;
	/**
	 * Holds the listener while the view is attached; it is null otherwise, so
	 * unregisterLayoutListener knows whether there is anything to remove.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;

	/**
	 * Set when an invitation fails with an authentication response. The next onResetChanged(true)
	 * then resends the selected users.
	 */
	private boolean authFailed = false;
	/**
	 * Created lazily by onReconnected and reused afterwards, so removeCallbacks can cancel a
	 * pending delayed error check.
	 */
	private Runnable retryRunnable = null;
	/**
	 * A one-shot flag: afterTextChanged skips beginSearch while it is set and clears it after
	 * every text change. Only the edit that immediately follows setting it is skipped.
	 */
	private boolean suppressSearch = false;

	/**
	 * showOnlyView makes exactly one of these three views visible and hides the other two.
	 */
	private View[] stateViews;

	public ShareDossierInviteView(Context context, DossierItem dossierItem)
	{
		super(context);
		this.activity = (AppCompatActivity) context;
		this.dossierInfo = dossierItem;
		this.initViews();
		// The listeners are added on attach and removed on detach. This way the application and
		// manager singletons do not keep calling a view that has left its window.
		this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				MstrApplication.getInstance().addNetworkListener(ShareDossierInviteView.this);
				CollaborationManager.getInstance().addListener(ShareDossierInviteView.this);
				ShareDossierInviteView.this.registerLayoutListener();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				MstrApplication.getInstance().removeNetworkListener(ShareDossierInviteView.this);
				CollaborationManager.getInstance().removeListener(ShareDossierInviteView.this);
				ShareDossierInviteView.this.unregisterLayoutListener();
			}
		});
	}

	private void setOfflineIndicatorVisible(boolean visible) {
		View offlineIndicator = this.findViewById(R.id.dossier_offline_indicator);
		offlineIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each layout pass compares the root height with the visible display frame twice: once for the
	 * activity content (heightDiff) and once for this view (realVisibleHeight). For example, a
	 * 2000 px root with a 1200 px visible frame gives heightDiff 800, which is above 2000/4 = 500,
	 * so the keyboard counts as shown.
	 */
	private void registerLayoutListener() {
		final View decorView = activity.findViewById(android.R.id.content);
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				final Context context = (Context) activity;
				Rect rect = new Rect();
				// getWindowVisibleDisplayFrame excludes the area covered by the soft keyboard and
				// system bars, so the difference from the root height measures what they hide.
				decorView.getWindowVisibleDisplayFrame(rect);
				int activityVisibleHeight = rect.height();
				int heightDiff = decorView.getRootView().getHeight() - activityVisibleHeight;

				Rect result = new Rect();
				ShareDossierInviteView.this.getWindowVisibleDisplayFrame(result);
				double visibleHeight = result.height();
				int realVisibleHeight = ShareDossierInviteView.this.getRootView().getHeight() - (int)visibleHeight;

				final int systemBarHeight = ScreenUtils.getSystemBarHeight((Context) activity);

				// a height difference above a quarter of the screen means the keyboard is shown
				if (heightDiff > ScreenUtils.getScreenHeight((Context) activity) / 4)
				{
					ShareDossierInviteView.this.keyboardVisible = true;
				}
				else if (ShareDossierInviteView.this.keyboardVisible)
				{
					// Runs only on the pass where the keyboard goes from shown to hidden. On
					// phones with the invite panel open, the popup is refreshed in place: the -1
					// width and height keep its current size.
					if (ScreenUtils.isPhone(context) && ShareDossierInviteView.this.invitePanel.getVisibility() == View.VISIBLE)
					{
						ShareDossierInviteView.this.popupWindow.update(0, 0, -1, -1, true);
						// If this view is obscured by no more than the system bar, the popup is
						// resized back to full screen after the keyboard closes.
						if (realVisibleHeight <= systemBarHeight) {
							ShareDossierInviteView.this.resizePopup();
						}
					}
					ShareDossierInviteView.this.keyboardVisible = false;
				}

				// Independent of keyboard state: whenever more than the system bar height of this
				// view is hidden, the popup is stretched again.
				if (Math.abs(realVisibleHeight) > ScreenUtils.getSystemBarHeight((Context) activity))
				{
					ShareDossierInviteView.this.resizePopup();
				}
			}
		};
		// The listener is attached to the content view's observer, so unregisterLayoutListener
		// must remove it from that same view's observer.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	/**
	 * Does nothing when no listener is registered; clearing the field makes a repeated detach a
	 * no-op.
	 */
	private void unregisterLayoutListener() {
		if (globalLayoutListener != null) {
			View decorView = activity.findViewById(android.R.id.content);
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			globalLayoutListener = null;
		}
	}


	/**
	 * While the form is on screen, reconnection is reported as a banner over the form; otherwise
	 * the loading view takes the panel.
	 */
	private void showConnectingState() {
		if (inviteLayout.isShown()) { // form is visible - show the banner
			View divider = findViewById(R.id.invite_user_divider);
			// The margin places the banner's bottom edge on the divider. For example, a title
			// height of 56, a divider top of 120 and a banner height of 40 give 56 + 120 - 40 =
			// 136.
			int topMargin = activity.getResources().getDimensionPixelSize(R.dimen.invite_user_title_height) +
				divider.getTop() -
				activity.getResources().getDimensionPixelSize(R.dimen.dossier_banner_message_height);
			BannerUtils.showNetworkStatusBanner(activity, invitePanel, topMargin,
				activity.getString(R.string.CONNECTING_TO_SERVER), 0L, null);
		} else { // show loading view
			showOnlyView(loadingView);
		}
	}

	private void showInternalError() {
		showExceptionState(4);
	}

	/**
	 * On the form, the error banner is added only if one with the same message is not already
	 * shown, and the form is dimmed and disabled. Otherwise, the exception view replaces the form
	 * and any banner is removed.
	 */
	private void showCollaborationError() {
		if (inviteLayout.isShown()) { // form is visible - show the banner
			if (!BannerUtils.hasBannerWithMessage(invitePanel, R.string.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN)) {
				BannerUtils.showErrorBannerWithAction(activity, invitePanel,
					activity.getResources().getDimensionPixelSize(R.dimen.invite_user_title_height),
					activity.getString(R.string.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN),
					new BannerUtils.ActionCallback() {
						@Override
						public void onAction() {
							// The banner action starts an email to report the server problem,
							// using the helper's own recipients and text.
							ErrorEmailHelper.sendServerDownEmail((Context) activity);
						}
					}, null);
			}
			setInviteLayoutEnabled(false);
		} else { // show exception view
			showExceptionState(2);
			BannerUtils.dismissBanner(invitePanel, (BannerUtils.DismissCallback)null);
		}
	}

	/**
	 * Unlike the collaboration error, the timeout banner leaves the form enabled. Its retry action
	 * calls refreshConnectionState.
	 */
	private void showTimeoutError() {
		if (inviteLayout.isShown()) { // form is visible - show the banner
			if (!BannerUtils.hasBannerWithMessage(invitePanel, R.string.CONNECTION_TIMEOUT)) {
				BannerUtils.showBanner(activity, invitePanel,
					activity.getResources().getDimensionPixelSize(R.dimen.invite_user_title_height),
					8,
					activity.getString(R.string.CONNECTION_TIMEOUT),
					activity.getString(R.string.RETRY),
					0L, null, null, new BannerUtils.RetryCallback() {
						@Override
						public void onRetry() {
							refreshConnectionState();
						}
					});
			}
		} else { // show exception view
			showExceptionState(3);
			BannerUtils.dismissBanner(invitePanel, (BannerUtils.DismissCallback)null);
		}
	}

	/**
	 * Touches over a disabled invite form are consumed here, before any child sees them, so the
	 * list and search cannot be used. A banner drawn over the form stays tappable because touches
	 * on it are excluded.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean bannerTouched = false;
		if (BannerUtils.hasBanner(invitePanel)) {
			// Raw coordinates are used because the banner and the form are tested by their screen
			// position rather than by coordinates local to this view.
			bannerTouched = ScreenUtils.isPointInView(event.getRawX(),
						event.getRawY(), invitePanel.findViewById(BannerUtils.getBannerLayoutId()));
		}

		// swallow touches on the disabled invite layout
		if (inviteLayout != null && !bannerTouched && inviteLayout.getVisibility() == View.VISIBLE
			&& invitePanel.getVisibility() == View.VISIBLE
			&& !inviteLayout.isEnabled()
			&& ScreenUtils.isPointInView(event.getRawX(),
				event.getRawY(), inviteLayout))
		{
			return true;
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Switches the share card between popover styling (header colour, elevation, rounded corners,
	 * right margin, hidden icons) and flat styling. It then sets the share icon and label by
	 * whether dossierInfo is a document.
	 */
	public void applyPopoverStyle()
	{
		boolean isPopoverStyle = ScreenUtils.usePopoverStyle((Context) activity);

		shareTitleBar.setBackgroundColor(isPopoverStyle ? activity.getResources().getColor(R.color.color_popup_header) : activity.getResources().getColor(R.color.color_primary_popover));
		shareTitleBar.setElevation(isPopoverStyle ? activity.getResources().getDimensionPixelSize(R.dimen.popover_first_elevation) : 0);

		shareTitle.setTextColor(ScreenUtils.usePopoverStyle((Context) activity) ? activity.getResources().getColor(R.color.color_popup_header_text) : activity.getResources().getColor(R.color.color_secondary_text));
		((CardView) cardView).setCardElevation(isPopoverStyle ? activity.getResources().getDimensionPixelSize(R.dimen.popover_first_elevation) : 0);
		((CardView) cardView).setRadius(isPopoverStyle ? activity.getResources().getDimensionPixelSize(R.dimen.rsd_more_menu_pop_round_radius) : 0);
		((CardView) cardView).setUseCompatPadding(isPopoverStyle);
		// The card is forced to full width; only the right margin differs between the two styles.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.rightMargin = isPopoverStyle ? activity.getResources().getDimensionPixelSize(R.dimen.edge_popover_padding) : 0;
		cardView.findViewById(R.id.tv_export_pdf_icon).setVisibility(isPopoverStyle ? View.GONE : View.VISIBLE);
		cardView.findViewById(R.id.annotation_icon).setVisibility(isPopoverStyle ? View.GONE : View.VISIBLE);

		// Share Icon & Text
		TextView shareIcon = (IconFontTextView) cardView.findViewById(R.id.tv_share_dossier_icon);
		TextView shareText = (TextView) cardView.findViewById(R.id.share_dossier_tv);
		shareIcon.setVisibility(isPopoverStyle ? View.GONE : View.VISIBLE);
		if(dossierInfo != null && dossierInfo.isDocument())
		{
			shareIcon.setText(R.string.icon_rsd);
			shareText.setText(R.string.SHARE_DOCUMENT);
		}
		else
		{
			shareIcon.setText(R.string.dossier_no_image);
			shareText.setText(R.string.SHARE_DOSSIER);
		}
		cardView.findViewById(R.id.tv_share_dossier_icon).setVisibility(isPopoverStyle ? View.GONE : View.VISIBLE);
		cardView.findViewById(R.id.tv_share_mstr_file).setVisibility(isPopoverStyle ? View.GONE : View.VISIBLE);
		// Mutates the panel's existing layout params in place, so the new size applies on the
		// panel's next layout pass.
		invitePanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		invitePanel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * Phones only. The view and the popup are made full size, and the popup is moved so it covers
	 * the action bar.
	 */
	public void resizePopup()
	{
		if (ScreenUtils.isPhone((Context) activity))
		{
			ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
			if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT)
			{
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				this.setLayoutParams(layoutParams);
			}
			this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

			// A negative y offset of one action bar height lifts the popup over the action bar's
			// custom view, which serves as its anchor. The -1 width and height keep the
			// MATCH_PARENT sizes set just above.
			int offset = ScreenUtils.getActionBarHeight(activity);
			this.popupWindow.update(activity.getSupportActionBar().getCustomView(), 0, - offset, -1, -1);
		}
	}

	/**
	 * Dispatches on the ids in searchViewIds.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.user_search_layout)
		{
			// Tapping the compact search bar opens the extended search bar, focuses the field,
			// shows the search hint and raises the keyboard.
			setSearchMode(true);
			this.searchArea.requestFocus();
			setSearchRemindVisible(true);
			showSearchKeyboard();
		}
		else if(id == R.id.back_in_search)
		{
			setSearchMode(false);
			hideKeyboard();

			// setSearchMode(false) has already left the switch unchecked, because search mode
			// unchecks it. Checking it again therefore fires its listener, which shows the
			// selected users. With nothing selected, the recent users are reloaded instead.
			if (inviteUserPresenter.getSelectedCount() > 0) {
				selectedCheckbox.setChecked(true);
			} else {
				setSearchRemindVisible(true);
				inviteUserPresenter.loadRecentUsers(true);
			}
		}
		else if (id == R.id.cross_in_search)
		{
			// suppressSearch is not set here, so clearing the text also starts a search with an
			// empty keyword through afterTextChanged.
			this.searchArea.setText("");
		}
		else if(id == R.id.invite_user_search_area)
		{
			this.searchFocused = true;
		}
		else if (id == R.id.user_deselect_all)
		{
			inviteUserPresenter.removeAllSelections();
		}
		else if (id == R.id.invite_user_text)
		{
			inviteSelectedUsers();
		}
	}

	/**
	 * Ignored while the invite panel is hidden.
	 */
	@Override
	public void onNetworkConnectivityChanged(boolean isConnected) {
		if (invitePanel.getVisibility() != View.VISIBLE) {
			return;
		}
		final Context context = (Context) activity;
		// The offline indicator is shown only on phones while the network is down.
		setOfflineIndicatorVisible(!isConnected && ScreenUtils.isPhone(context));
		if (isConnected) {
			// Reconnecting only shows the connecting state; the form is re-enabled later by
			// onResetChanged(true).
			showConnectingState();
		} else {
			if (inviteLayout.isShown()) { // form is visible - dismiss the banner
				// The banner is removed without animation and the form is disabled. With no form
				// on screen, exception type 1 is shown instead.
				BannerUtils.dismissBannerOptionallyAnimated(invitePanel, null, false);
				setInviteLayoutEnabled(false);
			} else { // show exception view
				showExceptionState(1);
			}
		}
	}

	/**
	 * Receives only touches that no child consumed. While the search field is focused, such a
	 * touch just hides the keyboard. Otherwise, an ACTION_DOWN outside the card and the open panel
	 * dismisses the popup.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(this.searchFocused)
		{
			this.hideKeyboard();
			return true;
		}

		if(!isTouchInsideViews(event) && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			dismissPopup();
		}
		return super.onTouchEvent(event);
	}

	public void setAttachedPopupWindow(PopupWindow popupWindow)
	{
		this.popupWindow = popupWindow;
	}

	public void setDossierInfo(DossierItem dossierInfo)
	{
		this.dossierInfo = dossierInfo;
	}

	public void setCrossVisible(boolean visible)
	{
		View crossView = this.findViewById(R.id.cross_in_search);
		crossView.setVisibility(visible ? VISIBLE : GONE);
	}

	void dismissPopup()
	{
		if(this.popupWindow != null)
		{
			this.popupWindow.dismiss();
		}
	}

	/**
	 * Hides keyboard and clears the search focus flag.
	 */
	public void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) this.activity
										.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in this window provides a valid token; the back-in-search button is used for
		// it.
		inputMethodManager.hideSoftInputFromWindow(backInSearch.getWindowToken(), 0);
		this.searchFocused = false;
	}

	/**
	 * Order matters here. The adapter exists before the layout is inflated, and stateViews is
	 * built only after all three of its views are found. Click listeners for searchViewIds are
	 * added last, once every target view exists.
	 */
	void initViews()
	{
		if (this.inviteUserPresenter == null)
		{
			this.inviteUserPresenter = new UserListAdapter(this.dossierInfo, false, false);
			this.inviteUserPresenter.setListener(this);
		}

		LayoutInflater.from(this.getContext()).inflate(R.layout.dossier_share, this, true);

        this.shareTitleBar = findViewById(R.id.share_title_bar);
        this.shareTitle = (TextView) findViewById(R.id.tv_share_title);

		this.invitePanel = (ViewGroup) findViewById(R.id.invite_user_panel);
		this.invitePanel.setVisibility(View.GONE);

		ViewGroup pdfLayout = (ViewGroup) findViewById(R.id.pdf_download_view);

		TextView backView = (TextView) findViewById(R.id.back_in_invite_user);
		final boolean isPopoverStyle = ScreenUtils.usePopoverStyle((Context) this.activity);
		// In popover style the button returns to the share card; otherwise it closes the popup.
		backView.setText(isPopoverStyle ? R.string.back_button : R.string.rsd_close_button);

		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(isPopoverStyle)
				{
					ShareDossierInviteView.this.setInviteVisible(false, true);
				}
				else
				{
					dismissPopup();
				}
				hideKeyboard();
			}
		});

		this.cardView = findViewById(R.id.dossier_share);

		boolean isPhoneDevice = ScreenUtils.isPhone(getContext());
		// Phones and tablets use different horizontal padding for the form. The title keeps its
		// own left padding but uses the same right padding.
		int horizontalPadding = getContext().getResources().getDimensionPixelSize(isPhoneDevice ?
				R.dimen.share_content_horizontal_padding_phone :
				R.dimen.share_content_horizontal_padding_tablet);

		this.inviteLayout = (LinearLayout) findViewById(R.id.invite_user_layout);
		this.inviteLayout.setPadding(horizontalPadding, this.inviteLayout.getPaddingTop(),
				horizontalPadding, this.inviteLayout.getPaddingBottom());

		int titlePaddingLeft = getContext().getResources().getDimensionPixelSize(isPhoneDevice ?
				R.dimen.invite_user_title_left_padding_phone :
				R.dimen.invite_user_title_left_padding_tablet);
		View title = findViewById(R.id.invite_user_title);
		title.setPadding(titlePaddingLeft, title.getPaddingTop(),
				horizontalPadding, title.getPaddingBottom());

		this.exceptionView = (InviteUserExceptionView) findViewById(R.id.invite_user_exception_layout);
		this.exceptionView.setParentView(this);

		this.loadingView = findViewById(R.id.invite_user_loading);

		this.stateViews = new View[] { this.inviteLayout, this.exceptionView,
			this.loadingView
		};

		this.userSearchLayout = (LinearLayout) findViewById(R.id.user_search_layout);
		this.selectedLayout = (LinearLayout) findViewById(R.id.view_selected_layout);
		this.selectedCheckbox = (Switch) findViewById(R.id.selected_checkbox_in_search);
		// Checking the switch lists only the selected users and hides the search hint; unchecking
		// it reloads the recent users.
		this.selectedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ShareDossierInviteView.this.inviteUserPresenter.showSelected();
					ShareDossierInviteView.this.setSearchRemindVisible(false);
				} else {
					ShareDossierInviteView.this.inviteUserPresenter.loadRecentUsers(false);
				}
			}
		});
		this.userSearchLayoutExtended = (LinearLayout) findViewById(R.id.user_search_layout_extended);
		this.backInSearch = (IconFontTextView) findViewById(R.id.back_in_search);
		this.searchArea = (BackAwareEditText) findViewById(R.id.invite_user_search_area);
		this.searchArea.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String keyword = s.toString();
				// The clear button is shown only while the field has text.
				setCrossVisible(keyword != null && keyword.length() != 0);
				// Each edit starts a search through beginSearch, except the one edit that
				// suppressSearch skips.
				if(!suppressSearch) {
					inviteUserPresenter.beginSearch(keyword);
				}
				suppressSearch = false;
			}
		});
		this.searchArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard search action hides the keyboard and calls search with the current
				// text directly, separately from the per-edit beginSearch.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					inviteUserPresenter.search(searchArea.getText().toString());
					return true;
				}
				return false;
			}
		});
		DossierUserListView listView = (DossierUserListView) findViewById(R.id.dossier_user_list_view);

		// The list view and the adapter are linked in both directions, so the adapter can update
		// the list it feeds.
		listView.setUserListAdapter(this.inviteUserPresenter);
		this.inviteUserPresenter.setListView(listView);

		this.deselectAllView = (TextView) findViewById(R.id.user_deselect_all);
		this.inviteButton = (RelativeLayout) findViewById(R.id.invite_user_button);
		this.inviteText = (TextView) findViewById(R.id.invite_user_text);
		this.progressWheel = (ProgressWheel) findViewById(R.id.invite_user_progress_wheel);

		for (int i = 0; i < searchViewIds.length; i++) {
			findViewById(searchViewIds[i]).setOnClickListener(this);
		}
	}

	/**
	 * Clears the selection, redraws the list, shows the form and opens the invite panel without
	 * animation.
	 */
	void resetState() {
		this.inviteUserPresenter.clearSelection();
		this.inviteUserPresenter.notifyDataSetChanged();
		this.showInviteResult(false, 0);
		setInviteVisible(true, false);
	}

	/**
	 * Sets the visibility of search remind(empty)TextView.
	 */
	public void setSearchRemindVisible(final boolean isVisible) {
		// Showing the form comes first, even when the hint visibility does not change.
		showOnlyView(inviteLayout);

		final View searchRemindView = findViewById(R.id.start_search_remind_layout);
		int visibility = isVisible ? View.VISIBLE : View.GONE;
		// The runnable is queued only when the visibility actually changes; bringToFront keeps the
		// hint drawn above the list.
		if (searchRemindView.getVisibility() == visibility) {
			return;
		}
		UiThread.runOnUiThread(new Runnable() {
			public void run() {
				searchRemindView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				searchRemindView.bringToFront();
			}
		});
	}

	/**
	 * Shows the keyboard for the search area and sets the search focus flag.
	 */
	public void showSearchKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) this.activity
												.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(this.searchArea, 0);
		this.searchFocused = true;
	}

	/**
	 * Called by the timeout banner's retry action. When the manager is idle, the pending delayed
	 * error check is cancelled, the connecting state is shown and a reconnect is requested. When
	 * it is not idle, the form is simply shown.
	 */
	void refreshConnectionState() {
		if (CollaborationManager.getInstance().isIdle()) {
			if (retryRunnable != null) {
				this.removeCallbacks(retryRunnable);
			}
			showConnectingState();
			CollaborationManager.getInstance().reconnectIfNeeded();
		} else {
			showOnlyView(inviteLayout);
		}
	}

	private void showExceptionState(int state)
	{
		showOnlyView(exceptionView);
		exceptionView.showType(state);
	}

	/**
	 * While the invite panel is hidden, only the share card counts as inside; once the panel is
	 * open, the panel counts too.
	 */
	boolean isTouchInsideViews(MotionEvent event)
	{
		if(invitePanel.getVisibility() != View.VISIBLE)
		{
			return ScreenUtils.isPointInView(event.getRawX(), event.getRawY(), this.cardView);
		}
		else
		{
			return ScreenUtils.isPointInView(event.getRawX(), event.getRawY(), this.invitePanel)
					|| ScreenUtils.isPointInView(event.getRawX(), event.getRawY(), this.cardView);
		}

	}

	/**
	 * Passing true shows the busy state, not an enabled button. The text is hidden, the background
	 * alpha drops to 166 of 255, and the progress wheel is shown at the button's current width.
	 */
	public void setInviteButtonEnabled(boolean shouldShow)
	{
		this.inviteButton.getBackground().setAlpha(shouldShow ? 166 : 255);
		this.inviteText.setVisibility(shouldShow ? GONE : View.VISIBLE);
		if (shouldShow) {
			ViewGroup.LayoutParams layoutParams = this.progressWheel.getLayoutParams();
			layoutParams.width = this.inviteButton.getWidth();
			this.progressWheel.setLayoutParams(layoutParams);
		}
		this.progressWheel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Disabling also unchecks the switch. If it was checked, its listener then reloads the recent
	 * users.
	 */
	public void setSelectedEnabled(boolean enabled)
	{
		((TextView) this.findViewById(R.id.view_selected_text)).setTextColor(this.getResources().getColor(enabled ?
						R.color.color_primary_text : R.color.color_hint));
		this.selectedCheckbox.setEnabled(enabled);
		this.selectedCheckbox.setAlpha(enabled ? 1.0f : 0.4f);
		if (!enabled) {
			this.selectedCheckbox.setChecked(false);
		}
	}

	/**
	 * Ignored while the panel is hidden or the network is unreachable. Each call postpones the
	 * check by one second, so a burst of calls leads to a single check, one second after the last
	 * call.
	 */
	@Override
	public void onReconnected() {
		if (invitePanel.getVisibility() != View.VISIBLE || !MstrApplication.getInstance().isNetworkReachable()) {
			return;
		}
		if (retryRunnable == null) { // show the error after a one second delay
			retryRunnable = new Runnable() {
				public void run() {
					// At run time the check disables the form. It then shows the timeout error if
					// the manager timed out, or the collaboration error if it is idle.
					if (!MstrApplication.getInstance().isNetworkReachable()) { // we are offline - no meaning to wait for collaboration
						return;
					}
					setInviteLayoutEnabled(false);
					CollaborationManager manager = CollaborationManager.getInstance();
					if (manager.isTimedOut()) {
						showTimeoutError();
					} else	if (manager.isIdle()) {
						showCollaborationError();
					}
				}
			};
		}
		this.removeCallbacks(retryRunnable);
		this.postDelayed(retryRunnable, 1000);
	}

	/**
	 * Swaps the compact and extended search bars and hides the selected-users row while searching.
	 * The field is cleared in both directions.
	 */
	public void setSearchMode(boolean searchMode)
	{
		this.userSearchLayout.setVisibility(searchMode ? GONE : View.VISIBLE);
		this.userSearchLayoutExtended.setVisibility(searchMode ? View.VISIBLE : GONE);
		this.setSelectedVisible(!searchMode);
		this.suppressSearch = true; // will suppress 1 call of beginSearch on inviteUserPresenter by setText below
		this.searchArea.setText("");
	}

	/**
	 * The enabled flag is what dispatchTouchEvent tests to swallow touches; the 0.4 alpha only
	 * shows it.
	 */
	private void setInviteLayoutEnabled(boolean enabled)
	{
		this.inviteLayout.setAlpha(enabled ? 1.0f : 0.4f);
		this.inviteLayout.setEnabled(enabled);
	}

	public void setDeselectAllEnabled(boolean enabled)
	{
		this.deselectAllView.setEnabled(enabled);
		this.deselectAllView.setTextColor(MstrApplication.getInstance().getResources().getColor(enabled ?
				R.color.color_primary_theme : R.color.color_hint));
	}

	/**
	 * Hiding the row unchecks the switch. Showing it keeps whatever state the switch already had.
	 */
	public void setSelectedVisible(boolean visible)
	{
		this.selectedCheckbox.setChecked(visible && this.selectedCheckbox.isChecked());
		this.selectedLayout.setVisibility(visible ? View.VISIBLE : GONE);
	}

	/**
	 * Ignored while the panel is hidden. Going online re-enables the form and dismisses any
	 * banner. Going offline takes the same delayed error path as onReconnected.
	 */
	@Override
	public void onResetChanged(boolean online) {
		if (invitePanel.getVisibility() != View.VISIBLE) {
			return;
		}
		final boolean visible = inviteLayout.getVisibility() == View.VISIBLE;
		if (online) {
			setInviteLayoutEnabled(true);
			if (!visible) { // show invite layout
				// setInviteVisible also clears the selection and resets search mode. When the form
				// was hidden, the authFailed retry below runs after that reset.
				setInviteVisible(true, false);
			}
			if (authFailed) { // try again to invite the selected users
				inviteSelectedUsers();
			}
			BannerUtils.dismissBanner(invitePanel, (BannerUtils.DismissCallback)null);
		} else {
			onReconnected();
		}
	}

	/**
	 * The busy state is shown only when the adapter accepts the submission; onResult clears it.
	 */
	public void inviteSelectedUsers()
	{
		// This view is passed as the ResultCallback, so the outcome reaches onResult; a false
		// return leaves the button unchanged.
		if (inviteUserPresenter.inviteUsers(this))
		{
			setInviteButtonEnabled(true);
		}
	}

	/**
	 * Showing the panel resets it: the result view is hidden, search mode is left, the selection
	 * is cleared, the button reads INVITE, the selected switch is disabled and banners are
	 * removed. It then picks the state to show. Hiding the panel only changes its visibility.
	 */
	public void setInviteVisible(boolean isVisible, boolean animated)
	{
		if (isVisible) {
			if (invitePanel.getVisibility() != View.VISIBLE) {
				if (animated) {
					((SharePopupWindow) popupWindow).showPanel(invitePanel, true);
				} else {
					invitePanel.setVisibility(View.VISIBLE);
				}
			}

			// The form starts disabled unless the cache CollaborationManager reports that it can
			// connect.
			setInviteLayoutEnabled(CollaborationManager.getInstance().isConnectable());
			boolean isInviteSucessShow = false;
			showInviteResult(isInviteSucessShow, 0);
			setSearchMode(false);
			this.inviteUserPresenter.clearSelection();
			this.updateInviteButton(0);
			this.setSelectedEnabled(false);
			BannerUtils.dismissBanner(invitePanel, (BannerUtils.DismissCallback)null);

			if (MstrApplication.getInstance().isNetworkReachable()) {
				// The fully qualified core CollaborationManager is a different class from the
				// imported cache CollaborationManager. Its isActive is checked for the current
				// login server.
				boolean collaborationOk = com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isActive(LoginManager.getInstance().getServer());
				boolean linked = collaborationOk && !CollaborationManager.getInstance().isPaused();
				boolean sessionAvailable = !com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isSessionUnavailable();

				// Recent users are loaded only when collaboration is active and the cache manager
				// is not paused.
				if (linked) { // load users
					inviteUserPresenter.loadRecentUsers(true);
				}

				// States are chosen in this priority: timeout, then inactive collaboration that
				// ensureCollaboration cannot start, then a missing session. Otherwise the loading
				// view stays until an adapter callback such as onCountChanged shows the form.
				if (CollaborationManager.getInstance().isTimedOut()) {
					showTimeoutError();
    			} else if (!collaborationOk && !InviteUserController.ensureCollaboration()) {
					showCollaborationError();
				} else if (!sessionAvailable) {
					showInternalError();
				} else {
					showOnlyView(loadingView);
				}
			} else {
				// Exception type 1 is shown when the network is unreachable.
				showExceptionState(1);
			}
			resizePopup();
		} else {
			if (invitePanel.getVisibility() == View.VISIBLE) {
				if (animated) {
					((SharePopupWindow) popupWindow).showPanel(invitePanel, false);
				} else {
                    invitePanel.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onRefreshed()
	{
		setAboveListText("");
	}

	/**
	 * Ignored while the panel is hidden; the form is disabled until onResetChanged(true) enables
	 * it again.
	 */
	@Override
	public void onReconnecting() {
		if (invitePanel.getVisibility() != View.VISIBLE) {
			return;
		}
		showConnectingState();
		setInviteLayoutEnabled(false);
	}

	/**
	 * Unlike the other collaboration callbacks, this one does not check whether the panel is
	 * visible.
	 */
	@Override
	public void onTimeOut() {
		showTimeoutError();
	}

	private void showOnlyView(View viewToShow)
	{
		// without an available session only the exception view is shown
		if (!!com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isSessionUnavailable()) {
			viewToShow = exceptionView;
		}
		// viewToShow is the requested view, or exceptionView when the core manager reports no
		// session.
		for (View v : stateViews) {
			v.setVisibility(v == viewToShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A positive count is ignored while the adapter reports no selection at all. Otherwise the
	 * label shows the count; for example, 3 gives INVITE(3) on the primary theme background. A
	 * count of zero shows plain INVITE on the hint colour.
	 */
	public void updateInviteButton(int selectedCount)
	{
		if (selectedCount > 0 && inviteUserPresenter.getSelectedCount() == 0) {
			return;
		}

		boolean enabled = selectedCount > 0;
		this.inviteText.setEnabled(enabled);
		this.inviteButton.setBackgroundColor(MstrApplication.getInstance().getResources().getColor(enabled ?
						R.color.color_primary_theme : R.color.color_hint));
		this.inviteText.setText(selectedCount > 0 ? this.getResources().getString(
								R.string.INVITE_IN_CAPITAL) + "(" + selectedCount + ")" :
								this.getResources().getString(R.string.INVITE_IN_CAPITAL));
		// A button with a selection also leaves the busy state, so the progress wheel is hidden.
		if (enabled) {
			setInviteButtonEnabled(false);
		}
	}

	/**
	 * true shows exception type 0 with INVITATION_SENT_SUB_INFO formatted with userCount; false
	 * shows the form, or the exception view when no session exists.
	 */
	public void showInviteResult(boolean showResult, int userCount)
	{
		if (showResult)
		{
			showExceptionState(0);
			this.exceptionView.setTextForDescription(
							String.format(MstrApplication.getInstance().getResources().getString(
							R.string.INVITATION_SENT_SUB_INFO), userCount));
		}
		else
		{
			showOnlyView(inviteLayout);
		}
	}

	@Override
	public void onItemsAdded(List<User> items, int totalSelected)
	{
		updateInviteButton(totalSelected);
		// Deselect-all is enabled only for a partial selection, and the selected switch only when
		// something is selected.
		setDeselectAllEnabled(inviteUserPresenter.hasPartialSelection());
		setSelectedEnabled(totalSelected > 0);
	}

	@Override
	public void onOnlineChanged(boolean online)
	{
		SharePopupWindow.notifyVisibility((SharePopupWindow) popupWindow, online);
	}

	/**
	 * A count of 3 shows the FREQUENTLY_INVITED heading and a count of 2 hides it; other values
	 * leave the heading as it is. The form is shown in every case.
	 */
	@Override
	public void onCountChanged(int count, boolean something)
	{
		setDeselectAllEnabled(something);
		if (count == 3) {
			setAboveListText(this.getContext().getString(R.string.FREQUENTLY_INVITED));
		} else if (count == 2) {
			setAboveListText("");
		}
		showOnlyView(inviteLayout);
	}

	@Override
	public void onLoadStart()
	{
		setAboveListText(this.getContext().getString(R.string.FB_SEARCH_RESULTS));
	}

	@Override
	public void onEmpty(boolean empty) {
		setSearchRemindVisible(empty);
	}

	/**
	 * The callback may arrive off the main thread, so all UI work is posted to this view's queue.
	 * The busy state is always cleared first.
	 */
	@Override
	public void onResult(boolean success, final Object responseObject)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				ShareDossierInviteView.this.setInviteButtonEnabled(false);
				JSONObject jsonResponse = null;
				// A String response is parsed as JSON, and a parse failure leaves jsonResponse
				// null; any type other than String or JSONObject also leaves it null.
				if(responseObject instanceof String)
				{
					try
					{
						jsonResponse = new JSONObject((String)responseObject);
					}
					catch(JSONException exe)
					{
						MstrLog.ignoreThrowable(exe);
					}
				}
				else if(responseObject instanceof JSONObject)
				{
					jsonResponse = (JSONObject) responseObject;
				}

				if (success) {
					// The count is read before clearing the selection, so the result text shows
					// how many users were invited.
					showInviteResult(true, inviteUserPresenter.getSelectedCount());
					inviteUserPresenter.clearSelection();
					inviteUserPresenter.notifyDataSetChanged();
					updateInviteButton(0);
					setDeselectAllEnabled(false);
					authFailed = false;
				}
				else {
					if (jsonResponse != null) {
						String message = jsonResponse.optString("message");
						int code = jsonResponse.optInt("code");
						// An authentication message, or a code that isSuccessCode accepts, sets
						// authFailed and shows no dialog. The invitation is sent again when
						// onResetChanged(true) reports the connection back.
						if ("Authentication Failed".equals(message) ||
							"User is not authenticated".equals(message) ||
							CollaborationClient.isSuccessCode(code)
						) { // auth failed - try again after reconnection
							authFailed = true;
							return;
						}
					}
					authFailed = false;
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShareDossierInviteView.this.getContext());
					dialogBuilder.setMessage(MstrApplication.getInstance().getResources().getString(R.string.FAILED_INVITE_USER_INFO));
					dialogBuilder.setTitle(MstrApplication.getInstance().getResources().getString(R.string.ERROR));
					dialogBuilder.setPositiveButton(MstrApplication.getInstance().getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					// optInt with a default of 0 gives 0 when the code is missing; without any
					// response, 0 is used as well.
					int resCode = jsonResponse != null ? jsonResponse.optInt("code", 0) : 0;
					// Codes that isSuccessCode rejects get a try-again button, which resends the
					// current selection.
					if (!CollaborationClient.isSuccessCode(resCode)) {
						// retry button for other errors
						dialogBuilder.setNegativeButton(MstrApplication.getInstance().getResources().getString(R.string.TRY_AGAIN), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								inviteSelectedUsers();
							}
						});
					} else {
						// no retry button; the invite layout is disabled instead
						setInviteLayoutEnabled(false);
					}

					AlertDialog alertDialog = dialogBuilder.create();
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * A null or empty text hides the heading above the user list instead of showing it blank.
	 */
	private void setAboveListText(String text)
	{
		TextView aboveListText = (TextView) findViewById(R.id.text_above_user_list);
		if(text != null && text.length() > 0)
		{
			aboveListText.setText(text);
			aboveListText.setVisibility(VISIBLE);
		}
		else
		{
			aboveListText.setVisibility(GONE);
		}
	}
}
