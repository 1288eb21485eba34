package com.ralrerix.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.StyledTypefaceSpan;
import com.ralrerix.android.document.FormatSettings;
import com.ralrerix.android.document.StyleDefaults;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.view.grid.CellFormat;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StyleUtils {
    public static int dpToPx(final Context ctx, final int dp) {
        // This truncates: at density 1.5, 3 dp is 4.5 px and becomes 4. roundDpToPx gives 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public static int spToPx(final Context ctx, final int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
    }

    public static float dpToPxValue(final float dp, final Context ctx) {
        // A null context falls back to the system display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                (ctx == null) ? Resources.getSystem().getDisplayMetrics() : ctx.getResources().getDisplayMetrics());
    }

    public static int roundDpToPx(final float dp, final Context ctx) {
        return Math.round(dpToPxValue(dp, ctx));
    }

    public static float pxToDp(final float px, final Context ctx) {
        return px / ((ctx == null) ? Resources.getSystem().getDisplayMetrics() : ctx.getResources().getDisplayMetrics()).density;
    }

    public static float pxToDpScaled(final float px, final ViewController viewController) {
        return pxToDp(px, viewController.getContext()) / viewController.getScaleRatio();
    }

    public static int roundDpToPxScaled(final float dp, final ViewController viewController) {
        // The value goes through the point conversion first, so 9 becomes 12 before density and
        // scale ratio are applied.
        return Math.round(ptToPxScaled(dp, viewController));
    }

    public static int pxToDpInt(final int px, final Context ctx) {
        // densityDpi/160 is the density factor, so at 480 dpi, 300 px gives 100.
        return (int) (px / (ctx.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int roundDpToPxInt(final float dp, final Context ctx) {
        return Math.round(dpToPxFloat(dp, ctx));
    }

    public static int roundDpToPxScaledInt(final float dp, final ViewController vc) {
        return Math.round(dpToPxScaled(dp, vc));
    }

    public static float ptToPxScaled(final float pt, final ViewController vc) {
        // 96/72 converts points to dp: 12 pt gives 16.
        return dpToPxScaled(pt * 96 / 72, vc);
    }

    public static RectF rectPxToDp(RectF rect) {
        // This converts in place with the system metrics and returns the same instance. A null
        // rect gives null.
        if (rect != null) {
            rect.left = pxToDp(rect.left, null);
            rect.top = pxToDp(rect.top, null);
            rect.right = pxToDp(rect.right, null);
            rect.bottom = pxToDp(rect.bottom, null);
        }
        return rect;
    }

    public static float readDimensionDp(final Context ctx, final Geometry geom, final String name) {
        return dpToPxFloat(readPixelProperty(ctx, geom, name), ctx);
    }

    public static float dpToPxFloat(final float dp, final Context ctx) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                (ctx == null) ? Resources.getSystem().getDisplayMetrics() : ctx.getResources().getDisplayMetrics());
    }

    public static int toOpaqueArgb(final int bgrColor) {
        return swapRedBlue(bgrColor) | 0xFF000000;
    }

    public static int contrastTextColor(final int color) {
        return isLightColor(color) ? Color.BLACK : Color.WHITE;
    }

    public static float dpToPxScaled(final float dp, final float scale) {
        return dpToPxFloat(dp, null) * scale;
    }

    public static float dpToPxScaled(final float dp, final ViewController vc) {
        return dpToPxFloat(dp, vc.getContext()) * vc.getScaleRatio();
    }

    public static RectF rectPxToDpScaled(RectF rect, ViewController vc) {
        rect = rectPxToDp(rect);
        // This divides by the scale ratio, undoing the scaling applied by rectToDpScaled.
        rect = scaleRect(rect, 1.0f / vc.getScaleRatio());
        return rect;
    }

    public static RectF copyRectPxToDp(final RectF rect) {
        RectF dpRect = null;
        if (rect != null) {
            // The conversion works on a copy, so the caller's rect is unchanged. A null rect gives
            // null.
            dpRect = new RectF(rect);
            dpRect.left = dpToPxFloat(rect.left, null);
            dpRect.top = dpToPxFloat(rect.top, null);
            dpRect.right = dpToPxFloat(rect.right, null);
            dpRect.bottom = dpToPxFloat(rect.bottom, null);
        }
        return dpRect;
    }

    public static RectF rectToDpScaled(final RectF rect, final ViewController vc) {
        final RectF dpRect = copyRectPxToDp(rect);
        return scaleRect(dpRect, vc.getScaleRatio());
    }

    public static boolean isLightColor(final int color) {
        // These are luma weights in thousandths. Pure red scores 76 and gets white text, while
        // yellow scores 225 and gets black text.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 150;
    }

    public static RectF scaleRect(RectF rect, final float scrollFactor) {
        if (rect != null) {
            rect.left *= scrollFactor;
            rect.top *= scrollFactor;
            rect.right *= scrollFactor;
            rect.bottom *= scrollFactor;
        }
        return rect;
    }

    public static float defaultElevation(Context context) {
        // This returns 0 outside the material theme or when the context is null.
        return ScreenUtils.isMaterialTheme() && context != null? context.getResources().getDimension(DimenRes.object_default_elevation_material) : 0;
    }

    public static float pressedElevation(Context context) {
        return ScreenUtils.isMaterialTheme() && context != null? context.getResources().getDimension(DimenRes.object_pressed_z_material) : 0;
    }

    public static Drawable buildBackground(final Geometry geom, final Context ctx) {
        // The one-weight 3D border is used only when Border3DWeight is present.
        return buildBorderDrawable(geom, ctx, false /* use3dColor */, 0 /* backgroundColorOverride */, geom.hasProperty("Border3DWeight") /* tryUseOneBorderWeight */, false /* tryUseOneBorderColor */, false /* flatColorWithThickBorder */);
    }

    // This version of background drawable lets the caller set the 3D color flag of the border
    public static Drawable buildBackgroundFlag(final Geometry geom, final Context ctx, boolean use3dColor) {
        return buildBorderDrawable(geom, ctx, use3dColor, 0 /* backgroundColorOverride */, geom.hasProperty("Border3DWeight") /* tryUseOneBorderWeight */, false /* tryUseOneBorderColor */, false /* flatColorWithThickBorder */);
    }

    // This version of background drawable tries to use a single border color
    public static Drawable buildPlainBackground(final Geometry geom, final Context ctx) {
        // Single color: the border is set up only when all four sides share one style and one
        // color.
        return buildBorderDrawable(geom, ctx, false /* use3dColor */, 0 /* backgroundColorOverride */, false /* tryUseOneBorderWeight */, true /* tryUseOneBorderColor */, false /* flatColorWithThickBorder */);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable buildStateDrawable(final Geometry geometry, final Context ctx, final FormatSettings formatSettings, boolean allSameColors) {
        StateListDrawable stateDrawable = new StateListDrawable();
        int bgHighLightColor = StyleUtils.toOpaqueColor(formatSettings.getBackgroundHighlightColor());
        // A highlight color of -1 means none, so transparent is used
        GradientDrawable gradDrawable = new GradientDrawable();
        // toOpaqueColor maps -1 to -1. It also maps white (0x00FFFFFF) to 0xFFFFFFFF, which is -1,
        // so a white highlight also falls through to transparent here.
        gradDrawable.setColor(bgHighLightColor != -1 ? bgHighLightColor : ctx.getResources().getColor(ColorRes.color_transparent));
        if (!allSameColors) {
            applyStroke(gradDrawable, geometry, ctx);
        }
        // Selected or pressed
        if (!ScreenUtils.isMaterialTheme()) {
            // Under the material theme the ripple shows the press, so only the selected state uses
            // the highlight.
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, gradDrawable);
        }
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, gradDrawable);

        int fillStyle = (int) geometry.getLongProperty("FillStyle");
        int backgroundColor = geometry.hasProperty("FillColor") ? readColor(ctx, geometry, "FillColor") : defaultColor();
        if (fillStyle != 1 && fillStyle != 2) {
            // picking up the fill color
            int topColor = backgroundColor;
            if (geometry.hasProperty("sc")) {
                topColor = readColor(ctx, geometry, "sc");
            }

            // Default, fill with solid color
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(topColor);
            if (!allSameColors) {
                applyStroke(gradientDrawable, geometry, ctx);
            }
            stateDrawable.addState(new int[]{}, gradientDrawable);
        } else {
            if (fillStyle == 2) {
                // Gradient
                final long angle = geometry.getLongProperty("GradientAngle");
                int startColor = readColor(ctx, geometry, "sc");
                int endColor = readColor(ctx, geometry, "ec");
                final long xOffset = geometry.getLongProperty("GradientXOffset");
                final long yOffset = geometry.getLongProperty("GradientYOffset");
                final boolean leftRight = (angle == 0);
                final boolean substitute = (angle == 0 && xOffset == 100) || (angle == 90 && yOffset == 100);
                if (substitute) {
                    int tempColor = endColor;
                    endColor = startColor;
                    startColor = tempColor;
                }
                final int stops[] = {startColor, endColor};
                final GradientDrawable.Orientation orientation = leftRight ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
                GradientDrawable gradientDrawable = new GradientDrawable(orientation, stops);

                if (!allSameColors) {
                    applyStroke(gradientDrawable, geometry, ctx);
                }
                stateDrawable.addState(new int[]{}, gradientDrawable);
            } else { // Transparent
                GradientDrawable transparentDrawable = new GradientDrawable();
                transparentDrawable.setColor(ctx.getResources().getColor(ColorRes.color_transparent));
                if (!allSameColors) {
                    applyStroke(transparentDrawable, geometry, ctx);
                }
                stateDrawable.addState(new int[]{}, transparentDrawable);
            }
        }
        // The ripple color is the highlight color, even when that is -1.
        return ScreenUtils.isMaterialTheme() ? new RippleDrawable(ColorStateList.valueOf(bgHighLightColor), stateDrawable, null) : stateDrawable;
    }

    /**
     * Sets a state list animator that raises the view while it is pressed or selected.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyPressElevation(final View view) {
        if (view == null || !ScreenUtils.isMaterialTheme()) {
            return;
        }

        StateListAnimator stateListAnimator = new StateListAnimator();
        final float pressedElevation = pressedElevation(view.getContext());
        ObjectAnimator pressAnim = ObjectAnimator.ofFloat(view, "translationZ", 0f, pressedElevation);
        ObjectAnimator releaseAnim = ObjectAnimator.ofFloat(view, "translationZ", pressedElevation, 0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // redraw the parent once the view has been lowered again
            releaseAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (view.getParent() instanceof View) {
                        ((View) view.getParent()).invalidate();
                    }
                }
            });
        }
        stateListAnimator.addState(new int[] {android.R.attr.state_pressed}, pressAnim);
        stateListAnimator.addState(new int[] {android.R.attr.state_selected}, pressAnim);
        // The empty state set must be added last, after the pressed and selected states, so that
        // any other state plays the lowering animation.
        stateListAnimator.addState(new int[] {}, releaseAnim);
        view.setStateListAnimator(stateListAnimator);
    }

    public static void applyPadding(final Context ctx, View v, final Geometry geom, Drawable backgroundDrawable) {
        // Apply paddings
        applyPaddingScaled(ctx, v, geom, backgroundDrawable, false, null);
    }

    // Apply paddings with extra scaling support
    public static void applyPaddingScaled(final Context ctx, View v, final Geometry geom, Drawable backgroundDrawable, final boolean extraScaling, final ViewController vc) {
        if (geom == null) {
            return;
        }
        // the border insets are only added when the background is a BorderDrawable
        BorderDrawable borderDrawable = null;
        if (backgroundDrawable instanceof BorderDrawable) {
            borderDrawable = (BorderDrawable) backgroundDrawable;
        }
        // The BorderDrawable's insets are added so the content clears the drawn border.
        int pl = Math.round(readDimensionDp(ctx, geom, "LeftPadding") + (borderDrawable != null ? borderDrawable.getLeftWidth() : 0));
        int pt = Math.round(readDimensionDp(ctx, geom, "TopPadding") + (borderDrawable != null ? borderDrawable.getTopWidth() : 0));
        int pr = Math.round(readDimensionDp(ctx, geom, "RightPadding") + (borderDrawable != null ? borderDrawable.getRightWidth() : 0));
        int pb = Math.round(readDimensionDp(ctx, geom, "BottomPadding") + (borderDrawable != null ? borderDrawable.getBottomWidth() : 0));
        // Extra scaling replaces the computed paddings entirely, and vc must be non-null in that
        // case.
        if (extraScaling) {
            int padding = (int) ctx.getResources().getDimension(DimenRes.transaction_button_padding);
            pl = (int) (padding * vc.getScaleRatio());
            pt = (int) (padding * vc.getScaleRatio());
            pr = (int) (padding * vc.getScaleRatio());
            pb = (int) (padding * vc.getScaleRatio());
        }

        v.setPadding(pl, pt, pr, pb);
    }

    // "5px" -> 5 (that is, 5 px)
    // null or any other value -> geometry numeric value
    public static int readPixelProperty(final Context ctx, final Geometry geom, final String name) {
        String str = geom.getProperty(name);
        int value;
        // A string of one character or less, or one not ending in 'x', is read as the numeric
        // property instead.
        if (str == null || str.length() <= 1 || !(str.charAt(str.length() - 1) == 'x')) {
            value = (int) geom.getLongProperty(name);
        } else {
            // The last two characters are dropped, so "12px" gives 12. A value like "12x" gives
            // "1", and a non-numeric remainder throws NumberFormatException.
            value = Integer.valueOf(str.substring(0, str.length() - 2));
            Log.d("DEBUG", "backend dimenstion with px. Property: " + name);
        }
        return value;
    }

    // Build a BorderDrawable according to format/geometry information
    private static Drawable buildBorderDrawable(final Geometry geom, final Context ctx, final boolean use3dColor, final int backgroundColorOverride, final boolean tryUseOneBorderWeight, final boolean tryUseOneBorderColor, boolean flatColorWithThickBorder) {
        if (geom == null) {
            return null;
        }
        final Drawable backgroundDrawable = buildFillDrawable(ctx, geom, backgroundColorOverride, flatColorWithThickBorder); // may be null
        // picking up which border method to use as background
        int bgLeftStyle   = (int) geom.getLongProperty("LeftStyle");
        int bgTopStyle    = (int) geom.getLongProperty("TopStyle");
        int bgRightStyle  = (int) geom.getLongProperty("RightStyle");
        int bgBottomStyle = (int) geom.getLongProperty("BottomStyle");
        int bgLineStyle = (int) geom.getLongProperty("LineStyle");
        // With no side or line style, the fill drawable is returned directly. It can be null when
        // the fill is transparent.
        if (!tryUseOneBorderWeight && bgLeftStyle == 0 && bgRightStyle == 0 && bgTopStyle == 0 && bgBottomStyle == 0 && bgLineStyle == 0) {
            // filter out ones with no border

            // return solid drawable when there are only flat border
            return backgroundDrawable;
        }
        BorderDrawable borderDrawable = new BorderDrawable(backgroundDrawable, ctx);
        borderDrawable.setFixedWidths(tryUseOneBorderWeight);
        if (tryUseOneBorderWeight || bgLineStyle == 0){

            int leftColor   = readColor(ctx, geom, tryUseOneBorderWeight ? "Border3DLeftColor" : "LeftColor");
            int topColor    = readColor(ctx, geom, tryUseOneBorderWeight ? "Border3DTopColor" : "TopColor");
            int rightColor  = readColor(ctx, geom, tryUseOneBorderWeight ? "Border3DRightColor" : "RightColor");
            int bottomColor = readColor(ctx, geom, tryUseOneBorderWeight ? "Border3DBottomColor" : "BottomColor");
            boolean canUseOneColor = tryUseOneBorderColor && bgLeftStyle == bgTopStyle && bgTopStyle == bgRightStyle && bgRightStyle == bgBottomStyle && (leftColor == topColor && topColor == rightColor && rightColor == bottomColor);
            // Drawable has totally same styles and colors on four sides
            if (tryUseOneBorderColor && canUseOneColor || !tryUseOneBorderColor) {
                borderDrawable.setStyles(bgLeftStyle, bgTopStyle, bgRightStyle, bgBottomStyle);
                borderDrawable.setColors(leftColor, topColor, rightColor, bottomColor);
                if (tryUseOneBorderWeight) {
                    // A single 3D weight is applied to all four sides.
                    int border3DWeight = Math.round(StyleUtils.readDimensionDp(ctx, geom, "Border3DWeight"));
                    borderDrawable.setWidths(border3DWeight, border3DWeight, border3DWeight, border3DWeight);
                    borderDrawable.setCustomized(use3dColor);
                }
            }
        } else{
            // A missing LineColor reads as 0, so the mask turns it into opaque black (0xFF000000).
            int lineColor = readColor(ctx, geom, "LineColor") | 0xFF000000;
            int lineWidth = Math.round(readDimensionDp(ctx, geom, "LineWeight"));

            borderDrawable.setStyles(bgLineStyle, bgLineStyle, bgLineStyle, bgLineStyle);
            borderDrawable.setColors(lineColor, lineColor, lineColor, lineColor);
            borderDrawable.setWidths(lineWidth, lineWidth, lineWidth, lineWidth);
            borderDrawable.setCustomized(use3dColor);
        }
        return borderDrawable;
    }


    // The Android color values are actually 0xAARRGGBB, where the format
    // here is 0x00BBGGRR, so R and B are swapped relative to Android's
    // color format. This is because RalreRix color values are
    // represented as integers by splitting them into 3 parts (red, green,
    // and blue) of 1 byte each, where red is least significant and blue is
    // most significant.
    public static int defaultColor() {
        // The style default is parsed in base 10 and used without the red/blue swap that readColor
        // applies. A non-numeric default throws NumberFormatException.
        return Integer.valueOf(StyleDefaults.getPropertyDefault(4), 10).intValue() | 0xFF000000;
    }

    public static int readColor(final Context ctx, final Geometry geom, final String name) {
        // A missing property gives 0, which is fully transparent black, not the default color.
        return geom.hasProperty(name) ? toOpaqueColor((int) geom.getLongProperty(name)) : 0;
    }

    public static int toOpaqueColor(final int bgrColor) {
        return swapRedBlue(bgrColor) | 0xFF000000;
    }

    public static int swapRedBlue(final int bgrColor) {
        // This swaps byte 0 and byte 2 and drops the top byte, so 0x00332211 becomes 0x00112233.
        // Any alpha in the input is lost.
        return (bgrColor & 0x000000FF) << 16 | (bgrColor & 0x0000FF00) | (bgrColor & 0x00FF0000) >> 16;
    }

    /* To determine fill drawable used in background drawable list for background, and Plain background
     * return a drawable for solid/gradient value
     * 0: Solid
     * 1: None (Transparent), returns null
     * 2: Gradient, or solid when flatColorWithThickBorder is set
     * a non-zero backgroundColorOverride gives a solid drawable of that color, -1 gives null, CAN BE NULL*/
    private static Drawable buildFillDrawable(final Context ctx, final Geometry geom, final int backgroundColorOverride, boolean flatColorWithThickBorder) {
        int bgFillStyle = (int) geom.getLongProperty("FillStyle");
        // 0 means "no override", so pure black (BGR 0) cannot be requested as an override color.
        if (backgroundColorOverride != 0 ) {
            if (backgroundColorOverride == -1) {
                // No backgroud color
                return null;
            }
            GradientDrawable gradientDrawable = new GradientDrawable();
            // unpack BGR to make it RGB
            gradientDrawable.setColor(0xFF000000 | swapRedBlue(backgroundColorOverride));
            return gradientDrawable;
        }
        int backgroundColor = geom.hasProperty("FillColor") ? readColor(ctx, geom, "FillColor") : defaultColor();
        // Style 0 gives a solid fill. Style 1 gives null. Style 2 gives a gradient, unless
        // flatColorWithThickBorder is set, in which case it gives a solid fill. With the flag set,
        // every style other than 1 ends up solid.
        if (bgFillStyle != 0 && (!flatColorWithThickBorder || bgFillStyle == 1)) {
            if (bgFillStyle == 2) { // Gradient
                final long angle = geom.getLongProperty("GradientAngle");
                int startColor = readColor(ctx, geom, "sc");
                int endColor   = readColor(ctx, geom, "ec");
                final long xOffset = geom.getLongProperty("GradientXOffset");
                final long yOffset = geom.getLongProperty("GradientYOffset");
                final boolean leftRight = (angle == 0);
                // An offset of 100 on the gradient's own axis reverses it, so the two stops are
                // swapped. Angle 0 runs left to right, and every other angle runs top to bottom.
                final boolean substitute = (angle == 0 && xOffset == 100) || (angle == 90 && yOffset == 100);
                if (substitute) {
                    int tempColor = endColor;
                    endColor = startColor;
                    startColor = tempColor;
                }
                final int stops[] = {startColor, endColor};
                final GradientDrawable.Orientation orientation = leftRight ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
                return new GradientDrawable(orientation, stops);
            }
            // Transparent
            return null;
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        // using "sc" as the flat color when it is given
        gradientDrawable.setColor(flatColorWithThickBorder && geom.hasProperty("sc") ? readColor(ctx, geom, "sc") : backgroundColor);
        return gradientDrawable;
    }

    private static void applyStroke(GradientDrawable drawable, final Geometry geom, final Context ctx) {
        int bgLeftStyle   = (int) geom.getLongProperty("LeftStyle");
        int bgTopStyle    = (int) geom.getLongProperty("TopStyle");
        int bgRightStyle  = (int) geom.getLongProperty("RightStyle");
        int bgBottomStyle = (int) geom.getLongProperty("BottomStyle");
        int bgLineStyle = (int) geom.getLongProperty("LineStyle");
        if (bgLeftStyle != 0 || bgRightStyle != 0 || bgTopStyle != 0 || bgBottomStyle != 0 || bgLineStyle != 0) {
            // The stroke is always 2 px. Its color comes from LineColor when a line style is set,
            // otherwise from the left side's color.
            drawable.setStroke(2, readColor(ctx, geom, bgLineStyle != 0 ? "LineColor" : "LeftColor"));
        }
    }

    public static void applyTextStyle(final ViewController vc, final Geometry geom, final TextView label) {
        applyTextStyleFlags(vc, geom, label, false, false, 0);
    }

    public static void applyTextStyleCentered(final ViewController vc, final Geometry geom, final TextView label) {
        applyTextStyleFlags(vc, geom, label, false, true, 0);
    }

    /**
     * Apply formatting flags for a label type text view.
     * flags is a bitmask: 1 horizontal gravity handled, 2 underline handled, 4 strikethrough handled.
     */
    public static void applyTextStyleWithFlags(final ViewController vc, final Geometry geom, final TextView label, final int flags) {
        applyTextStyleFlags(vc, geom, label, true, false, flags);
    }

    private static void applyTextStyleFlags(final ViewController vc, final Geometry geom, final TextView label, boolean useGeomGravity, boolean useFullGravity, int flags) {
        if (geom == null) {
            return;
        }
        geom.isSet("Bold");
        boolean italic = geom.isSet("Italic");
        // Without Size, the font defaults to 10 before the point and scale conversion.
        int fontSize = roundDpToPxScaled(
                geom.hasProperty("Size") ? readPixelProperty(vc.getContext(), geom, "Size") : 10, vc);
        int textColor = geom.hasProperty("color") ? readColor(vc.getContext(), geom, "color") : Color.BLACK;
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        label.setTextColor(textColor);
        // An IconFontTextView keeps its own font.
        if (!(label instanceof IconFontTextView)) {
            FontUtils.applyFont(label, geom);
        }
        if (italic) {
            label.setText(makeBold(label.getText()));
        }

        // Look up the justification preference for this item
        JSONObject jObj = geom.toJson();
        boolean cellFormatGravity = (flags & 1) != 0;
        if(!cellFormatGravity) {
            // 0 is left, 1 is right, and any other value is centered.
            int hor_just = jObj.optInt("Horizontal");
            boolean isCompoundButton = label instanceof CheckBox || label instanceof RadioButton;
            // Pre-material compound buttons get vertical centering only, so the box and text stay
            // together.
            if (useGeomGravity && isCompoundButton && !ScreenUtils.isMaterialTheme()) {
                label.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                int justify = Gravity.LEFT;
                if (hor_just != 0) {
                    if (hor_just == 1) {
                        justify = Gravity.RIGHT;
                    } else {
                        justify = Gravity.CENTER_HORIZONTAL;
                    }
                }
                label.setGravity(justify | Gravity.CENTER_VERTICAL);
            }
        }
        // With geometry gravity the vertical pass and the paint-flag pass are both skipped.
        if(!useGeomGravity) {
            if (!cellFormatGravity) {
                // CENTER overrides the horizontal justification applied above.
                if (useFullGravity) {
                    label.setGravity(Gravity.CENTER);
                } else {
                    // Add the vertical gravity for top and bottom alignment
                    int vert_just = jObj.optInt("Vertical");
                    int gravity = Gravity.CENTER_VERTICAL;
                    if (vert_just != 0) {
                        if (vert_just == 2) {
                            gravity = Gravity.BOTTOM;
                        }
                    } else {
                        gravity = Gravity.TOP;
                    }
                    // The gravity set above already holds CENTER_VERTICAL (0x10). ORing TOP (0x30)
                    // or BOTTOM (0x50) onto it still gives TOP or BOTTOM, because their bits
                    // include CENTER_VERTICAL's bit.
                    label.setGravity(label.getGravity() | gravity);
                }
            }
            if ((flags & 4) == 0) {
                if (geom.isSet("Strikeout")) {
                    label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    if ((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                        // XOR runs only when the bit is set, so here it clears it.
                        label.setPaintFlags(label.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            }
            if ((flags & 2) == 0) {
                if (geom.isSet("Underline")) {
                    label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    if ((label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) {
                        label.setPaintFlags(label.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            }
        }
    }


    public static void applyGridCellStyle(final CellFormat cellFormat, final TextView label, final ViewController vc) {
        label.setTextColor(cellFormat.borderStyle);

        int newFlags = label.getPaintFlags();
        if (cellFormat.wrapped) {
            newFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
        }

        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, roundDpToPxScaled(cellFormat.borderWidth, vc));
        if (cellFormat.italic && cellFormat.underlined) {
            label.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (cellFormat.italic && !cellFormat.underlined) {
            label.setTypeface(null, Typeface.BOLD);
        } else if (!cellFormat.italic && cellFormat.underlined) {
            label.setTypeface(null, Typeface.ITALIC);
        }
        FontUtils.applyFontStyle(label, cellFormat.fontName, cellFormat.italic, cellFormat.underlined);

        if (cellFormat.strikethrough) {
            newFlags |= Paint.UNDERLINE_TEXT_FLAG;
        }
        label.setPaintFlags(newFlags);
    }

    public static CharSequence makeBold(CharSequence string) {
        StyleSpan bold = new StyleSpan(Typeface.ITALIC);
        SpannableString finalString = new SpannableString(string);
        finalString.setSpan(bold, 0, string.length(), 0);
        return finalString;
    }

    static public Locale currentLocale(){
        // Without an application instance or its resources, the JVM default locale is returned.
        if(MstrApplication.getInstance() == null || MstrApplication.getInstance().getResources() == null){
            return Locale.getDefault();
        }
        Locale defaultLocale = ScreenUtils.getLocale(MstrApplication.getInstance());

        if(MstrApplication.getInstance().getResources().getBoolean(PreferenceIds.override_locale_for_data_format)) {
            try{
                Locale sourceLocale = null, targetLocale = null;
                String source = MstrApplication.getInstance().getResources().getString(StringResourceIds.source_format_locale);
                String target = MstrApplication.getInstance().getResources().getString(StringResourceIds.target_format_locale);
                int locIndex;
                // Only "language_COUNTRY" strings are parsed. A target without '_' leaves
                // targetLocale null, so no override happens.
                if (target != null && (locIndex = target.indexOf('_')) >= 0){
                    targetLocale = new Locale(target.substring(0, locIndex),
                                              target.substring(locIndex + 1));
                }
                if (targetLocale != null) {
                    if (source != null && !source.isEmpty()) { //Empty string source is allowed and we will always override
                        // A non-empty source without '_' never matches, so in that case the screen
                        // locale is kept.
                        if ((locIndex = source.indexOf('_')) >= 0){
                            sourceLocale = new Locale(source.substring(0, locIndex),
                                source.substring(locIndex + 1));
                        }

                        if (sourceLocale != null && sourceLocale.equals(defaultLocale)) {
                            defaultLocale = targetLocale;
                        }
                    } else {
                        //Always override
                        defaultLocale = targetLocale;
                    }
                }
            }
            catch(Exception e){
                // Any failure while reading or parsing the resources leaves the screen locale in
                // place.
                MstrLog.ignoreThrowable(e);
            }
        }

        return defaultLocale;
    }

    /**
     * Sets the background color of all matching string instances of in a TextView
     */
    public static void highlightMatches(TextView textView, String originalMessage, String textToMatch, int color) {
       if(textView == null) {
            return;
        } else if (originalMessage == null || originalMessage.isEmpty() || textToMatch == null || textToMatch.isEmpty()) {
            textView.setText(originalMessage);
            return;
        }

        SpannableStringBuilder spannableString = new SpannableStringBuilder(originalMessage);
        String originalMessageInLowerCase = originalMessage.toLowerCase();
        String textToMatchInLowerCase = textToMatch.toLowerCase();
        // Matching is case-insensitive, and the search resumes after each match, so matches never
        // overlap: "aa" in "aaa" is marked once.
        int i = originalMessageInLowerCase.indexOf(textToMatchInLowerCase, 0);
        while (i != -1) {
            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(color);
            spannableString.setSpan(backgroundColorSpan, i, i + textToMatch.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            i = originalMessageInLowerCase.indexOf(textToMatchInLowerCase, i + textToMatch.length());
        }
        textView.setText(spannableString);
    }

    /**
     * Sets the background color and typeface of all string instances that match a regular expression
     */
    public static SpannableString highlightRegex(String originalMessage, String textToMatch, int mFlag, int color, int mFlag1, Typeface typeface) {
        SpannableString spannableString = new SpannableString (originalMessage);
        // textToMatch is compiled as a regular expression, so an invalid pattern throws
        // PatternSyntaxException.
        Pattern pattern = Pattern.compile(textToMatch);
        Matcher matcher = pattern.matcher(originalMessage);
        while (matcher.find()) {
            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(color);
            spannableString.setSpan(backgroundColorSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyledTypefaceSpan("", typeface), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Sets icon font to a position in a SpannableStringBuilder
     */
    public static SpannableStringBuilder applyIconFont(SpannableStringBuilder icon,Context context,int index){
        // Only the single character at index gets the icon typeface. An index out of range leaves
        // the builder unchanged.
        if(icon!=null && context!=null && index>-1 && index<icon.length())
        {
            Typeface typeface = TypefaceCache.getCachedTypeface(context,context.getResources().getString(StringResourceIds.icon_font_file_name));
            icon.setSpan(new StyledTypefaceSpan("",typeface),index,index+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return icon;
    }

    public static SpannableString boldSubstrings(String project, String projectAndUser, String user)
    {
        SpannableString s = new SpannableString(projectAndUser);
        // Only the first occurrence of project and of user is made bold.
        if (!TextUtils.isEmpty(project) && projectAndUser.indexOf(project) != -1)
            s.setSpan(new StyleSpan(Typeface.BOLD), projectAndUser.indexOf(project), projectAndUser.indexOf(project) + project.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(user) && projectAndUser.indexOf(user) != -1)
            s.setSpan(new StyleSpan(Typeface.BOLD), projectAndUser.indexOf(user), projectAndUser.indexOf(user) + user.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static float clampFloat(float n){
        final float minVal =  -Float.MAX_VALUE;
        final float maxVal = Float.MAX_VALUE;

       // NaN fails every comparison, so it passes all three branches and reaches the isNaN check,
       // which returns 0. The infinities land in the second and third branches.
       if(n >= minVal && n <= maxVal){
           return n;
       }
       else if(n < minVal || n == Float.NEGATIVE_INFINITY){
           return minVal;
       }
       else if(n > maxVal || n == Float.POSITIVE_INFINITY){
           return maxVal;
       }

       // Not a number check
        if(Float.isNaN(n)){
           return 0;
        }

        return n;
    }

    public static SpannableString highlightWords(String text, List<String> wordsToHighlight, int color) {
        SpannableString spannableString = new SpannableString(text);
        if (wordsToHighlight.isEmpty()) {
            return spannableString;
        }

        String textLowercase = text.toLowerCase();
        for (String word: wordsToHighlight) {
            // Only the text is lower-cased, so a word containing upper-case letters never matches.
            int index = textLowercase.indexOf(word);
            while (index >= 0) {
                // A match counts only at the start of the text or right after a character from
                // isPunctuation. The end of the match is not checked, so "cat" is also marked
                // inside "catalog".
                if (index == 0 || isPunctuation(textLowercase.charAt(index - 1))) {
                    spannableString.setSpan(new ForegroundColorSpan(color), index, index + word.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                index = textLowercase.indexOf(word, index + word.length());
            }
        }
        return spannableString;
    }

    public static SpannableString styleWords(String text, List<String> wordsToHighlight, String familyName, int fontStyle) {
        SpannableString spannableString = new SpannableString(text);
        if (wordsToHighlight.isEmpty()) {
            return spannableString;
        }

        String textLowercase = text.toLowerCase();
        for (String word: wordsToHighlight) {
            int index = textLowercase.indexOf(word);
            while (index >= 0) {
                // This uses the same word-start rule as highlightWords: position 0, or a preceding
                // whitespace or ASCII punctuation character.
                if (index == 0 || isPunctuation(textLowercase.charAt(index - 1))) {
                    spannableString.setSpan(new StyledTypefaceSpan("",Typeface.create(familyName,fontStyle)), index, index + word.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                index = textLowercase.indexOf(word, index + word.length());
            }
        }
        return spannableString;
    }

    public static boolean isPunctuation(char c) {
        // Only ASCII whitespace and punctuation are listed. Any other character, including
        // non-ASCII punctuation, returns false.
        String punctuations = "\n \f\r\t!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        for (int i = 0; i < punctuations.length(); i++) {
            if (punctuations.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    // The names below are the ones the viewer code calls; each joins the member above that does the work.

    public static Drawable createDrawable(final Geometry geom, final Context ctx) {
        return buildBackground(geom, ctx);
    }

    public static float getPadding(final Context ctx, final Geometry geom, final String name) {
        return readDimensionDp(ctx, geom, name);
    }

    public static int getColor(final Context ctx, final Geometry geom, final String name) {
        return readColor(ctx, geom, name);
    }

    /** A BGR color of the document model as an opaque ARGB color. */
    public static int parseColor(final int bgrColor) {
        return toOpaqueColor(bgrColor);
    }

    /** The selector's text color, from the BGR color the model keeps. */
    public static int computeMaxTextWidth(final int bgrColor) {
        return toOpaqueColor(bgrColor);
    }

    public static int dipToPixels(final float dp, final Context ctx) {
        return roundDpToPx(dp, ctx);
    }

    public static int scaleToPixels(final float dp, final ViewController vc) {
        return roundDpToPxScaledInt(dp, vc);
    }

    public static RectF rectDpToPxScaled(final RectF rect, final ViewController vc) {
        return rectToDpScaled(rect, vc);
    }

    public static RectF copyRect(final RectF rect) {
        return rect == null ? null : new RectF(rect);
    }

    public static int scaleImageSize(final int size, final float scale) {
        return Math.round(size * scale);
    }

    public static void applyFormat(final ViewController vc, final Geometry geom, final TextView label) {
        applyTextStyle(vc, geom, label);
    }

    public static void applyFormat(final ViewController vc, final Geometry geom, final TextView label, final int flags) {
        applyTextStyleWithFlags(vc, geom, label, flags);
    }

    /** Font size and color of the geometry, without a controller's scale. */
    public static void applyFormat(final Context ctx, final Geometry geom, final TextView label) {
        if (geom == null) {
            return;
        }
        int fontSize = roundDpToPx((geom.hasProperty("Size") ? readPixelProperty(ctx, geom, "Size") : 10) * 96f / 72f, ctx);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        label.setTextColor(geom.hasProperty("color") ? readColor(ctx, geom, "color") : Color.BLACK);
        if (!(label instanceof IconFontTextView)) {
            FontUtils.applyFont(label, geom);
        }
    }

    public static void applyButtonStyle(final ViewController vc, final Geometry geom, final TextView button) {
        applyTextStyleCentered(vc, geom, button);
    }

    /** Lets the children of the view draw (and be touched) outside of its bounds. */
    public static void applyClipping(final View view) {
        if (view instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) view).setClipChildren(false);
            ((android.view.ViewGroup) view).setClipToPadding(false);
        }
    }

    /** Shrinks the rect by the insets on each side, in place. */
    public static void applyInsets(final RectF rect, final RectF insets) {
        if (rect != null && insets != null) {
            rect.left += insets.left;
            rect.top += insets.top;
            rect.right -= insets.right;
            rect.bottom -= insets.bottom;
        }
    }
}
