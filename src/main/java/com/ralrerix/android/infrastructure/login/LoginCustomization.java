/*
 * Loads a JSON login configuration from a raw resource once, keeps it in a lazily built singleton,
 * and restyles login screens from it. It finds views by id and sets their images, colors,
 * typefaces, text sizes, heights and section visibility. Color strings go through
 * parseColorOrZero, and a result of 0 means "not set", so that styling step is skipped.
 * applyLoginModeButtons walks the configured pages and hands each to applyButtonStyle, which sends
 * icon settings through applyIconStyle into applyTextStyle and title settings straight to
 * applyTextStyle. setVisibleSection and resizeLoginCards act only when the layout mode selects the
 * themed layout, and most helpers return quietly when a view id is not found.
 */
package com.ralrerix.android.infrastructure.login;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.TypefaceCache;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.AttrIds;
import com.ralrerix.android.resources.RawIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.infrastructure.cache.CacheItem;
import com.ralrerix.android.infrastructure.cache.ConnectionInfo;
import com.ralrerix.android.infrastructure.cache.LoginConfig;
import com.ralrerix.android.infrastructure.cache.ObjectCacheRecord;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.AssetReader;
import com.ralrerix.android.utils.JsonHelper;

import java.io.InputStream;

/**
 * The three public colors are ARGB ints fixed at construction, so later edits to the object
 * returned by getConfig() do not change them.
 */
public class LoginCustomization {
    /**
     * Each color is 0 when its config string is missing or malformed; a valid "#00000000" also
     * parses to 0 and is then treated the same as "not set".
     */
    public final int backgroundColor;
    public final int textColor;
    public final int accentColor;

    private boolean customized = false;
    private boolean enabled = true;
    private final LoginConfig config;
    private LoginCallback callback;

    /**
     * Holder idiom: the JVM initializes INSTANCE under its class-initialization lock on the first
     * getInstance call, so the raw resource is read once and only when it is first needed.
     */
    private static class InstanceHolder {
        public static final LoginCustomization INSTANCE = createInstance();

        private static LoginCustomization createInstance() {
            final String text;
            // When there is no application instance, an empty string is passed on; if parsing
            // yields null, the constructor falls back to a default LoginConfig.
            if (MstrApplication.getInstance() != null) {
                InputStream inputStream = MstrApplication.getInstance().getResources().openRawResource(RawIds.login_customization);
                text = AssetReader.readStream(inputStream);
            } else {
                text = "";
            }
            return new LoginCustomization(text);
        }
    }

    LoginCustomization(String jsonString) {
        LoginConfig config = JsonHelper.getInstance().fromJson(jsonString, LoginConfig.class);
        // After this line config is never null, which is why every other method reads config
        // fields without a null check.
        this.config = config == null ? new LoginConfig() : config;
        this.backgroundColor = parseColorOrZero(this.config.backgroundColor);
        this.textColor = parseColorOrZero(this.config.textColor);
        this.accentColor = parseColorOrZero(this.config.accentColor);
    }

    public static LoginCustomization getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static LoginConfig getConfig() {
        return getInstance().config;
    }

    public LoginCallback getCallback() {
        return callback;
    }

    /**
     * Only layoutMode 1 or 2 selects the themed layout; any other value, including 0 or 3, is
     * treated as simple. Mode 2 also adds the offline card used by resizeLoginCards.
     */
    public boolean isSimpleLayout() {
        return !(config.layoutMode == 1 || config.layoutMode == 2);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCustomized() {
        return customized;
    }

    /**
     * Resolves viewId, using view itself if it already has that id, then sets the background of
     * its login_progress child from color and 178 via ColorUtils.setAlphaComponent.
     */
    private static void setBackgroundTint(View view, int viewId, int color) {
        if (view == null) return;
        if (view.getId() != viewId) {
            view = view.findViewById(viewId);
        }
        if (view == null) return;

        // Alpha 178 of 255 is about 70% opacity, so for example 0xFF2196F3 becomes 0xB22196F3.
        setChildBackgroundColor(view, ViewIds.login_progress, androidx.core.graphics.ColorUtils.setAlphaComponent(color, 178));
    }

    /**
     * The target view's background must be a StateListDrawable, or the cast fails. Scanning from
     * the end, only the last non-null child drawable of the state list receives the tint.
     */
    private static void tintStateDrawable(View view, int viewId, int color) {
        if (view == null) return;
        if (view.getId() != viewId) {
            view = view.findViewById(viewId);
        }
        if (view == null) return;

        StateListDrawable sld = (StateListDrawable) view.getBackground();
        DrawableContainer.DrawableContainerState constantState = (DrawableContainer.DrawableContainerState) sld.getConstantState();
        if (constantState == null || constantState.getChildCount()<=0) return;

        Drawable[] drawables = constantState.getChildren();
        for (int j=drawables.length-1;j>=0;j--) {
            Drawable drawable = drawables[j];
            if (drawable != null) {
                drawable.setTint(color);
                break;
            }
        }
    }

    /**
     * Views that are not TextViews are ignored. findViewById also returns the view itself when its
     * own id matches.
     */
    private static void setTextColor(View view, int viewId, int color) {
        if (view == null) return;
        view = view.findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView)view).setTextColor(color);
        }
    }

    /**
     * mutate() gives this view its own drawable state, so the tint does not spread to other views
     * built from the same drawable resource. The target must have a background.
     */
    private static void tintBackground(View view, int viewId, int color) {
        if (view == null) return;
        view = view.findViewById(viewId);
        if (view == null) return;
        view.getBackground().mutate().setTint(color);
    }

    /**
     * Prefers the drawable named by config.imageName and falls back to a solid backgroundColor. If
     * neither is available, the image view keeps its current drawable and visibility.
     */
    public void applyImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        final Drawable drawable = loadDrawable(imageView, config.imageName);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        } else if (backgroundColor != 0) {
            imageView.setImageDrawable(new ColorDrawable(backgroundColor));
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void applyAccentColor(View root) {
        int color = accentColor;
        // An accent color of 0 means nothing is configured, so every view keeps its layout-defined
        // colors.
        if (color == 0) return;

        tintStateDrawable(root, ViewIds.login_server_error_send_email, color);
        setTextColor(root, ViewIds.login_server_error_try_again, accentColor);

        tintStateDrawable(root, ViewIds.login_time_out_try_again, accentColor);

        tintStateDrawable(root, ViewIds.login_certificate_error_report_error, accentColor);

        setTextColor(root, ViewIds.dossier_login_icon, accentColor);
        setTextColor(root, ViewIds.change_server, accentColor);
        setTextColor(root, ViewIds.remember_me_check_box, accentColor);
        setTextColor(root, ViewIds.expand_close_icon, accentColor);

        tintStateDrawable(root, ViewIds.login, accentColor);

        // The SAML and trusted buttons share ids across the multi-mode and single-mode containers.
        // Scoping the search to each container reaches the copy inside it, not just the first
        // match in the tree.
        View otherLoginModes = root.findViewById(ViewIds.other_login_mode_button_container);
        if (otherLoginModes != null) {
            tintStateDrawable(otherLoginModes, ViewIds.saml_login_button_container, accentColor);
            tintStateDrawable(otherLoginModes, ViewIds.trusted_login_button_container, accentColor);
        }

        View otherSingleLoginModes = root.findViewById(ViewIds.other_modes_container);
        if (otherSingleLoginModes != null) {
            tintStateDrawable(otherSingleLoginModes, ViewIds.saml_login_button_container, accentColor);
        }

        tintStateDrawable(root, ViewIds.anonymous_button, accentColor);

        // The one-time login button gets a solid color that replaces its whole background, while
        // the user profile badge keeps its shape and is only tinted.
        setChildBackgroundColor(root, ViewIds.once_login_button, accentColor);
        tintBackground(root, ViewIds.user_profile_text, accentColor);
        // Outlines the one-time password field with a 1dp accent stroke. This needs a
        // StateListDrawable background whose last child is a GradientDrawable.
        View oncePasswordBackground = root.findViewById(ViewIds.once_login_password_background);
        if (oncePasswordBackground != null) {
            StateListDrawable sld = (StateListDrawable) oncePasswordBackground.getBackground();
            DrawableContainer.DrawableContainerState constantState = (DrawableContainer.DrawableContainerState) sld.getConstantState();
            if (constantState != null) {
                Drawable[] drawables = constantState.getChildren();
                for (int j=drawables.length-1;j>=0;j--) {
                    GradientDrawable gradientDrawable = (GradientDrawable) drawables[constantState.getChildCount()-1];
                    if (gradientDrawable != null) {
                        gradientDrawable.setStroke(ScreenUtils.dpToPx(1), accentColor);
                        break;
                    }
                }
            }
        }

        // Each container gets a 70%-opacity accent fill on its login_progress child (see
        // setBackgroundTint).
        setBackgroundTint(root, ViewIds.login_button_container, accentColor);
        setBackgroundTint(root, ViewIds.anonymous_button_container, accentColor);
        setBackgroundTint(root, ViewIds.oidc_button_container, accentColor);
    }

    @SuppressWarnings("UseCompatLoadingForDrawables")
    private Drawable loadDrawable(ImageView imageView, String imageName) {
        int imageId = 0;
        if (!Strings.isNullOrEmpty(imageName)) {
            imageId = imageView.getResources().getIdentifier(
                    imageName, "drawable", imageView.getContext().getPackageName());
        }
        if (imageId != 0) {
            return imageView.getResources().getDrawable(imageId, null);
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public static int parseColorOrZero(String colorString) {
        try {
            return colorString != null ? Color.parseColor(colorString) : 0;
        } catch (final IllegalArgumentException | IndexOutOfBoundsException ignored) {
            return 0;
        }
    }

    /**
     * Falls back to a system family of that name only when the cache throws. A null returned
     * without an exception is passed through, and callers check for it.
     */
    private static Typeface loadTypeface(Context context, String typefaceName) {
        Typeface typeface = null;
        try {
            typeface = TypefaceCache.getTypeface(context, typefaceName);
        } catch (final Exception ignored) {
            typeface = Typeface.create(typefaceName, Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * CacheItem fields are reused here: url is the typeface name, name is the color string and
     * size is the text size. A null text keeps the current text, and a null textCache leaves the
     * styling untouched.
     */
    public static void applyTextStyle(TextView textView, CacheItem textCache, String text) {
        if (textView == null) {
            return;
        }
        if (text != null) {
            textView.setText(text);
        }
        if (textCache != null) {
            if (textCache.url != null) {
                final Typeface typeface = loadTypeface(textView.getContext(), textCache.url);
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
            }
            final int textColor = parseColorOrZero(textCache.name);
            if (textColor != 0) {
                // The login button gets a ColorStateList instead of a single color, so it shows
                // the configured color when enabled and white when disabled. The first matching
                // state set wins, and -state_enabled matches the disabled state.
                if (textView.getId() != ViewIds.login) {
                    textView.setTextColor(textColor);
                } else {
                    // set text color for login button
                    ColorStateList colorStateList = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_enabled}, // enabled
                                    new int[]{-android.R.attr.state_enabled}, // disabled
                            },
                            new int[]{
                                    textColor, // enabled
                                    Color.WHITE // disabled
                            }
                    );
                    textView.setTextColor(colorStateList);
                }
            }
            if (textCache.size > 0) {
                // setTextSize(float) takes scaled pixels (sp). A size of 0 or less keeps the size
                // from the layout.
                textView.setTextSize(textCache.size);
            }
        }
    }

    /**
     * Maps ConnectionInfo onto the CacheItem used by applyTextStyle: host becomes the typeface,
     * token the color, path the glyph text, and port the size unless defaultSize is positive. For
     * example, port 24 with defaultSize 0 gives size 24, and defaultSize 18 gives 18.
     */
    public static void applyIconStyle(IconFontTextView view, ConnectionInfo connectionInfo, int defaultSize) {
        if (view == null || connectionInfo == null) {
            return;
        }
        CacheItem cache = new CacheItem();
        cache.size = defaultSize > 0 ? defaultSize : connectionInfo.port;
        cache.name = connectionInfo.token;
        cache.url = connectionInfo.host;
        applyTextStyle(view, cache, connectionInfo.path);
    }

    /**
     * Replaces the child's whole background with a plain color drawable, discarding any shape or
     * state drawable it had.
     */
    private static void setChildBackgroundColor(View root, int childId, int color) {
        if (root == null) return;
        View child = root.findViewById(childId);
        if (child != null) {
            child.setBackgroundColor(color);
        }
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    public void setVisibleSection(View dossierLoginContainer, int index) {
        if (isSimpleLayout()) {
            return;
        }
        if (dossierLoginContainer.getId() != ViewIds.dossier_login_container_themed) {
            return;
        }
        if (index < 0 || index > 2) {
            return;
        }

        final int others = View.GONE;
        final int selected = View.VISIBLE;

        int[] visibility = {others, others, others};
        visibility[index] = selected;

        dossierLoginContainer.findViewById(ViewIds.dossier_login_themed_credential)
                .setVisibility(visibility[0]);
        dossierLoginContainer.findViewById(ViewIds.dossier_login_themed_error)
                .setVisibility(visibility[1]);
        dossierLoginContainer.findViewById(ViewIds.dossier_login_offline_view)
                .setVisibility(visibility[2]);
    }

    /**
     * Narrows to the container with oncePasswordId first, so the same progress bar id can sit in
     * several containers. SRC_IN keeps the spinner's alpha and replaces its pixels with the given
     * color. A color of 0 is skipped.
     */
    public static void tintProgressBar(View oncePasswordBackground, int oncePasswordId, int progressBarId, int textColor) {
        if (oncePasswordBackground == null || textColor == 0) {
            return;
        }
        oncePasswordBackground = oncePasswordBackground.findViewById(oncePasswordId);
        if (oncePasswordBackground == null) {
            return;
        }
        View progress = oncePasswordBackground.findViewById(progressBarId);
        if (progress instanceof ProgressBar) {
            ((ProgressBar) progress).getIndeterminateDrawable()
                .setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The color is not filtered here, and a 0 would make the text transparent; applyServerStyles
     * checks textColor before calling.
     */
    public void applyTextColorTo(View parent, int textViewId) {
        int color = textColor;
        setTextColor(parent, textViewId, color);
    }

    /**
     * Each page's count selects a button type: 0 or 4 is SAML, 1 the normal login, 2 trusted, 5
     * guest and 7 OIDC; other counts are ignored. Styles go to both the single-mode and multi-mode
     * containers, and applyButtonStyle skips whichever one the layout lacks.
     */
    public void applyLoginModeButtons(View root, boolean isSingleLoginButton) {
        if (config.pages == null) {
            return;
        }
        ObjectCacheRecord[] pages = config.pages;
        for (ObjectCacheRecord page : pages) {
            switch (page.count) {
                case 0:
                case 4: // SAML button
                    // && binds tighter than ||, so count 0 applies only in single-button mode and
                    // count 4 only otherwise. For example, single mode with count 4 gives false.
                    if (isSingleLoginButton && page.count == 0 || !isSingleLoginButton && page.count == 4) {
                        applyButtonStyle(root, page, ViewIds.other_modes_container, ViewIds.saml_login_button_container,
                                new int[]{ViewIds.saml_login_button_round_icon, ViewIds.usher_login_button_round_icon},
                                ViewIds.saml_login_button_round_label);
                        applyButtonStyle(root, page, ViewIds.other_login_mode_button_container, ViewIds.saml_login_button_container,
                                new int[]{ViewIds.saml_login_button_icon, ViewIds.usher_login_button_icon},
                                ViewIds.saml_login_button_label);
                    }
                    break;
                case 1: // Normal button
                    applyButtonStyle(root, page, ViewIds.login_button_container, ViewIds.login,
                            new int[]{}, ViewIds.login);
                    break;
                case 2: // Trusted button
                    applyButtonStyle(root, page, ViewIds.other_modes_container, ViewIds.trusted_login_button_container,
                            new int[]{ViewIds.trusted_login_button_icon},
                            ViewIds.trusted_login_button_label);
                    applyButtonStyle(root, page, ViewIds.other_login_mode_button_container, ViewIds.trusted_login_button_container,
                            new int[]{ViewIds.trusted_login_button_icon},
                            ViewIds.trusted_login_button_label);
                    break;
                case 5: // Guest button
                    applyButtonStyle(root, page, ViewIds.anonymous_button_container, ViewIds.anonymous_button,
                            new int[]{ViewIds.dossier_guest_login_icon}, ViewIds.dossier_guest_login_text);
                    break;
                case 7: // OIDC button
                    applyButtonStyle(root, page, ViewIds.oidc_button_container, ViewIds.oidc_button,
                            new int[]{ViewIds.oidc_button_icon}, ViewIds.oidc_button_text);
                    break;
            }
        }
        // After the per-button pass, the first page alone drives the shared controls: the error
        // email button, the one-time login button, the profile badge, the go label and the loader.
        if (config.pages.length <= 0) return;
        ObjectCacheRecord page = config.pages[0];
        // Passing false keeps the email button's own label while still applying its font, color,
        // size and height from the first page.
        applyButtonStyle(root, page, ViewIds.dossier_login_server_error, ViewIds.login_server_error_send_email,
                new int[]{}, ViewIds.login_server_error_send_email, false);
        // The summary color is applied as a solid fill on the one-time button and as a tint on the
        // profile badge, the same treatment applyAccentColor uses.
        int color = parseColorOrZero(page.summary);
        if (color != 0) {
            setChildBackgroundColor(root, ViewIds.once_login_button, color);

            tintBackground(root, ViewIds.user_profile_text, color);
        }
        if (page.header != null) {
            int textColor = parseColorOrZero(page.header.name);
            if (textColor != 0) {
                setTextColor(root, ViewIds.login_go, textColor);
                setTextColor(root, ViewIds.user_profile_text, textColor);

                tintProgressBar(root, ViewIds.once_login_button, ViewIds.once_login_loader,
                        parseColorOrZero(page.header.name));
            }
        }
    }

    /**
     * Same as the full overload, with the configured title text also applied.
     */
    public static void applyButtonStyle(View root, ObjectCacheRecord buttonConfig, int buttonId,
                                        int textViewId, int[] iconIds, int titleId) {
        applyButtonStyle(root, buttonConfig, buttonId, textViewId, iconIds, titleId, true);
    }

    /**
     * ObjectCacheRecord fields drive the styling: version is the height in dp, summary the
     * background color, info the icon style, header the title font, color and size and the
     * progress tint, and title the label text. A missing button or text view stops the method
     * before anything changes.
     */
    public static void applyButtonStyle(View root, ObjectCacheRecord buttonConfig, int buttonId,
                                        int textViewId, int[] iconIds, int titleId, boolean applyTitleText) {
        View button = root.findViewById(buttonId);
        if (button == null) {
            return;
        }
        // When both ids are equal, the button itself is the text view; for example, the error
        // email button is looked up as its own text view inside dossier_login_server_error.
        View text = buttonId != textViewId ? button.findViewById(textViewId) : button;
        if (text == null) {
            return;
        }

        // Height changes only when version is positive. The button must already have layout
        // params, meaning it has been placed in a parent layout.
        if (buttonConfig.version > 0) {
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(buttonConfig.version);
            button.setLayoutParams(layoutParams);
        }
        int color = parseColorOrZero(buttonConfig.summary);
        if (color != 0) {
            // The color tints the last state drawable of the text view and also fills the
            // container's login_progress at 70% opacity.
            tintStateDrawable(button, textViewId, color);
            setBackgroundTint(root, buttonId, color);
        }
        for (int iconId : iconIds) {
            View icon = button.findViewById(iconId);
            if (icon instanceof IconFontTextView) {
                applyIconStyle((IconFontTextView) icon, buttonConfig.info, 0);
            }
        }
        // The normal login button passes login as both ids, but the lookup still runs inside
        // login_button_container because buttonId differs.
        View title = buttonId != titleId ? button.findViewById(titleId) : button;
        if (title instanceof TextView) {
            applyTextStyle((TextView) title, buttonConfig.header,
                    applyTitleText ? buttonConfig.title : null);
        }
        // The loading spinner inside this button takes the title color, so it stays visible
        // against the tinted background.
        if (buttonConfig.header != null && buttonConfig.header.name != null) {
            tintProgressBar(root, buttonId, ViewIds.login_progress_bar,
                    parseColorOrZero(buttonConfig.header.name));
        }
    }

    /**
     * Skips everything when textColor is 0, so applyTextColorTo is never handed a transparent
     * color from here. Credential fields are looked up inside their container.
     */
    public void applyServerStyles(View root) {
        int color = textColor;
        if (color == 0) return;

        applyTextColorTo(root, ViewIds.dossier_server);

        View credentialContainer = root.findViewById(ViewIds.credential_input_container);
        if (credentialContainer != null) {
            applyTextColorTo(credentialContainer, ViewIds.auth_mode_text);
            applyTextColorTo(credentialContainer, ViewIds.dropdown_arrow);
            applyTextColorTo(credentialContainer, ViewIds.user_name);
            applyTextColorTo(credentialContainer, ViewIds.password);
        }

        applyTextColorTo(root, ViewIds.or_text);

        applyTextColorTo(root, ViewIds.remember_me_text);

        applyTextColorTo(root, ViewIds.welcome_user_name);
    }

    @SuppressWarnings("unused")
    public void resizeLoginCards(DossierLoginActivity activity, boolean themedView) {
        if (isSimpleLayout()) {
            return;
        }
        final boolean isTablet = MstrApplication.getInstance().isTablet();
        //noinspection ConstantConditions
        final boolean hasOffline = getConfig().layoutMode == 2;

        final Point screenSize = ScreenUtils.getScreenSize(activity);
        double maxSize = screenSize.y;

        if (!themedView && isTablet) {
            maxSize = Math.min(screenSize.x, screenSize.y) * 0.8;
        }
        // The 0.36 ratio applies in the themed view or when the one-time login container is
        // present; otherwise the ratio is 0.26.
        final double ratio = !themedView && activity.findViewById(ViewIds.dossier_login_once_container_themed) == null
                ? 0.26 : 0.36;

        final int totalHeight = (int) (maxSize * ratio);

        int statusBarHeight = 0;
        final TypedValue typedValue = new TypedValue();
        // The resolved actionBarSize dimension is subtracted only on phones outside the themed
        // view; otherwise the subtraction is 0.
        if (!themedView && !isTablet && activity.getTheme().resolveAttribute(AttrIds.actionBarSize, typedValue, true) ) {
            statusBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }

        final int height = totalHeight - statusBarHeight;

        final View card_background = activity.findViewById(ViewIds.card_background);
        // The card background is resized only in layout mode 2, the mode with the offline section.
        if (card_background != null && hasOffline) {
            final ViewGroup.LayoutParams params = card_background.getLayoutParams();
            params.height = height;
            card_background.setLayoutParams(params);
        }

        // The themed header must exist in the activity, since its layout params are used without a
        // null check.
        final View header = activity.findViewById(ViewIds.dossier_login_themed_header);
        final ViewGroup.LayoutParams headerParams = header.getLayoutParams();
        headerParams.height = height;
        header.setLayoutParams(headerParams);

        final View imageView = activity.findViewById(ViewIds.dossier_login_container_themed_background);
        // On tablets outside the themed view, the background image height is set to 0.
        if (imageView != null && isTablet && !themedView) {
            final ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            imageParams.height = 0;
            imageView.setLayoutParams(imageParams);
        }
    }
}
