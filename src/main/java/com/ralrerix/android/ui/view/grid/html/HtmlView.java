/*
 * Base for the two ways a grid cell shows HTML. create picks WebHtmlView when needsWebView finds
 * an img style key other than object-fit, width or height, and HtmlTextView otherwise. Subclasses
 * start with -1 sizes, set them from the host, then call measureBounds to fill any negative size
 * from the cell measurer. Links go through openLink to the document host's link handler.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.view.grid.GridCell2;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class HtmlView {
    private static Set<String> supportedStyles = ImmutableSet.of("object-fit", "width", "height");

    public static HtmlView create(Context context, HtmlHost host) {
        String htmlSource = host.getHtmlString();
        if (needsWebView(htmlSource)) {
            return new WebHtmlView(context, host);
        } else {
            return new HtmlTextView(context, host);
        }
    }
    
    /**
     * Every <img> with a style attribute is checked; an unsupported key or an unparseable style gives true.
     * "width:50%;border:1px" contains border, so the result is true.
     */
    public static boolean needsWebView(String htmlSource) {
		String html = htmlSource;

		// Null html, or html with no styled img, gives false.
		if (html != null) {
			Document doc = Jsoup.parse(html);

			Element body = doc.body();
			if (body != null) {

				Elements images = body.getElementsByTag("img");
				for (Element image : images) {
					if (image.attributes().hasKey("style")) {
						Map<String, String> style;
						try {
							style = HtmlView.parseStyleString(image.attr("style"));
						} catch (IllegalArgumentException e) {
							return true;
						}
						// check if only contains supported style settings
						if (!supportedStyles.containsAll(style.keySet())) {
							return true;
						}
					}
				}
			}
		}
    	
    	return false;
    }

    protected HtmlHost host;

    /**
     * -1 means unknown. measureBounds treats any negative value, including WRAP_CONTENT, as
     * missing.
     */
    protected int width = -1;
    protected int height = -1;

    protected HtmlView(HtmlHost host) {
        this.host = host;
    }

    public abstract void release();

    public abstract Point getSize();

    public abstract View getView();
    
    public void measureBounds()
    {
        // The host must be a GridCell3. Indexes 0 and 2 are the horizontal sides, and 1 and 3 the
        // vertical ones.
        GridCell2 measurer = ((GridCell3) this.host).getMeasurer();

        Rect bounds = measurer.getBounds();

        // Accounts for X_PADDING & X_PIXEL if user gave no explicit width.
        if(this.width < 0){

            // Example: bounds 200 wide, paddings 4 and 4, and pixel sizes 1 and 1 give width 190.
            this.width = bounds.width()-
                    (measurer.getPadding(0) + measurer.getPadding(2) +
                            measurer.getPixelSize(0) + measurer.getPixelSize(2));
        }

        // Accounts for Y_PADDING & Y_PIXEL if user gave no explicit height.
        if(this.height < 0){

            this.height = bounds.height()-
                    (measurer.getPadding(1) + measurer.getPadding(3) +
                            measurer.getPixelSize(1) + measurer.getPixelSize(3));
        }
    }

    /**
     * Splits on semicolons, skips empty entries and trims keys and values. "width: 50%;
     * height:20px;" gives {width=50%, height=20px}. An entry without exactly one colon, such as
     * "width:1:2", or a repeated key makes Guava throw IllegalArgumentException.
     */
    public static Map<String, String> parseStyleString(String style) {
    	return (Splitter.on(";").omitEmptyStrings().trimResults().withKeyValueSeparator(Splitter.on(":").trimResults()).split(style));
    }

    public void setHost(HtmlHost host) {
        this.host = host;
    }

    protected void openLink(String link, View v){
        Commander.DocumentHost documentHost = host.getCommander().getDocumentHost();

        // Without a document host the link is ignored.
        if(documentHost == null)
            return;

        documentHost.getLinkHandler().handleLink(documentHost.getDossierItem(),
                null,
                link,
                v,
                null);
    }
}
