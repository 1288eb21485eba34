/*
 * Shows an AdvancedSettingPanelView in a popup and keeps the panel's offline indicator in step
 * with network reachability. showPanel opens the popup, sets up the close button, registers for
 * network changes and seeds the connection state. dismiss removes that registration after a delay.
 * bindItems sizes the popup to the side-panel width on tablets or in landscape, and to the popup
 * width otherwise. Value changes from the panel are posted back so the popup is repositioned and
 * the panel refreshed.
 */
package com.ralrerix.android.ui.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.ui.view.OfflineAwarePopup
import com.ralrerix.android.dossier.ui.view.ValueListener
import com.ralrerix.android.dossier.ui.view.setting.AdvancedSettingPanelView
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.ui.ScreenUtils
import com.ralrerix.android.utils.NetworkChangeReceiver

class AdvancedSettingPopup(activity: AppCompatActivity) : OfflineAwarePopup(activity),
        NetworkChangeReceiver.NetworkConnectivityListener,
        ValueListener {

    private var connected = true
    /**
     * The layout from getLayoutResId must inflate an AdvancedSettingPanelView, or this cast throws
     * during construction.
     */
    private var settingPanel: AdvancedSettingPanelView? = popupContent as AdvancedSettingPanelView

    init {
        settingPanel?.setOnOrientationChangedListener(this)
    }

    /**
     * This calls handleBackPressed first and then checks visibility, so the panel gets to react to
     * the close before the popup decides to dismiss.
     */
    private fun isPanelHidden(): Boolean {
        settingPanel?.handleBackPressed()
        return settingPanel?.visibility != View.VISIBLE
    }

    private fun initViews() {
        val cancel: TextView? = settingPanel?.findViewById(ViewIds.tv_icon_back)
        cancel?.setText(StringResourceIds.rsd_close_button)
        cancel?.setOnClickListener { dismiss() }
        settingPanel?.hidePanel()
        settingPanel?.setPanelVisible(true)
    }

    override fun bindItems() {
        val isTablet = isTabletOrLandscape
        val width: Int = if (isTablet) {
            activity.resources.getDimensionPixelSize(DimenRes.side_panel_width)
        } else {
            ScreenUtils.getPopupWidth()
        }
        val height = ScreenUtils.getScreenHeight(activity) - ScreenUtils.getStatusBarHeight(activity)
        val barSizes = ScreenUtils.getNavigationBarSizes(activity)
        // barSizes[0] is used as bottom padding and barSizes[1] as right padding.
        val barWidth = if (isApiLevel24) barSizes[1] else 0
        setWidth(width)
        setHeight(height)
        val contentView = popupContent
        // This case is tablet-or-landscape but not tablet-sized, so the right and bottom padding
        // clear the navigation bar; otherwise the right padding is cleared and the bottom padding
        // kept.
        if (!isTabletSized && isTablet) {
            contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, barWidth, barSizes[0])
        } else {
            contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, 0, contentView.paddingBottom)
        }
    }

    override fun getLayoutResId(): Int {
        // Asking for the layout also turns clipping off as a side effect.
        clippingDisabled = true
        return LayoutRes.advanced_settings_usage_layout
    }

    override fun dismiss() {
        // While reanchoring, the popup closes at once and the panel and network listener are left
        // alone.
        if (reanchoring) {
            super.dismiss()
        } else {
            if (isPanelHidden()) {
            // When the panel is still visible, nothing is dismissed; otherwise the dismiss and
            // unregistering happen 200 ms later.
            UiThread.postDelayed({
                    super.dismiss()
                MstrApplication.getInstance().removeNetworkListener(this)
            }, 200)
            }
        }
    }

    fun repositionAndRefresh() {
        // This is the same position code that showPanel uses.
        repositionTo(0x05)
        settingPanel?.refresh()
    }

    fun showPanel() {
        showAtPosition(0x05)
        initViews()
        MstrApplication.getInstance().addNetworkListener(this)
        val app = MstrApplication.getInstance()
        // The state is seeded after registering, so a first callback that reports the same state
        // changes nothing.
        connected = app.isNetworkReachable
    }

    override fun onNetworkConnectivityChanged(connected: Boolean) {
        if (this.connected == connected) return

        this.connected = connected
        setOfflineIndicatorVisible(!connected)
        settingPanel?.updateOfflineIndicator(connected)
    }

    override fun onValueChanged(value: Int) {
        // Posting runs the reposition later on the panel's message queue instead of inside the
        // listener call.
        settingPanel?.post {
            repositionAndRefresh()
        }
    }

    override fun onItemSelected(item: Int) {
        settingPanel?.scrollForKeyboard(item)
    }
}
