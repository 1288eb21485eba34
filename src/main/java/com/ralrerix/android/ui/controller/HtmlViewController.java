/*
 * Shows a node's value in a web view: when the bounds' container type is 0 the value is loaded as
 * a URL, otherwise it is wrapped into an HTML page styled from the grid geometry. Before wrapping,
 * width and height attributes inside opening tags are rescaled to pixels, and relative src
 * attributes get the session base URL; both passes walk opening tags with findTag over a
 * StringBuffer. getContentView builds the web view, optionally nests it in a shadow layout and
 * then a viz view, and only then calls applyLayout, which returns early while the web view is
 * null. releasePending detaches the web view and unregisters it from the toolbar host.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ItemInfo;
import com.ralrerix.android.filter.model.ValueNode;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.CornerShadowLayout;
import com.ralrerix.android.ui.view.WebViewLayout;
import com.ralrerix.android.utils.FontUtils;
import com.ralrerix.android.utils.StyleUtils;

public class HtmlViewController extends DrillLinkController {

    /**
     * Created only when drop shadow is on, so it stays null otherwise; applyLayout touches it only
     * under the same isDropShadow check.
     */
    private CornerShadowLayout scrollContainer;
    private WebViewLayout webView;

    HtmlViewController(Commander session, BaseNode node, ViewController pageHost) {
        super(session, node, pageHost);
    }

    /**
     * A tag's text span inside a buffer: start is the index just after '<', and end is the index
     * of the closing '>' or of the '/' in '/>'. The value -1 means no tag was found.
     */
    public static class TagRange {
        public String text = null;
        public int start = -1;
        public int end = -1;
        public boolean isWellFormed() {
            return (start >= 0 && end > 0 && end > start && text != null && text.length() > 0);
        }
    }

    /**
     * Builds a style block, then an opening body tag with alignment and background, then the
     * content, then the closing tags. The font is resolved from the raw value, not from the
     * rescaled HTML.
     */
    private String buildHtmlPage(String valueHtml) {
        // Each CRLF pair becomes a single space before any tag scanning runs.
        String html = valueHtml.replace("\r\n", " ");

        // scale image width/height
        html = scaleAttribute(html, "width=", docView);
        html = scaleAttribute(html, "height=", docView);
        html = prefixAllSrc(html);

        Geometry g = getGridData();
        FontUtils.ResolvedFont rf = FontUtils.resolveFontSpec(this.pageHost.getActivity(), valueHtml, g);
        String fontFileName = rf.file;
        String fontFamily = rf.family;

        boolean isBold    = g.isSet("Bold");
        boolean isItalic  = g.isSet("Italic");
        boolean isStrike  = g.isSet("Strikeout");
        boolean isUnderLine = g.isSet("Underline");

        // Falls back to 10 dp when the geometry has no Size; the result is then scaled to pixels
        // for the CSS.
        float sizeDp = 10.0F;
        if (g.hasProperty("Size")) {
            sizeDp = StyleUtils.readPixelProperty(docView.getContext(), g, "Size");
        }
        int fontSize = StyleUtils.roundDpToPxScaled(sizeDp, docView); //in px

        int fontColor = 0xFF000000;
        boolean isWordWrap = g.isSet("TextWrap");

        if (g.hasProperty("color")) {
            fontColor = StyleUtils.readColor(docView.getContext(), g, "color");
        }

        // Drops the alpha byte so the colour fits a six-digit CSS hex, e.g. 0xFF336699 becomes
        // "#336699".
        fontColor = fontColor & 0xFFFFFF;
        String hexString = String.format("#%06X", fontColor);

        String bodyStyleText = "";

        // optInt yields 0 when Horizontal is missing, so alignment defaults to left; values other
        // than 0, 1 or 2 also keep left.
        int horizontalAlign = g.toJson().optInt("Horizontal");
        String align = " align=\"left\"";
        switch (horizontalAlign) {
            case 0:
                align = " align=\"left\"";
                break;
            case 1:
                align = " align=\"right\"";
                break;
            case 2:
                align = " align=\"center\"";
                break;
        }

        String bgcolor = "";
        if (g.hasProperty("FillColor")) {
            int color = StyleUtils.readColor(docView.getContext(), g, "FillColor");
            // An opaque white fill emits no bgcolor attribute, so the page keeps its default
            // background.
            if (color != 0xFFFFFFFF) {
                color = (color & 0xFFFFFF);
                String bgHexString = String.format("#%06X", color);
                bgcolor =  " bgcolor=" + "\"" + bgHexString + "\"";
            }
        }

        // The whole STYLE block, including size, colour, bold, italic and nowrap, is emitted only
        // when a font family was resolved; otherwise the body carries no font styling.
        if (fontFamily != null) {
            String bold = isBold ? "font-weight:bold;" : "";
            String italic = isItalic ? "font-style:italic;" : "";
            String wrap = "";

            if (!isWordWrap)
                wrap = "white-space: nowrap";

            String embeddedFonts = "";
            if (fontFileName != null) {
                // The font file is loaded from the app's bundled assets under fonts/.
                String fn = "'file:///android_asset/fonts/" + fontFileName + "'";
                String fontFile = "src: url(" + fn + ")";

                String fontFamilyOut = "font-family :" + fontFamily+";";

                embeddedFonts = "@font-face { " + fontFamilyOut + fontFile + "}";
            }

            bodyStyleText = "font-family" + ": " + "\"" +  fontFamily + "\"" + ";";
            bodyStyleText += "font-size" + ": " + fontSize + "px" + ";";

            bodyStyleText += bold;
            bodyStyleText += " ";
            bodyStyleText += italic;
            bodyStyleText += " ";
            bodyStyleText += "color" + ": " + hexString + ";";
            bodyStyleText += wrap;
            // Ends the nowrap declaration; when wrapping is allowed this only adds an empty ';'.
            bodyStyleText += ";";

            String style = "<STYLE>";
            style += embeddedFonts;
            style += "BODY{ " + bodyStyleText + " }";
            style += "</STYLE>";
            bodyStyleText = style;
        }

        //begin with style
        String logHtmlString = "" + bodyStyleText;

        String bodyTop = "<body" + align + bgcolor + ">";
        String bodyBottom = "" + "</body>";

        // Underline and strikeout wrap the content inside the body, and the closing tags are
        // prepended so they nest in reverse order, e.g. "<body><u><del>…</del></u></body>".
        if (isUnderLine) {
            bodyTop += "<u>";
            bodyBottom = "</u>" + bodyBottom;
        }

        if (isStrike) {
            bodyTop += "<del>";
            bodyBottom = "</del>" + bodyBottom;
        }

        logHtmlString += bodyTop;
        //font-family is set on the body, so replace the one in the content
        if (fontFamily != null) {
            // Content font-family declarations are replaced with the resolved family so they match
            // the body style.
            html = FontUtils.replaceFontFamily(html, fontFamily);
        }

        logHtmlString+= html;
        logHtmlString += bodyBottom;

        return logHtmlString;

    }

    // prepends the base url to a relative src attribute of a single tag
    public static String prefixSrc(String str) {
        // Works on the text of one tag. For `img src="a.png"` the quote sits at index 8, the value
        // spans 9 to 14, and with no "://" the base URL is inserted at index 9.
        if (str == null || str.length() == 0)
            return str;

        StringBuffer src = new StringBuffer(str);

        String attrSrc = "src=";
        String prefix = getBaseUrl();

        int pos = src.indexOf(attrSrc);
        // A "data:" anywhere in the tag leaves the whole tag unchanged, so inline images are never
        // prefixed.
        int base64Pos = src.indexOf("data:");
        if (base64Pos >= 0) //base64 image
            return src.toString();

        // Requires at least one character after the quote position so charAt cannot run past the
        // end.
        if (pos >= 0 && pos < (src.length() - 1 - attrSrc.length())) {

            int checkPos = pos + attrSrc.length();
            char checkChr = src.charAt(checkPos);

            int end = src.length();

            // For a quoted value, end becomes the matching closing quote, or -1 if there is none.
            if (checkChr == '\"' || checkChr == '\'')
                end = src.indexOf(String.valueOf(checkChr), checkPos + 1);

            checkPos += 1;

            // An unquoted value leaves end at the string length, and a missing closing quote
            // leaves it at -1; both fail this check, so only quoted values are prefixed.
            if (end >= checkPos && end < src.length()) {

                String imgUrlAttr = src.substring(checkPos, end);

                String protocol = "://";
                int protoPos = imgUrlAttr.indexOf(protocol);

                // Any value containing "://" is treated as absolute and left unchanged.
                if (protoPos < 0) { //prepend only when there NO protocol

                    src.insert(checkPos, prefix);
                }
            }
        }
        return src.toString();
    }

    public static String getBaseUrl() {
        String prefix = MstrApplication.getInstance().getSessionUrl();

        return prefix;
    }

    // finds the next opening tag from pos; the range covers the tag's text without '<', '/>' or '>'
    public static TagRange findTag(StringBuffer tagBuffer, int pos) {
        TagRange range = new TagRange();
        String findTag = String.valueOf('<');

        if (tagBuffer == null)
            return range;
        if (pos < 0 || pos >= tagBuffer.length())
            return range;

        int start = tagBuffer.indexOf(findTag, pos);

        // Stops when '<' is among the last two characters, since no tag body could follow it.
        while (start >= 0 && start < tagBuffer.length()-2) {

            // Closing tags such as "</p>" are skipped; the search resumes two characters later.
            if (tagBuffer.charAt(start+1) == '/') {
                start += 2;
                start = tagBuffer.indexOf(findTag, start);

                continue;
            }

            int end = tagBuffer.indexOf(String.valueOf('>'), start+1);
            // An empty "<>" or a '<' with no later '>' yields no range, and the scan moves on.
            if (end > start + 1){
                range.start = start + 1; //remove <

                // For a self-closing tag the '/' is left out of the range, e.g. "<br/>" gives
                // start 1, end 3 and text "br".
                if (tagBuffer.charAt(end - 1) == '/')
                    end--;

                range.end = end;
                range.text = tagBuffer.substring(range.start, range.end);
                break;
            }

            start += 2;
            start = tagBuffer.indexOf(findTag, start);
        }

        return range;
    }

    /**
     * The image parameter is the attribute name to rescale (e.g. "width="). Each opening tag's
     * text is replaced by its rescaled form, and the next search starts after the new text so
     * replaced tags are never scanned twice.
     */
    public static String scaleAttribute(String str, String image, ViewController vc) {
        if (str == null || str.length() == 0)
            return str;

        if (image == null || image.length() == 0)
            return str;

        if (vc == null)
            return str;

        StringBuffer src = new StringBuffer(str);

        TagRange tagRange = findTag(src, 0);
        while (tagRange.isWellFormed()) {
            String newAttr = scaleAttributeValue(tagRange.text, image, vc);

            src.replace(tagRange.start, tagRange.end, newAttr);

            tagRange = findTag(src, tagRange.start+newAttr.length());
        }

        return src.toString();
    }

    /**
     * Rescales only the first occurrence of attr in a tag, and only when its value is quoted. The
     * value is read as dp and converted to scaled pixels.
     */
    public static String scaleAttributeValue(String str, String attr, ViewController vc) {
        if (str == null || str.length() == 0)
            return str;

        if (attr == null || attr.length() == 0)
            return str;

        if (vc == null)
            return str;

        String src = str;
        int pos = src.indexOf(attr);
        if (pos >= 0 && pos < (src.length() - 1 - attr.length())) {
            int checkPos = pos + attr.length();
            char checkChr = src.charAt(checkPos);

            int end = -1;

            if (checkChr == '\"' || checkChr == '\'')
                end = src.indexOf(String.valueOf(checkChr), checkPos + 1);

            if (checkPos >= 0 && checkPos < (src.length() - 1) && end > 0 && end < src.length()) {

                // The old text spans from the attribute name through the closing quote, so the
                // quotes are rebuilt around the new value.
                String oldAttrText = src.substring(pos, end + 1);
                String valueStr = src.substring(checkPos+1, end);

                try {
                    // The pixel value is written as a float, so width="100" becomes something like
                    // width="150.0" at a 1.5 scale. A non-numeric value such as "50%" throws
                    // NumberFormatException and the attribute is kept unchanged.
                    String newAttrText = attr + checkChr
                            + String.valueOf((float) StyleUtils.roundDpToPxScaledInt(Float.valueOf(valueStr).floatValue(), vc))
                            + checkChr;
                    src = src.replace(oldAttrText, newAttrText);
                } catch (NumberFormatException e) {
                }
            }
        }
        return src;
    }

    // applies prefixSrc to every opening tag
    public static String prefixAllSrc(String str) {
        if (str == null || str.length() == 0)
            return str;

        StringBuffer src = new StringBuffer(str);

        TagRange tagRange = findTag(src, 0);
        while (tagRange.isWellFormed()) {
            String newTag = prefixSrc(tagRange.text);

            src.replace(tagRange.start, tagRange.end, newTag);

            // Resumes after the rewritten tag, whose length grows by the inserted prefix.
            tagRange = findTag(src, tagRange.start + newTag.length());
        }

        return src.toString();
    }

    @Override
    public void reloadSize() {
        super.reloadSize();
        applyLayout();
    }

    @Override
    public void applyLayout() {
        if (webView == null)
            return;

        boolean hasVizView = hasVizView();

        ItemInfo g = (ItemInfo) node.getBounds();
        String value = ((ValueNode) node).getValue();
        // Container type 0 means the value is a URL to load directly; any other type treats the
        // value as an HTML fragment.
        if (g.getContainerType() == 0) {
            if (value.equalsIgnoreCase("about:blank")) {
                // A blank page is rendered with a software layer.
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            webView.loadUrl(value);
        } else {
            String logText = buildHtmlPage(value);

            webView.loadData(getBaseUrl(),logText, "text/html", null);
        }

        AppCompatActivity activity = pageHost.getActivity();
        Geometry gridData = getGridData();
        Drawable back = StyleUtils.buildBackground(gridData, activity);

        // Padding and background go on the outermost view: the viz view when one exists, otherwise
        // the web view itself.
        if (hasVizView) {
            StyleUtils.applyPadding(activity, vizView, gridData, back);
            vizView.setBackgroundDrawable(back);
        } else {
            StyleUtils.applyPadding(activity, webView, gridData, back);
            webView.setBackgroundDrawable(back);
        }
        ViewGroup.MarginLayoutParams lp = null;

        // With a drop shadow, the web view sits inside the shadow layout, so it gets plain
        // RelativeLayout params and the container takes the page position.
        if (isDropShadow())
            lp = new RelativeLayout.LayoutParams(0, 0);
        else
            lp = (ViewGroup.MarginLayoutParams) createLayoutParams();

        // Inside a viz view the web view fills its parent; otherwise it is sized and offset in
        // page pixels.
        lp.width = hasVizView ? ViewGroup.LayoutParams.MATCH_PARENT : getWidthPixels();
        lp.height = hasVizView ? ViewGroup.LayoutParams.MATCH_PARENT :getHeightPixels();

        lp.leftMargin  = hasVizView ? 0 : getMinWidthPixels();
        lp.topMargin = hasVizView ? 0 : getMinHeightPixels();

        if (isDropShadow()) {
            // Shadow padding is added on the right and bottom only, scaled by the document ratio,
            // e.g. a depth of 4 at ratio 1.5 gives 6 px.
            int paddingShadow =Math.round(shadowDepth*docView.getScaleRatio());
            int paddingBottom = Math.round(shadowDepth*docView.getScaleRatio());
            scrollContainer.setPadding(0,0,paddingShadow,paddingBottom);

            ViewGroup.MarginLayoutParams containerLp = (ViewGroup.MarginLayoutParams) createLayoutParams();
            containerLp.width = hasVizView ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            containerLp.height = hasVizView ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

            containerLp.topMargin = hasVizView ? 0 : getMinHeightPixels();
            containerLp.leftMargin = hasVizView ? 0 : getMinWidthPixels();
            scrollContainer.setLayoutParams(containerLp);

            scrollContainer.offset = Math.round(shadowDepth*docView.getScaleRatio());

            // The container already carries the page offset, so the web view's margins are reset
            // to avoid applying it twice.
            lp.topMargin = 0;
            lp.leftMargin = 0;
        }

        webView.setLayoutParams(lp);
        super.applyLayout();
    }

    @Override
    public Clearable getContentView() {

        AppCompatActivity activity = this.pageHost.getActivity();

        webView = new WebViewLayout(activity);
        Clearable contentView = webView;

        // The web view is registered for activity events here; releasePending removes it again.
        if (pageHost.getToolbarHost() != null)
            pageHost.getToolbarHost().addActivityListener(webView);

        if (isDropShadow()) {
            scrollContainer = new CornerShadowLayout(activity);
            contentView = scrollContainer;
            scrollContainer.addView(webView);
        }

        if (isMenuEnabled()) {
            vizView = createVizView();
            vizView.setNeedScroll(false);
            vizView.addChild(contentView);
            contentView = vizView;
        }

        // Runs after all wrappers are assigned because applyLayout lays out against them.
        applyLayout();

        if (vizView != null)
            return vizView;

        return contentView;
    }

    @Override
    public void releasePending() {
        if (webView != null) {
            webView.onActivityDetached(this.pageHost.getActivity());

            if (pageHost.getToolbarHost() != null)
                pageHost.getToolbarHost().removeActivityListener(webView);

        }
        super.releasePending();
    }

    @Override
    public Clearable getActionView() {
        return webView;
    }

    @Override
    public Clearable getAnchorView() {
        if ( isMenuEnabled())
            return vizView;

        if ( isDropShadow())
            return scrollContainer;

        return webView;
    }

}
