package com.ralrerix.android.ui.activity

import android.content.res.Configuration
import android.widget.PopupWindow
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.cache.NotificationController
import com.ralrerix.android.collaboration.core.CollaborationManager
import com.ralrerix.android.collaboration.OfflineTransaction
import com.ralrerix.android.config.ApplicationConfig
import com.ralrerix.android.document.RefreshNotifier
import com.ralrerix.android.dossier.ui.view.DossierOptionsPanel
import com.ralrerix.android.offline.queue.OfflineTransactionQueue

/**
 * Both popups are created on demand and then reused for the life of this activity.
 */
abstract class OptionsPopupActivity : HandleCopiedUrlActivity(), NotificationController.NotificationListener, RefreshNotifier.RefreshListener, OfflineTransactionQueue.ResponseListener {

    var optionsPopup: DossierOptionsPanel? = null
        private set
    var presenter: NotificationController? = null
        private set

    /**
     * Creates the options popup lazily and starts listening for refresh events.
     */
    fun ensureOptionsPopup() {
        if (canShowOptionsPopup) {
            if (optionsPopup == null) {
                optionsPopup = DossierOptionsPanel(this).apply {
                    // Runs only when the popup is first built, so the refresh listener is set once
                    // per popup and not on every call.
                    RefreshNotifier.getInstance().setListener(this@OptionsPopupActivity)
                }
            }
        }
    }

    override fun onRefresh() {
        presenter?.updateActivityVisibility(false)
        optionsPopup?.dismiss()
    }

    /**
     * Subclasses return false to turn off the options popup, which makes ensureOptionsPopup and
     * showOptionsPopup do nothing.
     */
    open val canShowOptionsPopup: Boolean
        get() = true

    abstract fun canShowPresenter(): Boolean

    /**
     * Creates the notification presenter lazily and registers its listeners.
     */
    fun ensurePresenter() {
        if (canShowPresenter()) {
            if (presenter == null) {
                // The null check means these listeners are registered once. Repeated calls do not
                // add this activity to the queue twice.
                presenter = NotificationController(this).apply {
                    setListener(this@OptionsPopupActivity)
                    CollaborationManager.getInstance().setNotificationListener(this)
                    OfflineTransactionQueue.getInstance().addResponseListener(this@OptionsPopupActivity)
                }
            }
        }
    }

    override fun onResponse(response: MutableList<OfflineTransaction>?) {
        // Null or empty batches are ignored, so the popup is only updated with real transactions.
        if (response != null && response.isNotEmpty()) {
            presenter?.addToPopup(response)
        }
    }

    override fun onDismissWithAction(action: String?) {}

    /**
     * Hides the popup menu
     * @return false if the popup menu was not originally visible, true otherwise
     */
    fun hideOptionsPopup(): Boolean {
        return dismissOptionsPopupWindow()
    }

    /**
     * Dismiss the popup menu.
     * @param clearListeners remove the dismiss listener of this popup menu first
     * @return false if the popup menu was not originally visible, true otherwise
     */
    fun dismissOptionsPopupWindow(clearListeners: Boolean = false): Boolean {
        return if (isOptionsPopupShowing) {
            // A PopupWindow calls its dismiss listener when dismissed. Clearing it first keeps
            // that callback from running for this dismissal.
            if (clearListeners) {
                optionsPopup?.setOnDismissListener(null)
            }
            optionsPopup?.dismiss()
            true
        } else {
            // A popup that was never created or is already hidden is left alone, including its
            // listener.
            false
        }
    }

    /**
     * @return true if the popup menu is shown
     */
    val isOptionsPopupShowing: Boolean
        get() = optionsPopup != null && optionsPopup!!.isShowing

    /**
     * @return true if the presenter popup is visible
     */
    val isPresenterShowing: Boolean
        get() = presenter != null && presenter!!.isPopupShowing

    /**
     * Dismisses the presenter popup if showing.
     * @return true if the presenter popup was dismissed, false otherwise.
     */
    fun closePresenterIfShowing(): Boolean {
        if (presenter != null && presenter!!.isPopupShowing) {
            presenter?.dismissPopup()
            return true
        } else {
            return false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.let {
            CollaborationManager.getInstance().removeTopicListener(it)
            CollaborationManager.getInstance().removeNotificationListener(it)
        }
        // Removes this activity from the queue singleton so it no longer calls back after
        // destruction.
        OfflineTransactionQueue.getInstance().removeResponseListener(this)
        // Clears the refresh listener that was set when the options popup was built.
        if (optionsPopup != null) {
            RefreshNotifier.getInstance().setListener(null)
        }
    }

    /**
     * Refreshes the popups when the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets both popups redo their layout for the new configuration.
        presenter?.showOverflow()
        optionsPopup?.refreshAll()
    }

    override fun onPopupStateChanged(state: Boolean, reloadNeeded: Boolean) = Unit

    /**
     * Checks if Edit Mode is enabled for the current application configuration.
     * @return true if the application config is an [ApplicationConfig] with the flag set, false otherwise
     */
    fun isEditModeActive(): Boolean {
        val application = MstrApplication.getInstance()
        val appConfig = application.appConfig
        return if (appConfig is ApplicationConfig) {
            appConfig.hasNotificationsIcon()
        } else {
            false
        }
    }

    fun showOptionsPopup(isDocMojoDocument: Boolean, onDismissListener: PopupWindow.OnDismissListener?) {
        if (canShowOptionsPopup){
            ensureOptionsPopup()
            // The event is tracked each time the popup is requested, even if it is already
            // showing.
            MstrApplication.trackEvent("DossierLibrary", "Settings Invoked", null, 1)
            optionsPopup?.apply {
                // Each call replaces the dismiss listener, and passing null clears it.
                setOnDismissListener(onDismissListener)
                updateState(false, isDocMojoDocument)
            }
        }
    }

    fun showNotificationPanel(onDismissListener: PopupWindow.OnDismissListener? = null) {
        if (canShowPresenter()) {
            ensurePresenter()
            presenter?.let {
                // Replaces any earlier dismiss listener before toggling. If the popup is already
                // showing, the toggle may close it.
                it.popup?.setOnDismissListener(onDismissListener)
                it.togglePopup()
            }
        }
    }
}
