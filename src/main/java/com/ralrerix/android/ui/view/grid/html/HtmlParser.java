/*
 * Parses an HTML string into a Spanned through HtmlSpanParser, using a SAX reader from the xmlpull
 * driver in relaxed mode so markup that is not strict XML can still be read. The driver is set as
 * a process-wide system property before each parse. Any exception is logged together with the
 * source, and the result is null.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.text.Spanned;
import android.util.Log;
import android.util.Xml;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class HtmlParser {

    public interface ImageCallback {
    }

    public static Spanned parse(ImageHost host, String source) {
        try{
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            XMLReader xmlReader = XMLReaderFactory
                    .createXMLReader();
            xmlReader.setFeature(Xml.FEATURE_RELAXED, true);
            String html = source;
            HtmlSpanParser parser = new HtmlSpanParser(host, html, xmlReader);
            return parser.parse();
        } catch (Exception e){
            Log.e("Wrong format in Html", "Wrong format in Html: " + source + "### The error is: " + e);
        }
        
        return null;
    }
}
