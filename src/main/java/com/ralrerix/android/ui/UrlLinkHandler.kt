/*
 * Routes a link URL tapped inside a dossier or document to the action it stands for. `handleLink`
 * first checks that the string looks like a URL and has `UrlParser` classify it. Mail, phone, SMS,
 * web and unrecognised schemes are handled in one `when` and always count as handled; in-app
 * commands go through a second `when`. Any type left over reaches `handleDocumentAction`, which
 * acts only inside a `DocumentViewerActivity` with a controller. The companion object shows, lays
 * out and fades out the advanced settings panel, whose instance the caller must keep between
 * calls. The help and settings popups are created lazily and reused for the life of the handler.
 */
package com.ralrerix.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.dossier.ui.view.LegalHelpPopup
import com.ralrerix.android.dossier.ui.view.setting.AdvancedSettingPanelView
import com.ralrerix.android.document.DossierLink as DrillLink
import com.ralrerix.android.offline.queue.OfflineTransactionQueue
import com.ralrerix.android.network.LogoutTask
import com.ralrerix.android.ui.activity.DocumentViewerActivity
import com.ralrerix.android.ui.activity.HelpActivity
import com.ralrerix.android.ui.activity.InlineBrowserActivity
import com.ralrerix.android.ui.activity.MstrActivity
import com.ralrerix.android.ui.activity.SettingActivity
import com.ralrerix.android.ui.controller.Commander
import com.ralrerix.android.ui.view.AdvancedSettingPopup
import com.ralrerix.android.utils.AppRestrictionHelper
import com.ralrerix.android.utils.IntentUtils
import com.ralrerix.android.utils.RestrictedFeature
import com.ralrerix.android.utils.logging.MSTRLogFeature
import com.ralrerix.android.utils.logging.MSTRLogInclude
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * The hosting activity serves both as a plain Context and as a type switch: `is` checks against
 * `DocumentViewerActivity` and `DossierLibraryActivity` choose activity-specific behaviour. When
 * `controller` is null, actions that go through it do nothing, and the inline browser falls back
 * to a separate activity.
 */
@MSTRLogInclude(tag = MSTRLogFeature.URL_API)
class UrlLinkHandler(private val context: AppCompatActivity, private val controller: Commander.DocumentHost?) {
    /**
     * Created on the first help link on a tablet and kept, so a help link that arrives while the
     * popup is showing does not reload the page.
     */
    private var dossierHelpPopup: LegalHelpPopup? = null
    /**
     * Set only by showSettingsPanel; isSettingsPanelShowing reads it and may dismiss it.
     */
    private var settingsPopup: AdvancedSettingPopup? = null
    /**
     * Order matters: showMenu uses each index as the item's menu order and compares index 0 and 1
     * against the clicked title to choose settings or help.
     */
    private val menuItems: IntArray = intArrayOf(R.string.SETTINGS, R.string.HELP)

    companion object {
        // matches common url schemes and web API urls
        private val LINK_PATTERN =
            Pattern.compile("(^(mailto:|tel:|sms:|http://|https://).*$)|(.*Main.aspx?.*)|(.*mstrWeb\\?.*)")
        // Returns the same compiled instance as LINK_PATTERN, so callers match exactly the schemes
        // handleLink accepts in its first check.
        val pattern: Pattern
            get() = LINK_PATTERN

        fun isUrl(url: String): Boolean {
            val schemeMatcher =
                Pattern.compile("\\w+://.*")
                    .matcher(url)
            return (LINK_PATTERN.matcher(url)
                .matches() || schemeMatcher.matches() ||
                    DossierLink.appPattern.matcher(url)
                        .matches())
        }

        // Sizes and centres the settings panel inside its parent, and only when the panel exists,
        // is VISIBLE and is attached. Phones get MATCH_PARENT in both directions. Tablets get a
        // fixed width and a height equal to a ratio of the screen height, clamped to a min and max
        // dimension. Example: ratio 0.8 on a 1000 px screen gives 800, and a max of 700 clamps it
        // to 700.
        private fun layoutPanel(activity: Activity, settingsPanel: AdvancedSettingPanelView?) {
            if (settingsPanel == null || settingsPanel.getVisibility() != View.VISIBLE || settingsPanel.getParent() == null) {
                return
            }
            val resources: Resources = activity.getResources()
            val isTablet: Boolean =
                ScreenUtils.isTablet(activity)
            var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
            var height: Int = ViewGroup.LayoutParams.MATCH_PARENT
            if (isTablet) {
                width = resources.getDimensionPixelSize(R.dimen.dossier_tablet_popup_width)
                // The ratio is stored as a float dimension resource, so it is read into a
                // TypedValue (resolving references) and converted with getFloat rather than
                // getDimensionPixelSize.
                val popupHeightRatio: TypedValue = TypedValue()
                resources.getValue(
                    R.dimen.dossier_tablet_popup_height_ratio, popupHeightRatio, true
                )
                height = (popupHeightRatio.getFloat() *
                        ScreenUtils.getScreenHeight(activity)).toInt()
                // Clamp: max() raises a too-small height to the minimum, then min() caps it at the
                // maximum. toInt() truncates any fraction left from the ratio product.
                height = min(
                    resources.getDimensionPixelSize(R.dimen.dossier_tablet_popup_max_height).toDouble(),
                    max(
                        resources.getDimensionPixelSize(R.dimen.dossier_tablet_popup_min_height).toDouble(),
                        height.toDouble()
                    )
                ).toInt()
            }
            // The panel's existing params object is changed in place and then handed back through
            // updateViewLayout so the parent re-lays the child. Parent types other than the three
            // below get the new size without any centring.
            val lp: ViewGroup.LayoutParams = settingsPanel.getLayoutParams()
            lp.width = width
            lp.height = height
            if (lp is LinearLayout.LayoutParams) {
                lp.gravity = Gravity.CENTER
            } else if (lp is RelativeLayout.LayoutParams) {
                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
            } else if (lp is FrameLayout.LayoutParams) {
                lp.gravity = Gravity.CENTER
            }
            (settingsPanel.getParent() as ViewGroup).updateViewLayout(settingsPanel, lp)
        }


        /**
         * show or hide the settings panel
         *
         * @param show If true, we show the panel, otherwise we hide it.
         * @param removeOnHide whether the settings view is also removed when it is hidden.
         */
        fun togglePanel(
            activity: AppCompatActivity,
            settingsPanel: AdvancedSettingPanelView?,
            show: Boolean,
            settingsContainer: ViewGroup,
            removeOnHide: Boolean
        ): AdvancedSettingPanelView? {
            // The parameter is shadowed by a var so a newly built panel can be assigned. Callers
            // must keep the returned panel and pass it back, or every show builds a new panel.
            var settingsPanel: AdvancedSettingPanelView? = settingsPanel
            // The panel is built with the container's context, not the activity parameter.
            val context: Context = settingsContainer.getContext()
            if (show) {
                // Created only once per kept instance: it gets a fixed view id, and its back icon
                // is relabelled as a close button.
                if (settingsPanel == null) {
                    settingsPanel = AdvancedSettingPanelView(context)
                    settingsPanel.setId(R.id.layout_dossier_settings_advanced)

                    var closeButton: TextView =
                        settingsPanel.findViewById<View>(R.id.tv_icon_back) as TextView
                    closeButton.setText(R.string.rsd_close_button)
                    closeButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The listener captures the panel and removeOnHide. It hides the panel
                            // through its current parent, and only while the panel is still
                            // attached, so a click after removal does nothing.
                            if (settingsPanel!!.getParent() != null) {
                                togglePanel(
                                    activity, settingsPanel, false,
                                    settingsPanel!!.getParent() as ViewGroup, removeOnHide
                                )
                            }
                        }
                    })
                }

                // The panel is added to the container only when it has no parent, which is the
                // first show or a show after a removing hide. layoutPanel runs right after
                // addView, and only then is the panel set to GONE; setPanelVisible(true) below is
                // what reveals it.
                if (settingsPanel.getParent() == null) {
                    settingsContainer.addView(settingsPanel)
                    layoutPanel(activity, settingsPanel)
                    settingsPanel.setVisibility(View.GONE)
                }

                // bringToFront keeps the panel above the container's other children. The container
                // is made visible again because a non-removing hide left it GONE.
                settingsPanel.setPanelVisible(true)
                settingsPanel.bringToFront()
                settingsContainer.setVisibility(View.VISIBLE)
            } else if (settingsPanel != null) {
                // The panel is marked hidden first. If the container was already detached, for
                // example by an earlier removing hide, there is nothing to fade out and the panel
                // is returned at once.
                settingsPanel.setPanelVisible(false);
                if (settingsContainer.getParent() == null) {
                    return settingsPanel;
                }

                // The 250 ms fade runs on the container, not the panel. When it ends, removeOnHide
                // either empties the container and detaches it from its parent, which also
                // detaches the panel so the next show re-adds it, or just sets the container to
                // GONE for reuse.
                val fadeOut: Animation = AlphaAnimation(1.0f, 0.0f)
                fadeOut.setDuration(250)
                fadeOut.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // Clears the finished animation from the container so it does not keep a
                        // reference to it.
                        settingsContainer.setAnimation(null)
                        if (removeOnHide) {
                            settingsContainer.removeAllViews()
                            val parent: ViewGroup? =
                                settingsContainer.getParent() as ViewGroup?
                            parent?.removeView(settingsContainer)
                        } else {
                            settingsContainer.setVisibility(View.GONE)
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }
                })
                settingsContainer.startAnimation(fadeOut)
            }

            // Returns the new or existing panel. It is null only when hiding was asked for and no
            // panel was passed in.
            return settingsPanel
        }
    }

    /**
     * Logs a navigation event, then shows the settings popup in place on tablets and starts
     * SettingActivity on phones.
     */
    private fun openSettings() {
        logLinkDrill("Application Navigation-Link To Mobile Screens")
        if (ScreenUtils.isTablet()) {
            showSettingsPanel()
        } else {
            val settingsIntent: Intent = Intent(context, SettingActivity::class.java)
            context.startActivity(settingsIntent)
        }
    }

    /**
     * Puts the URL into the localised error text. When there is no controller, nothing is shown.
     */
    private fun showUnsupportedLinkError(linkUrl: String) {
        controller?.showMessage(String.format(context.getString(R.string.UNSUPPORTED_LINK_ERROR_CONTENT), linkUrl), 6, true)
    }

    /**
     * On tablets the popup loads the help page only when it is not already showing. Phones open
     * HelpActivity instead.
     */
    private fun openHelp() {
        logLinkDrill("Application Navigation-Link To Mobile Screens")
        if (ScreenUtils.isTablet()) {
            if (dossierHelpPopup == null) {
                dossierHelpPopup = LegalHelpPopup(context)
            }

            if (!dossierHelpPopup!!.isShowing) {
                dossierHelpPopup?.loadHelpPage(
                    context.getString(R.string.dossier_help_url),
                    context.getString(R.string.HELP_AND_SUPPORT)
                )
            }
        } else {
            val helpIntent: Intent = Intent(context, HelpActivity::class.java)
            context.startActivity(helpIntent)
        }
    }

    /**
     * Acts only on strings that DossierLink.parse accepts. It resets LinkDrillManager and then
     * hands the URL to whichever of the two activity types is hosting. It returns false for any
     * other host, even though the reset has already happened.
     */
    private fun openSharedLink(url: String): Boolean {
        if (DossierLink.parse(url) != null) {
            LinkDrillManager.reset()
            if (context is DocumentViewerActivity) {
                context.openSharedLink(url)
                return true
            } else if (context is DossierLibraryActivity) {
                context.openSharedLink(url)
                return true
            }
        }

        return false
    }

    /**
     * Returns true when the link was consumed, including when it was blocked with a restriction
     * message. Returns false for null or empty input, strings isUrl rejects, and the in-app types
     * that return false below (tablet-only cases, link drilling not allowed, unhandled document
     * actions).
     */
    fun handleLink(
        dossier: DossierItem?,
        keyOfSrouceField: String?,
        linkURL: String?,
        inAppBrowserAnchorView: View?,
        docType: String?
    ): Boolean {
        // The dossier is required even for links that never use it, such as mail or phone links.
        if (dossier == null || linkURL == null || linkURL.length == 0) {
            return false
        }

        // Check url scheme
        if (!isUrl(linkURL)) {
            return false
        }

        // The parsed type is read twice: external schemes are handled first, and every type not
        // handled there falls through to the second `when`. Types listed in neither `when` go to
        // handleDocumentAction.
        val urlParser = UrlParser(linkURL)
        val isTablet: Boolean = ScreenUtils.isTablet()
        when (urlParser.urlType) {
            // A feature restriction shows a message and still returns true, so callers treat the
            // link as handled and do not process it again.
            UrlParser.UrlType.URLTypeEmail -> {
                if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
                    ScreenUtils.showRestrictedMessage(context)
                    return true
                }
                logLinkDrill("Link Outside Application-Email")
                var emailIntent: Intent = urlParser.createEmailIntent()
                // The boolean from startActivityIfResolvable is ignored here; the link counts as
                // handled whether or not an app was found.
                IntentUtils.startActivityIfResolvable(context, emailIntent)
                return true
            }

            UrlParser.UrlType.URLTypeTel -> {
                if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
                    ScreenUtils.showRestrictedMessage(context)
                    return true
                }
                logLinkDrill("Link Outside Application-Phone")
                IntentUtils.startActivityIfResolvable(context, urlParser.createViewIntent())
                return true
            }
            UrlParser.UrlType.URLTypeSMS -> {
                if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
                    ScreenUtils.showRestrictedMessage(context)
                    return true
                }
                logLinkDrill("Link Outside Application-SMS")
                // Unlike the other branches, SMS starts the parser's default intent directly and
                // turns ActivityNotFoundException into an error dialog that shows the URL. It
                // returns true either way.
                try {
                    context.startActivity(urlParser.defaultIntent)
                } catch (e: ActivityNotFoundException) {
                    AlertDialog.Builder(context)
                        .setTitle(context.resources.getString(R.string.ERROR_DIALOG_TITLE))
                        .setMessage("Error: Failed to open URL $linkURL")
                        .setPositiveButton("OK", DialogInterface.OnClickListener { _, _ -> })
                        .setCancelable(true)
                        .show()
                }
                return true
            }
            UrlParser.UrlType.URLTypeHTTP -> {
                // Web links are gated on the LinkDrill feature rather than a web-specific one.
                if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.LinkDrill)) {
                    ScreenUtils.showRestrictedMessage(context)
                    return true
                }

                // if need to use inline browser
                val inlineUrl: String? = UrlParser.stripInAppFlag(linkURL)
                if (inlineUrl != null) {
                    logLinkDrill("Link To Embedded Browser")
                    // docType is passed as the item name, so it becomes the embedded browser's
                    // title.
                    this.openInlineBrowser(dossier, inlineUrl, docType)
                    return true
                } else {
                    logLinkDrill("Link Outside Application-Web page")
                    var browserIntent: Intent = Intent("android.intent.action.VIEW")
                    browserIntent.setData(Uri.parse(linkURL))
                    IntentUtils.startActivityIfResolvable(context, browserIntent)
                    return true
                }
            }

            // Every path in this branch returns true. When data loss prevention is on, all unknown
            // schemes are blocked. URLs that start with either of the app's own external schemes
            // are reported as unsupported rather than dispatched, and any other URL that no app
            // can resolve gets the same error.
            UrlParser.UrlType.URLTypeUnknown -> {
                try {
                    if (AppRestrictionHelper.isDataLossPreventionEnabled()) {
                        ScreenUtils.showRestrictedMessage(context)
                        return true
                    }
                    val externalUrlScheme =
                        context.getString(R.string.external_url_scheme)
                    val platformExternalUrlScheme =
                        context.getString(R.string.platform_external_url_schema)
                    if (linkURL.startsWith(externalUrlScheme) || linkURL.startsWith(
                            platformExternalUrlScheme
                        )
                    ) {
                        showUnsupportedLinkError(linkURL)
                    } else {
                        val intent: Intent = urlParser.intent
                        if (!IntentUtils.startActivityIfResolvable(context, intent)) {
                            showUnsupportedLinkError(linkURL)
                        }
                    }
                    return true
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showUnsupportedLinkError(linkURL)
                }
                return true
            }

            else -> {}
        }

        // @formatter:off
        return when (urlParser.urlType) {
            // The URL is wrapped in a DrillLink. When drilling is allowed, LinkDrillManager
            // navigates and the result is true. Otherwise the controller is told about the link,
            // but false is returned so the caller still sees it as not handled.
            UrlParser.UrlType.URLTypeExecuteDossier,
            UrlParser.UrlType.URLTypeExecuteRSD -> {
                // wrap the link url for the link drill
                val l: DrillLink = DrillLink()
                l.setLinkURL(linkURL)

                if (LinkDrillManager.isLinkDrillAllowed) {
                    LinkDrillManager.drillToTarget(dossier, keyOfSrouceField, l, controller, context)
                    true
                } else {
                    controller?.onLinkDrill(l)
                    false
                }
            }

            // This type has no controller fallback: when drilling is not allowed it returns false
            // without notifying anyone.
            UrlParser.UrlType.URLTypeExecuteTargetInDossier -> {
                if (LinkDrillManager.isLinkDrillAllowed) {
                    val lk: DrillLink = DrillLink()
                    lk.setLinkURL(linkURL)
                    LinkDrillManager
                        .drillToTarget(dossier, keyOfSrouceField, lk, controller, context)
                    true
                } else {
                    false
                }
            }

            // Tablets return false and leave the link to the caller. Phones open SettingActivity
            // with a boolean extra set.
            UrlParser.UrlType.URLTypeStatus -> {
                if (isTablet) {
                    false
                } else {
                    var settingsIntent: Intent = Intent(context, SettingActivity::class.java)
                    settingsIntent.putExtra("com.ralrerix.android.webapp.FromStatusLink", true)
                    context.startActivity(settingsIntent)
                    true
                }
            }

            // Phones restart the main intent with a fixed event code and the URL (see
            // openExternalUrl). Tablets return false.
            UrlParser.UrlType.URLTypeSubscription -> {
                if (isTablet) {
                    false
                } else {
                    logLinkDrill("Application Navigation-Link To Mobile Screens")
                    openExternalUrl(3997, linkURL)
                    true
                }
            }

            // Always returns true. Settings open only when the feature is allowed and preferences
            // are not disabled in the general settings. appConfig must be non-null here, or the
            // `!!` throws.
            UrlParser.UrlType.URLTypeGoSetting -> {
                if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.AdvancedSettings)) {
                    ScreenUtils.showRestrictedMessage(context)
                } else {
                    val mstrApp = MstrApplication.getInstance()
                    val settings = mstrApp.appConfig!!.generalSettings
                    if (!settings.isPreferencesDisabled) {
                        openSettings()
                    }
                }
                true
            }
            UrlParser.UrlType.URLTypeHelp -> {
                openHelp()
                true
            }

            // For one home screen type, only a DocumentViewerActivity host acts, by pushing a
            // fragment, and other hosts do nothing. Every other type goes through openExternalUrl
            // with its own event code.
            UrlParser.UrlType.URLTypeHomeScreen -> {
                logLinkDrill("Application Navigation-Link To Mobile Screens")

                val app = MstrApplication.getInstance()
                val config = app.appConfig!!
                if (config.homeScreenType == 3) {
                    if (context is DocumentViewerActivity) {
                        context.pushFragment(true)
                    }
                } else {
                    openExternalUrl(3995, linkURL)
                }
                true
            }
            // Inside the library activity the table of contents of the current dossier fragment is
            // shown, if one is found; any other host asks the controller to switch layout.
            UrlParser.UrlType.URLTypeSwitchLayout -> {
                logLinkDrill("Change Layout")
                if (context is DossierLibraryActivity) {
                    val fragment: DossierWebFragment? =
                        DossierWebFragment.findDossierFragment(context.getSupportFragmentManager())
                    fragment?.showToc()
                } else {
                    controller?.switchLayout()
                }
                true
            }

            UrlParser.UrlType.URLTypeSharedLibrary -> {
                if (isTablet) {
                    false
                } else {
                    logLinkDrill("Application Navigation-Link To Mobile Screens")
                    openExternalUrl(3996, linkURL)
                    true
                }
            }

            // On tablets only the two known activity types react and any other host does nothing.
            // On phones the host must be an MstrActivity, because the cast throws otherwise.
            UrlParser.UrlType.URLTYPELogout -> {
                if (isTablet) {
                    if (context is DocumentViewerActivity) {
                        context.logoutAndFinish()
                    } else if (context is DossierLibraryActivity) {
                        context.handleLogout()
                    }
                } else {
                    LogoutTask.confirmLogout(context as MstrActivity)
                }
                true
            }

            // Flips the application-wide offline mode every time; there is no separate on or off
            // form.
            UrlParser.UrlType.URLTypeOffline -> {
                val mstrApp = MstrApplication.getInstance()
                mstrApp.toggleOfflineMode()
                true
            }


            // Returns openSharedLink's result directly, so an unrecognised shared link or an
            // unsupported host yields false.
            UrlParser.UrlType.URLTypeSharedLink -> {
                val url: String = urlParser.sharedLinkUrl
                openSharedLink(url)
            }


            // Returns to the previous document through the host activity's normal back handling.
            UrlParser.UrlType.URLTypeToPreviousDocument -> {
                context.onBackPressed()
                true
            }

            else -> handleDocumentAction(urlParser, inAppBrowserAnchorView)
        }
        // @formatter:on
    }

    fun showSettingsPanel() {
        // The settings popup is created lazily and reused. showPanel is called only when
        // it is not already showing.
        if (settingsPopup == null) {
            settingsPopup = AdvancedSettingPopup(context)
        }
        if (!settingsPopup!!.isShowing()) {
            settingsPopup?.showPanel()
        }
    }

    /**
     * Works only inside a DocumentViewerActivity with a non-null controller, and returns false
     * otherwise. Most actions go to the controller. Info windows and panel stack selection go to
     * the commander of the current fragment, and they quietly do nothing, yet still return true,
     * when there is no fragment.
     */
    private fun handleDocumentAction(urlParser: UrlParser, inAppBrowserAnchorView: View?): Boolean {
        if (context is DocumentViewerActivity && controller != null) {
            val docViewer: DocumentViewerActivity = context
            val fragment = docViewer.getCurrentFragment()
            // commander stays null when the viewer has no current fragment.
            val commander = if (fragment != null) fragment!!.getController() else null
            when (urlParser.getUrlType()) {
                UrlParser.UrlType.URLTypeAnnotation -> {
                    logLinkDrill("Application Navigation-Annotate And Share")
                    controller?.shareOrAnnotate(false, null)
                }

                UrlParser.UrlType.URLTypeShare -> {
                    logLinkDrill("Application Navigation-Annotate And Share")
                    controller?.shareOrAnnotate(true, urlParser.getEmailSubject())
                }

                UrlParser.UrlType.URLTypeRefresh -> {
                    refreshDocument(urlParser)
                }

                UrlParser.UrlType.URLTypeInfoWindow -> {
                    // An info window needs an anchor and returns false without one. The rect is in
                    // the anchor's own coordinates, so a 200x80 view gives Rect(0, 0, 200, 80).
                    if (inAppBrowserAnchorView == null) {
                        return false
                    }
                    val arguments = HashMap<String, Any>()
                    arguments.put("POPUP_ANCHOR_VIEW", inAppBrowserAnchorView)
                    arguments.put(
                        "POPUP_ANCHOR_RECT", Rect(
                            0, 0,
                            inAppBrowserAnchorView.getWidth(),
                            inAppBrowserAnchorView.getHeight()
                        )
                    )
                    commander?.executeForName(urlParser.getPanelName(), arguments)
                }

                UrlParser.UrlType.URLTypeInfoMenu -> {
                    // A null anchor makes showMenu return without a menu, but this branch still
                    // returns true.
                    showMenu(inAppBrowserAnchorView)
                }

                UrlParser.UrlType.URLTypeSwitchGrouping -> {
                    logLinkDrill("Change Group by/Page by")
                    controller?.switchGrouping(urlParser.getAppParams())
                }

                UrlParser.UrlType.URLTypePendingTransaction -> {
                    // Pending transactions are shown only when the offline queue has groups; the
                    // branch returns true either way.
                    if (OfflineTransactionQueue.getInstance().hasGroups()) {
                        controller?.onPendingTransaction()
                    }
                }

                UrlParser.UrlType.URLTypePanelStackSelector -> {
                    commander?.applyLinkParams(urlParser.getPanelKeys())
                }

                UrlParser.UrlType.URLTypeRepromtOrFilter -> {
                    controller?.onRepromptOrFilter()
                }

                else -> return false
            }
            // Every type matched above counts as handled; unmatched types return false from the
            // else branch.
            return true
        }

        return false
    }

    /**
     * Every link event is tracked under the same "URL API/Link Drill" category; only the tracker
     * code changes between calls.
     */
    private fun logLinkDrill(trackerCode: String) {
        Commander.trackEvent(null, null, "URL API/Link Drill", null, trackerCode, 1, true)
    }

    // dismisses the settings popup if it is showing
    val isSettingsPanelShowing: Boolean
        get() {
            // Reading this property has a side effect: it returns true only when the popup existed
            // and was showing, and it dismisses the popup in the same call.
            if (settingsPopup != null && settingsPopup!!.isShowing()) {
                settingsPopup?.dismiss()
                return true
            }
            return false
        }

    /**
     * With a controller, the URL and the optional title are handed over in a Bundle. Without one,
     * InlineBrowserActivity is started for a result (request code 0) with a slide-in animation.
     * The dossier's name, ids and the dossier itself are passed, sharing follows the OpenIn
     * feature, and annotation is always off.
     */
    private fun openInlineBrowser(dossier: DossierItem, url: String?, itemName: String?) {
        if (controller != null) {
            val props: Bundle = Bundle()
            props.putString("url", url)
            if (itemName != null) {
                props.putString("title", itemName)
            }
            controller.showInlineBrowser(props)
        } else {
            val mstrApp: MstrApplication = MstrApplication.getInstance()
            val showShare: Boolean =
                mstrApp.getProcessMode().isFeatureAllowed(RestrictedFeature.OpenIn)
            val inAppBrowser: Intent = Intent(context, InlineBrowserActivity::class.java)
            inAppBrowser.putExtra("url", url)
            inAppBrowser.putExtra("title", itemName)
            inAppBrowser.putExtra("showShare", showShare)
            inAppBrowser.putExtra("showAnnotation", false)
            inAppBrowser.putExtra("documentName", dossier.getName())
            inAppBrowser.putExtra(
                "documentID",
                dossier.getTargetID()
            )
            inAppBrowser.putExtra(
                "projectID",
                dossier.getProjectID()
            )
            inAppBrowser.putExtra("dossierInfo", dossier)
            context.startActivityForResult(inAppBrowser, 0)
            context.overridePendingTransition(
                R.anim.slide_bottom_enter,
                R.anim.hold
            )
        }
    }

    /**
     * The refresh overlay is shown before the controller is asked to refresh, so it appears even
     * when the controller is null and no refresh happens. The parser decides whether the cache is
     * bypassed.
     */
    private fun refreshDocument(urlParser: UrlParser) {
        Commander.showOverlay(context, Commander.DisableType.EnumDisableTypeRefreshDocument)
        controller?.refreshDocument(urlParser.isCacheDisabled())
    }

    /**
     * The main intent built by the application carries both the event code and the URL as extras;
     * the receiving screen decides what to do with them.
     */
    private fun openExternalUrl(evt: Int, url: String) {
        val app = MstrApplication.getInstance()
        val intent = app.createMainIntent(context)
        intent.putExtra("evt", evt)
        intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", url)
        context.startActivity(intent)
    }

    /**
     * Every item is added with itemId Menu.NONE and its index as the order, so items cannot be
     * told apart by id. The click listener below matches them by title text instead.
     */
    private fun showMenu(view: View?) {
        if (view == null || menuItems.isEmpty()) return
        val popup = PopupMenu(context, view)

        val menu = popup.menu
        for (index in menuItems.indices) {
            val item = context.getString(menuItems[index])
            menu.add(0, Menu.NONE, index, item)
        }

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                val itemText: String = menuItem.getTitle().toString()

                // If the settings and help strings were ever identical, every click would open
                // settings, because the first comparison wins.
                if (itemText == context.getString(menuItems[0])) {
                    openSettings()
                } else if (itemText == context.getString(menuItems[1])) {
                    openHelp()
                }

                return true
            }
        })

        popup.show()
    }
}
