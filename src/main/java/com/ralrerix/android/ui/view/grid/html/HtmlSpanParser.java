/*
 * Converts an HTML fragment into an Android Spanned by acting as the SAX content handler for a
 * supplied XMLReader. parse() runs the reader, startElement and endElement dispatch each tag to
 * openTag and closeTag, and characters() appends whitespace-collapsed text to one shared
 * SpannableStringBuilder. Opening a tag puts a zero-width marker (a private marker class or a
 * SpanStyle) at the current end of the text; closing it finds the last such marker, removes it and
 * lays real spans over the text appended since. Styles are layered from tag defaults, <style>
 * blocks, inline style attributes and a base style taken from the host's cell format. List state,
 * the style map and the builder are fields that parse() never resets, so each instance serves one
 * parse.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.ralrerix.android.ui.HighlightSpan;
import com.ralrerix.android.ui.view.grid.CellFormat;

/**
 * Decodes an HTML string into a span object, driven by SAX callbacks.
 */
class HtmlSpanParser implements ContentHandler {

	/**
	 * Relative text sizes for h1 to h6, indexed by the level HeadingSpan stores (0 to 5): h1 gets
	 * 1.5 times the surrounding size, h6 gets 1.0 and is only made bold.
	 */
	private static final float HEADING_SCALES[] = { 1.5f, 1.4f, 1.3f, 1.2f,
		1.1f, 1.0f };

    /**
     * Reader whose callbacks arrive at this handler; parse() installs this object as its content
     * handler before parsing.
     */
    private XMLReader xmlReader;
    
    /**
     * String of the HTML which will be parsed.
     */
    private String html;

    /**
     * Output buffer shared by every callback; markers and final spans are all set on it, and
     * parse() returns this same builder.
     */
    private SpannableStringBuilder text;
    
    /**
     * Selector-to-style table filled from <style> blocks; it stays null until the first such block
     * closes, which is why applyTagStyle checks for null.
     */
    private HashMap<String, SpanStyle> styleMap;

    /**
     * Whether the next li gets a bullet (true) or a number (false); closing either list kind sets
     * it back to true, so items after a nested list ends get bullets even inside an ol.
     */
    private boolean unordered;
    
    /**
     * Nesting depth of ul and ol; each li is indented by this many tab characters.
     */
    private int listDepth;

    /**
     * Next number for an ordered item: starts at 1, can be set by an ol start attribute, rises by
     * one per numbered li and returns to 1 whenever an ol closes.
     */
    private int listIndex;
    
    /**
     * Style derived from the host's cell format; it fills in blocks that carry no text appearance
     * of their own and is the reference applyTextAppearance compares inner spans against.
     */
    private SpanStyle baseStyle;

    /**
     * Host that supplies the cell formats, the pixel conversion and the images.
     */
    private ImageHost context;
    
    
	/**
	 * Named colors as 24-bit RGB values without alpha; parseColor ORs in an opaque alpha byte and
	 * looks names up in lower case, so "Red" matches too.
	 */
	private static HashMap<String, Integer> COLOR_NAMES = initColorNames();

    /**
     * Marker object to denote a <strong> tag.
     */
	private static class StrongMarker {
	}

    /**
     * Marker object to denote an <em> tag.
     */
	private static class EmphasisMarker {
	}

    /**
     * Marker object to denote a <big> tag.
     */
	private static class BigMarker {
	}

    /**
     * Marker object to denote a <small> tag.
     */
	private static class SmallMarker {
	}

    /**
     * Marker object to denote a <style> tag.
     */
	private static class StyleTagSpan {
	}

    /**
     * Marker object to denote a <blockquote> tag.
     */
	private static class QuoteMarker {
	}

    /**
     * Marker object to denote a <tt> tag.
     */
	private static class MonospaceMarker {
	}

    /**
     * Marker object to denote a <u> tag.
     */
	private static class UnderlineMarker {
	}

    /**
     * Marker object to denote a <sup> tag.
     */
	private static class SuperscriptMarker {
	}

    /**
     * Marker object to denote a <sub> tag.
     */
	private static class SubscriptMarker {
	}

	/**
	 * Construct an HTML spannable object.
	 *
     * @param context Source of the cell formats and of image resources
	 * @param html String containing the HTML, which will be transformed into a
	 *             span object
	 * @param xmlReader Reader used to parse the HTML
	 */
	public HtmlSpanParser(ImageHost context, String html, XMLReader xmlReader) {
		
		this.html = html;
		text = new SpannableStringBuilder();
        this.context = context;
        this.xmlReader = xmlReader;
        // The list state starts as an unordered list at depth 0 with counter 1.
        unordered = true;
        listIndex = 1;
        listDepth = 0;
        styleMap = null;
		
		// initBaseStyle reads context, so it must run after context is assigned above.
		initBaseStyle();
	}
	
    /**
     * Creates the base style from the cell formatting information with which
     * the text span is already formatted.
     */
	private void initBaseStyle() {
        // Starts from an empty SpanStyle so that fields not set below stay UNSPECIFIED or UNSET.
        baseStyle = new SpanStyle();
        CellFormat formats = context.getCellFormats();
        // Each base field is read from a particular CellFormat field: background from
        // marginBottom, text color from borderStyle, and size from borderWidth converted with
        // toHorizontalPixels.
        baseStyle.backgroundColor = formats.marginBottom;
        baseStyle.color = formats.borderStyle;
        baseStyle.textSize = context.toHorizontalPixels(formats.borderWidth);
        baseStyle.textStyle = SpanStyle.NORMAL;
        // Text style: italic and underlined together give BOLD_ITALIC; otherwise underlined alone
        // gives ITALIC and italic alone gives BOLD, with the italic check running last.
        if (formats.italic && formats.underlined)
        	baseStyle.textStyle = SpanStyle.BOLD_ITALIC;
        else {
	        if (formats.underlined)
	        	baseStyle.textStyle = SpanStyle.ITALIC;
	        if (formats.italic)
	        	baseStyle.textStyle = SpanStyle.BOLD;
        }
        // The base underline flag comes from strikethrough, and the base strikethrough flag from
        // wrapped.
        baseStyle.underline = formats.strikethrough;
        baseStyle.strikethrough = formats.wrapped;
        baseStyle.fontFamily = formats.fontName;
        // A marginTop of 0 gives left, 2 gives right, and any other value, such as 1, gives
        // center.
        if (formats.marginTop == 0)
        	baseStyle.textAlign = "left";
        else if(formats.marginTop == 2)
        	baseStyle.textAlign = "right";
        else
        	baseStyle.textAlign = "center";
    }
    
    
	/**
	 * Builds the sixteen named colors once, for the static table.
	 */
	private static HashMap<String, Integer> initColorNames() {
		HashMap<String, Integer> ret = new HashMap<String, Integer>();
		ret.put("aqua", 0x00ffff);
		ret.put("black", 0x000000);
		ret.put("blue", 0x0000ff);
		ret.put("fuchsia", 0xff00ff);
		ret.put("green", 0x008000);
		ret.put("grey", 0x808080);
		ret.put("lime", 0x00ff00);
		ret.put("maroon", 0x800000);
		ret.put("navy", 0x000080);
		ret.put("olive", 0x808000);
		ret.put("purple", 0x800080);
		ret.put("red", 0xff0000);
		ret.put("silver", 0xc0c0c0);
		ret.put("teal", 0x008080);
		ret.put("white", 0xffffff);
		ret.put("yellow", 0xffff00);

		return ret;
	}

	/**
	 * Body of the code to deal with handling all the start and end tags.
	 */
	private void openTag(String tag, HtmlAttributes attributes) {
        // Dispatches an element start by its name, compared without case. Each branch either
        // records list state or puts a zero-width marker at the end of text, which the matching
        // closeTag branch later resolves. Names not listed fall through to openGenericTag and are
        // treated as styled blocks. A br does its work when it closes.
        if (tag.equalsIgnoreCase("br")) {
            // do nothing
        } else if (tag.equalsIgnoreCase("p")) {
            handleParagraph(text, attributes);
        } else if (tag.equalsIgnoreCase("div")) {
            handleParagraph(text, attributes);
        } else if (tag.equalsIgnoreCase("strong")) {
            appendSpanMarker(text, new StrongMarker());
        } else if (tag.equalsIgnoreCase("b")) {
            openBold(text, attributes);
        } else if (tag.equalsIgnoreCase("i")) {
            // i opens an italic SpanStyle block that closeItalic resolves, so italics also start
            // on a new blank line.
            openItalicMarker(text, new StrongMarker());
        } else if (tag.equalsIgnoreCase("em")) {
            appendSpanMarker(text, new EmphasisMarker());
        } else if (tag.equalsIgnoreCase("cite")) {
            appendSpanMarker(text, new EmphasisMarker());
        } else if (tag.equalsIgnoreCase("dfn")) {
            appendSpanMarker(text, new EmphasisMarker());
        } else if (tag.equalsIgnoreCase("i")) {
            appendSpanMarker(text, new EmphasisMarker());
        } else if (tag.equalsIgnoreCase("big")) {
            appendSpanMarker(text, new BigMarker());
        } else if (tag.equalsIgnoreCase("small")) {
            appendSpanMarker(text, new SmallMarker());
        } else if (tag.equalsIgnoreCase("font")) {
            openFont(text, attributes);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            // The blank line comes before the marker, so the quote span starts at the quoted text
            // and not at the break before it.
            ensureBlankLine(text);
            appendSpanMarker(text, new QuoteMarker());
        } else if (tag.equalsIgnoreCase("tt")) {
            appendSpanMarker(text, new MonospaceMarker());
        } else if (tag.equalsIgnoreCase("a")) {
            openLink(text, attributes);
        } else if (tag.equalsIgnoreCase("u")) {
            appendSpanMarker(text, new UnderlineMarker());
        } else if (tag.equalsIgnoreCase("sup")) {
            appendSpanMarker(text, new SuperscriptMarker());
        } else if (tag.equalsIgnoreCase("sub")) {
            appendSpanMarker(text, new SubscriptMarker());
        } else if (tag.length() == 2
                && Character.toLowerCase(tag.charAt(0)) == 'h'
                && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            // The stored level is the digit minus '1', so h1 gives 0 and h6 gives 5, matching the
            // indexes of HEADING_SCALES.
            ensureBlankLine(text);
            openHeading(text, attributes, tag, new HeadingSpan(tag.charAt(1) - '1'));
        } else if (tag.equalsIgnoreCase("img")) {
        	appendImage(text, attributes, context);
        } else if (tag.equalsIgnoreCase("ul")) {
            // Entering a list only changes state; the visible bullet or number is written by each
            // li.
            unordered = true;
            listDepth++;
        } else if (tag.equalsIgnoreCase("ol")) {
            unordered = false;
            listDepth++;
            // A start attribute sets the first number; a value that is not an integer rethrows
            // NumberFormatException out of the handler.
            String start = attributes.getAttribute("", "start");
            if (start != null) {
            	try {
            		listIndex = Integer.parseInt(start) ;
                } catch (NumberFormatException e) {
                	throw e;
                }
            }
        } else if (tag.equalsIgnoreCase("li")) {
            handleListItem(text, attributes);
        } else if (tag.equalsIgnoreCase("span")) {
            handleSpan(text, attributes);
        } else if (tag.equalsIgnoreCase("center")) {
            openCenter(text, attributes);
        } else if (tag.equalsIgnoreCase("style")) {
            // The text inside <style> is appended like other characters; closeStyle later cuts it
            // back out and parses it.
            openStyleTag(text, attributes);
        } else if (tag.equalsIgnoreCase("textformat")){
            // do nothing
        } else if (tag.equalsIgnoreCase("table")) {
            openTable(text, attributes);
        } else if (tag.equalsIgnoreCase("tr")) {
            openTableRow(text, attributes);
        } else if (tag.equalsIgnoreCase("th")) {
            openTableHeader(text, attributes);
        } else if (tag.equalsIgnoreCase("td")) {
            openTableCell(text, attributes);
        } else {
            openGenericTag(text, attributes, tag);
        }
	}

	private void closeTag(String tag) {
		// Mirrors openTag. Each close resolves the last marker of the kind its open placed, so
		// tags that are nested out of order pair with whichever marker of that kind was set last.
		if (tag.equalsIgnoreCase("br")) {
            appendNewline(text);
        } else if (tag.equalsIgnoreCase("p")) {
            closeParagraph(text);
        } else if (tag.equalsIgnoreCase("div")) {
            closeParagraph(text);
        } else if (tag.equalsIgnoreCase("strong")) {
            // The strong marker is replaced by a bold StyleSpan over the text appended since it
            // was placed.
            replaceSpanOfClass(text, StrongMarker.class, new StyleSpan(
                    Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("b")) {
            closeBold(text);
        } else if (tag.equalsIgnoreCase("i")) {
            closeItalic(text);
        } else if (tag.equalsIgnoreCase("em")) {
            replaceSpanOfClass(text, EmphasisMarker.class, new StyleSpan(
                    Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("cite")) {
            replaceSpanOfClass(text, EmphasisMarker.class, new StyleSpan(
                    Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("dfn")) {
            replaceSpanOfClass(text, EmphasisMarker.class, new StyleSpan(
                    Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("i")) {
            replaceSpanOfClass(text, EmphasisMarker.class, new StyleSpan(
                    Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("big")) {
            // big and small scale the surrounding size by the fixed factors 1.25 and 0.8.
            replaceSpanOfClass(text, BigMarker.class, new RelativeSizeSpan(1.25f));
        } else if (tag.equalsIgnoreCase("small")) {
            replaceSpanOfClass(text, SmallMarker.class, new RelativeSizeSpan(0.8f));
        } else if (tag.equalsIgnoreCase("font")) {
            closeFont(text);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            // The blank line is added before the QuoteSpan is laid, so the span covers the
            // trailing newlines; parse() later drops one of them.
            ensureBlankLine(text);
            replaceSpanOfClass(text, QuoteMarker.class, new QuoteSpan());
        } else if (tag.equalsIgnoreCase("tt")) {
            replaceSpanOfClass(text, MonospaceMarker.class, new TypefaceSpan(
                    "monospace"));
        } else if (tag.equalsIgnoreCase("a")) {
            closeLink(text);
        } else if (tag.equalsIgnoreCase("u")) {
            replaceSpanOfClass(text, UnderlineMarker.class, new UnderlineSpan());
        } else if (tag.equalsIgnoreCase("sup")) {
            replaceSpanOfClass(text, SuperscriptMarker.class, new SuperscriptSpan());
        } else if (tag.equalsIgnoreCase("sub")) {
            replaceSpanOfClass(text, SubscriptMarker.class, new SubscriptSpan());
        } else if (tag.length() == 2
                && Character.toLowerCase(tag.charAt(0)) == 'h'
                && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            ensureBlankLine(text);
            closeHeading(text);
        } else if (tag.equalsIgnoreCase("ul")) {
            // Closing a list lowers the indent depth and switches the list kind back to bullets.
            unordered = true;
            listDepth--;
        } else if (tag.equalsIgnoreCase("ol")) {
            unordered = true;
            // Closing an ordered list resets the counter, so the next ol starts again from 1
            // unless it has a start attribute.
            listIndex = 1;
            listDepth--;
        } else if (tag.equalsIgnoreCase("li")) {
            closeListItem(text);
        } else if (tag.equalsIgnoreCase("span")) {
            closeSpan(text);
        } else if (tag.equalsIgnoreCase("center")) {
            closeCenter(text);
        } else if (tag.equalsIgnoreCase("style")) {
            closeStyle(text);
        } else if (tag.equalsIgnoreCase("img")) {
            // do nothing
        } else if (tag.equalsIgnoreCase("textformat")){
            // do nothing
        } else if (tag.equalsIgnoreCase("table")) {
            closeTable(text);
        } else if (tag.equalsIgnoreCase("tr")) {
            // A closing tr ends the row with a single newline, so the cells of one row share a
            // line.
            appendRowBreak(text);
        } else if (tag.equalsIgnoreCase("th")) {
            closeTableHeader(text);
        } else if (tag.equalsIgnoreCase("td")) {
            closeTableCell(text);
        } else {
            // Unknown tags close like blocks: a blank line, then the SpanStyle resolved with
            // alignment.
            closeBlock(text);
        }
	}
	
	/**
	 * A block which has style attributes, with no special processing required.
	 */
	private void openGenericTag(SpannableStringBuilder text,
			                    HtmlAttributes attributes, String tag) {
		// Unknown tags become blocks: they start on a blank line and carry whatever style the
		// style map and the inline style attribute give them.
		ensureBlankLine(text);
		applyTagStyle(text, attributes, tag);
	}
	
	private void closeBlock(SpannableStringBuilder text) {
    	// The blank line is appended first, so the block's range includes its closing newlines
    	// when the SpanStyle is resolved with alignment (trim is true).
    	ensureBlankLine(text);
    	closeBlockSpan(text, true, false, false);
	}

    private void closeParagraph(SpannableStringBuilder text) {
        // Same steps as closeBlock: p and div end on a blank line and get alignment when their
        // style sets text-align.
        ensureBlankLine(text);
        closeBlockSpan(text, true, false, false);
    }
    
	private void openTable(SpannableStringBuilder ssb, HtmlAttributes attr) {
	}
	
	private void closeTable(SpannableStringBuilder ssb) {
	}
	
	private void openTableCell(SpannableStringBuilder text, HtmlAttributes attr) {
		// A cell only gets a style marker, with no leading blank line, so the cells of a row run
		// on in one line.
		applyTagStyle(text, attr, "td");
	}
	
	private void openTableRow(SpannableStringBuilder text, HtmlAttributes attr) {
	}
	
	private void openTableHeader(SpannableStringBuilder ssb, HtmlAttributes attr) {
		applyTagStyle(ssb, attr, "th");
	}
	
	private void closeTableCell(SpannableStringBuilder text) {
		// Cells resolve their style without alignment (trim is false), but with cleanAlign set, so
		// an aligned block nested in the cell loses its alignment span and its blank-line padding.
		closeBlockSpan(text, false, true, false);
	}
	
	private void closeTableHeader(SpannableStringBuilder text) {
		closeBlockSpan(text, false, true, false);
	}

	private void appendRowBreak(SpannableStringBuilder text) {
		text.append('\n');
	}

    private static void appendNewline(SpannableStringBuilder text) {
        text.append("\n");
    }

    /**
     * Makes non-empty text end in at least two newlines: "ab" becomes "ab\n\n", "ab\n" gains one
     * newline, and "ab\n\n" and "" are left as they are. This lets neighbouring blocks share one
     * blank line instead of stacking two.
     */
    private static void ensureBlankLine(SpannableStringBuilder ssb) {
    	int len = ssb.length();
    	if (len >= 1 && ssb.charAt(len - 1) == '\n') {
	        if (len >= 2 && ssb.charAt(len - 2) == '\n') {

                return;
        }

	        appendNewline(ssb);
	        return;
        }
    	if (len != 0) {
    		appendNewline(ssb);
    		appendNewline(ssb);
    	}
    }
    
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
         throws SAXException {
    }

    /**
     * Removes the last two characters only when both are newlines: "abc\n\n" becomes "abc", while
     * "abc\n" stays as it is.
     */
    private void trimTrailingBlankLine(SpannableStringBuilder ssb) {
    	int len = ssb.length();
    	if (len >= 1 && ssb.charAt(len - 1) == '\n') {
    		if (len >= 2 && ssb.charAt(len - 2) == '\n') {
    			ssb.delete(len - 2, len);
    		}
    	}
    }

    /**
     * Removes one newline at index 0, such as the one a first block's blank line can leave.
     */
    private void trimLeadingNewline(SpannableStringBuilder ssb) {
    	if (ssb.length() == 0) {
    		return;
    	}
    	if (ssb.charAt(0) == '\n') {
    		ssb.delete(0, 1);
    	}
    }
    
    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {

        // Collapses each run of spaces and newlines into one space, judging each character against
        // the last one kept: in this chunk, or in text for the chunk's first character. Empty text
        // counts as ending in a newline, so whitespace at the very start is dropped, as is
        // whitespace after a newline or a space. For example, text "a" and the chunk "  b\n\nc"
        // append " b c". Tabs and other whitespace are kept as they are.
        StringBuilder sb = new StringBuilder();

        /*
         * Ignore whitespace that immediately follows other whitespace;
         * newlines count as spaces.
         */

        for (int i = 0; i < length; i++) {
            char c = ch[i + start];

            if (c == ' ' || c == '\n') {
                char pred;
                int len = sb.length();
                if (len == 0) {
                    len = text.length();
                    if (len == 0) {
                        pred = '\n';
                    } else {
                        pred = text.charAt(len - 1);
                    }
                } else {
                    pred = sb.charAt(len - 1);
                }

	        if (pred != ' ' && pred != '\n') {
                sb.append(' ');
	        }
            } else {
                sb.append(c);
            }
        }

        text.append(sb);
    }

    @Override
    public void endDocument() throws SAXException {
    	// For example, "\nHi\n\n" becomes "Hi": the leading newline is dropped, then the trailing
    	// blank line.
    	trimLeadingNewline(text);
    	trimTrailingBlankLine(text);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
    	// Tags are dispatched by localName; uri and qName are not used.
    	closeTag(localName);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
    	// The SAX attributes are wrapped so that the tag handlers can look them up with
    	// getAttribute.
    	openTag(localName, new HtmlAttributes(attributes));
    }
    
    @Override
    public void setDocumentLocator(Locator locator) {
    }
	
	private void applyTagStyle(SpannableStringBuilder ssb, HtmlAttributes attributes,
			                   String tag) {
		// Builds the block's style in order of precedence: the tag default (bold for b and th),
		// then the style-map entry for the tag name, then the inline style attribute. Each
		// mergeFrom overrides only the fields it sets, so with a map entry p of color red and an
		// inline "font-weight:bold", a p ends up red and bold.
		String style = attributes.getAttribute("", "style");
		int here = ssb.length();
		SpanStyle tagStyle = new SpanStyle();

        if (tag.equals("b") || tag.equals("th")) {
        	tagStyle.textStyle = SpanStyle.BOLD;
        }

        if (styleMap != null && styleMap.containsKey(tag)) {
        	tagStyle.mergeFrom(styleMap.get(tag));
        }

		if (!TextUtils.isEmpty(style)) {
			tagStyle.mergeFrom(new SpanStyle(style));
		}

		// A zero-width SPAN_MARK_MARK marker keeps its position while text is appended after it,
		// so its start records where the block began; closeBlockSpan reads that start.
		ssb.setSpan(tagStyle, here, here, Spanned.SPAN_MARK_MARK);
	}
	
	
	private void openStyleTag (SpannableStringBuilder ssb, HtmlAttributes attributes)
	{
		// The marker records where the style sheet text begins.
		int open = ssb.length();
		ssb.setSpan(new StyleTagSpan(), open, open, Spannable.SPAN_MARK_MARK);
	}
	
	private void closeStyle(SpannableStringBuilder ssb) {
		int start, end;
		
		// Everything appended since the marker is style sheet text. It is deleted from the output
		// and parsed into styleMap, so a style block adds no visible text; an empty block only
		// loses its marker.
		end = ssb.length();
		Object o = findLastSpan(ssb, StyleTagSpan.class);
		start = ssb.getSpanStart(o);
		ssb.removeSpan(o);

		if (start != end) {
			CharSequence substring = ssb.subSequence(start, end);
			ssb.delete(start, end);
			String styleMapText = substring.toString();
			parseStyleMap(styleMapText);
		}
	}
	
	private void openFont(SpannableStringBuilder text, HtmlAttributes attributes) {
        // A color attribute is parsed into a color; face becomes the family, or stays null and
        // therefore unset when absent.
        String color = attributes.getAttribute("", "color"); 
        String font = attributes.getAttribute("", "face");
        int here = text.length();

        SpanStyle fontMarker = new SpanStyle();
        
        if (color != null) {
        	fontMarker.color = parseColor(color);
        }
        fontMarker.fontFamily = font;
        
        // Closed by closeFont without blank lines or alignment, so font acts inline.
        text.setSpan(fontMarker, here, here, Spanned.SPAN_MARK_MARK); 
        
    }
    
    private void closeFont(SpannableStringBuilder text) {
    	closeBlockSpan(text, false, false, false);
    }
    
    private void openBold(SpannableStringBuilder ssb, HtmlAttributes attributes) {
    	// b is handled as a block: a blank line before and after, with a bold SpanStyle from
    	// applyTagStyle that also takes in map and inline styles.
    	ensureBlankLine(ssb);
        applyTagStyle(ssb, attributes, "b");
    }
    
    private void closeBold(SpannableStringBuilder text) {
    	ensureBlankLine(text);
    	closeBlockSpan(text, true, false, false);
    }
    
    private void openItalicMarker(SpannableStringBuilder ssb, Object mark) {
    	// Like b, i starts a block: a blank line, then a zero-width SpanStyle with only the italic
    	// text style set, which closeItalic resolves with alignment.
    	ensureBlankLine(ssb);
        int here = ssb.length();
        SpanStyle s = new SpanStyle();
        s.textStyle = SpanStyle.ITALIC;
        ssb.setSpan(s, here, here, Spanned.SPAN_MARK_MARK);
    }
    
    private void closeItalic(SpannableStringBuilder text) {
    	ensureBlankLine(text);
    	closeBlockSpan(text, true, false, false);
    }
    
    private void openCenter(SpannableStringBuilder ssb, HtmlAttributes attributes) {
    	// center starts a block whose SpanStyle only sets text-align, so closeCenter's alignment
    	// step adds an ALIGN_CENTER span.
    	ensureBlankLine(ssb);
        int here = ssb.length();
        SpanStyle s = new SpanStyle();
        s.textAlign = "center";
        ssb.setSpan(s, here, here, Spanned.SPAN_MARK_MARK);
    }
    
    private void closeCenter(SpannableStringBuilder text) {
    	ensureBlankLine(text);
    	closeBlockSpan(text, true, false, false);
    }
    
    private void openHeading(SpannableStringBuilder text, HtmlAttributes attributes,
                             String tagName, Object span) {
        // Two markers are set: the HeadingSpan for size and bold, and a SpanStyle from
        // applyTagStyle for CSS. closeHeading resolves the first, then closeBlockSpan the second.
        ensureBlankLine(text);
        appendSpanMarker(text, span);
        applyTagStyle(text, attributes, tagName);
    }
    
    private void closeHeading(SpannableStringBuilder text) {
        ensureBlankLine(text);
	    // The trailing newlines are kept out of the size and bold spans. For example, a heading
	    // whose text "Title\n\n" starts at offset 10 gets spans over 10 to 15, and an h3 (level 2)
	    // gets the factor 1.3.
	    int end = text.length();
	    Object heading = findLastSpan(text, HeadingSpan.class);
	    int start = text.getSpanStart(heading);
	    text.removeSpan(heading);

	    while (end > start && text.charAt(end - 1) == '\n') {
	        end--;
	    }

	    if (start != end) {
            int level = ((HeadingSpan) heading).level;

            float size = HEADING_SCALES[level];
            text.setSpan(new RelativeSizeSpan(size), start, end,
	                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
	                  end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Resolves the heading's SpanStyle without alignment (trim is false), so text-align on a
        // heading adds no AlignmentSpan here.
        closeBlockSpan(text, false, false, false);
    }
    
	private void handleParagraph(SpannableStringBuilder text, HtmlAttributes attributes) {
		ensureBlankLine(text);
		// p starts on a blank line and carries the style from the style map and its style
		// attribute.
		applyTagStyle(text, attributes, "p");
	}
    
	private void handleSpan(SpannableStringBuilder ssb, HtmlAttributes attributes) {
		// span adds no line breaks, and closeSpan resolves its style without alignment, so it
		// stays inline.
		applyTagStyle(ssb, attributes, "span");
	}
	
	private void closeSpan(SpannableStringBuilder text) {
		closeBlockSpan(text, false, false, false);
	}
    
    private void closeListItem(SpannableStringBuilder ssb) {
    	// List items use cleanAlign, which removes an alignment span nested inside and trims its
    	// newline pairs, and recurse, which runs applyBlockPadding.
    	closeBlockSpan(ssb, false, true, true);
    }
    
    private void openLink(SpannableStringBuilder text, HtmlAttributes attributes) {
        // LinkSpan keeps the href until the tag closes; a SpanStyle marker is added as well, so
        // CSS on a link still applies.
        String url = attributes.getAttribute("", "href");
        int here = text.length();
        text.setSpan(new LinkSpan(url), here, here, Spanned.SPAN_MARK_MARK);
        applyTagStyle(text, attributes, "a");
    }
    
    private void closeLink(SpannableStringBuilder ssb) {
	    // A URLSpan is added only when the link has both text and an href; the SpanStyle marker
	    // from openLink is then resolved inline.
	    int len = ssb.length();
	    Object obj = findLastSpan(ssb, LinkSpan.class);
	    int where = ssb.getSpanStart(obj);
	    ssb.removeSpan(obj);

	    if (where != len) {
            String url = ((LinkSpan) obj).href;
            if (url != null) {
                ssb.setSpan(new URLSpan(url), where, len,
	                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
	    }
	    closeBlockSpan(ssb, false, false, false);
	}
    
    private void handleListItem(SpannableStringBuilder text, HtmlAttributes attributes) {
        // The style marker is placed before the newline and prefix, so the item's style covers its
        // bullet or number too.
        applyTagStyle(text, attributes, "li");
        String indent = "";
        // For example, an ordered item at depth 2 with counter 3 appends "\n\t\t3. " and leaves
        // the counter at 4; an unordered one appends "\n\t\t" and a bullet with no space after it.
        for (int i = 0; i < listDepth; i++) {
            indent += "\t";
        }
        if (unordered) {
            appendNewline(text);
            text.append(indent).append('\u2022');
        } else {
            appendNewline(text);
            text.append(indent).append(String.valueOf(listIndex)).append(". ");
            listIndex++;
        }
    }
    
	private void parseStyleMap(String styleMapText) {
		// Parses "selector{declarations}" blocks, such as "p{color:red}td{font-weight:bold}", into
		// the entries "p" and "td". Spaces are removed first, so selectors and values cannot
		// contain spaces, and a later block with the same selector replaces the earlier entry
		// whole.
		if (styleMap == null) {
			styleMap = new HashMap<String, SpanStyle>();
		}

		styleMapText = styleMapText.replaceAll(" ", "");

        String[] styles = styleMapText.split("\\}");
        for (int i = 0; i < styles.length; i++) {
        	String[] style = styles[i].split("\\{");
        	styleMap.put(style[0], new SpanStyle(style[1]));
        }
    }
    
    public Spanned parse() {
    	// IOException and SAXException from the reader are rethrown wrapped in RuntimeException.
    	xmlReader.setContentHandler(this);
        try {
        	xmlReader.parse(new InputSource(new StringReader(html)));
        } catch (IOException e) {
        	throw new RuntimeException(e);
        } catch (SAXException e) {
        	throw new RuntimeException(e);
        }

        // Paragraph spans such as alignment and quote spans usually end after a block's blank
        // line. One of the two trailing newlines is dropped, so over "Hello\n\n" the range 0 to 7
        // becomes 0 to 6. Empty spans are removed, and the rest are set again as SPAN_PARAGRAPH,
        // which Android only accepts on paragraph boundaries.
        Object[] obj = text.getSpans(0, text.length(), ParagraphStyle.class);
        for (int i = 0; i < obj.length; i++) {
        	int start = text.getSpanStart(obj[i]);
        	int end = text.getSpanEnd(obj[i]);
         
	        if (end - 2 >= 0) {
	                if (text.charAt(end - 1) == '\n' &&
	                    text.charAt(end - 2) == '\n') {
	                        end--;
	                }
	        }
         
	        if (end == start) {
	                text.removeSpan(obj[i]);
	        } else {
	                text.setSpan(obj[i], start, end, Spannable.SPAN_PARAGRAPH);
	        }
        }
        return text;
    }
    
    
    private void closeBlockSpan(SpannableStringBuilder text, boolean trim, boolean cleanAlign, boolean recurse) {
    	// Resolves the most recent SpanStyle marker over the text appended since it was placed,
    	// and returns without doing anything when none is left. trim adds an AlignmentSpan from
    	// text-align, cleanAlign strips one nested AlignmentSpan.Standard along with its blank
    	// lines, and recurse runs applyBlockPadding.
    	Object o = findLastSpan(text, SpanStyle.class); 
    	if (o == null) {
    		return;
    	}
    	int len = text.length();
    	int where = text.getSpanStart(o);
    	text.removeSpan(o);
    	// removeImageGap may delete characters, so the end offset is read again.
    	if (removeImageGap(text, where, len)) {
    		len = text.length();
    	}
    	
	    if (where != len) {
	        // When a nested alignment span is dropped, the newline pair right after the block
	        // start and the last one before the end are collapsed, so an aligned paragraph inside
	        // a cell or item adds no blank lines.
	        if (cleanAlign && removeSpansOfClass(text, AlignmentSpan.Standard.class, where, len)) {
	            trimNewlineAt(text, where+1);
	            trimNewlineBefore(text, text.length()-1, where+1); 
	            len = text.length();
	        }
            SpanStyle attrs = (SpanStyle) o;
            // The base style goes under the block's own values only when no TextAppearanceSpan
            // exists in the range yet, which is what lets unstyled text pick up the cell format.
            if (lacksTextAppearance(text, where, len)) {
                SpanStyle closingBlock = new SpanStyle(baseStyle);
                closingBlock.mergeFrom(attrs);
                attrs = closingBlock;
            }
	        
	        // The background uses the block's own style, not the merged one, so the base
	        // background is not painted by this step.
	        applyBackground(text, (SpanStyle) o, len, where);
	        applyTextAppearance(text, attrs, len, where);
	        applyDecorations(text, attrs, len, where);
            if (trim) {
                applyAlignment(text, attrs, len, where);
            }
            if (recurse) {
                applyBlockPadding(text, where, len, attrs);
            }
        }
    }

    /**
     * "center" maps to ALIGN_CENTER and "right" to ALIGN_OPPOSITE; any other non-empty value, such
     * as "left" or "justify", maps to ALIGN_NORMAL.
     */
    private void applyAlignment(SpannableStringBuilder text, SpanStyle attrs, int len, int where) {
        if (!TextUtils.isEmpty(attrs.textAlign)) {
            Layout.Alignment la = Layout.Alignment.ALIGN_NORMAL;
            if (attrs.textAlign.equals("center")) {
                la = Layout.Alignment.ALIGN_CENTER;
            } else if (attrs.textAlign.equals("right")) {
                la = Layout.Alignment.ALIGN_OPPOSITE;
            }
            text.setSpan(new AlignmentSpan.Standard(la), where,
                    len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void applyDecorations(SpannableStringBuilder text, SpanStyle attrs, int len, int where) {
        // The last matching span found in the range is removed before one span is laid over the
        // whole block, which keeps a nested underline or strikethrough from doubling up.
        if (attrs.underline) {
            removeSpansOfClass(text, UnderlineSpan.class, where, len);
            text.setSpan(new UnderlineSpan(),
                    where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (attrs.strikethrough) {
            removeSpansOfClass(text, StrikethroughSpan.class, where, len);
            text.setSpan(new StrikethroughSpan(),
                    where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void applyTextAppearance(SpannableStringBuilder text, SpanStyle attrs, int len, int where) {
        // Runs only when the block sets at least one of family, color, size or style. An inner
        // TextAppearanceSpan found in the range is merged in and removed: for each attribute, the
        // inner value is kept when the block leaves it unset or when it differs from the base. The
        // merged span then covers the whole block, so with a black base, a red inner span and a
        // blue block, the whole range ends up red.
        if (attrs.fontFamily != null || attrs.color != SpanStyle.UNSPECIFIED || attrs.textSize != SpanStyle.UNSET || attrs.textStyle != SpanStyle.UNSET) {
            int color = attrs.color;
            int size = attrs.textSize;
            int style = attrs.textStyle;
            String family = attrs.fontFamily;

            TextAppearanceSpan p = (TextAppearanceSpan) findLastSpanInRange(text, TextAppearanceSpan.class, where, len);

            if (p != null) {
                int pColor = p.getTextColor().getDefaultColor();
                if (color == SpanStyle.UNSPECIFIED || pColor != baseStyle.color) {
                    color = pColor;
                }

                int pSize = p.getTextSize();
                if (size == SpanStyle.UNSET || pSize != baseStyle.textSize) {
                    size = pSize;
                }

                int pStyle = p.getTextStyle();
                if (style == SpanStyle.UNSET || pStyle != baseStyle.textStyle) {
                    style = pStyle;
                }
                String pFamily = p.getFamily();
                if (family == null || !pFamily.equals(baseStyle.fontFamily)) {
                    family = pFamily;
                }
                text.removeSpan(p);
            }


            // The same color is used for the normal and the link color lists.
            text.setSpan(new TextAppearanceSpan(family, style, size, ColorStateList.valueOf(color), ColorStateList.valueOf(color)), where,
                    len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    private void applyBlockPadding(SpannableStringBuilder text, int where, int len, SpanStyle attrs) {
    }

    private void applyBackground(SpannableStringBuilder text, SpanStyle attrs, int len, int where) {
        if (attrs.backgroundColor != SpanStyle.UNSPECIFIED) {
            // Colors the block twice: a HighlightSpan that carries the block's padding, and a
            // plain BackgroundColorSpan.
            text.setSpan(new HighlightSpan(attrs.backgroundColor, attrs.paddingTop, attrs.paddingBottom, attrs.paddingLeft, attrs.paddingRight),
                    where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new BackgroundColorSpan(attrs.backgroundColor),
                    where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
    }

    private static Object findLastSpan(SpannableStringBuilder text, Class cls) {
        // Searches the whole text and returns the last span that getSpans reports, or null when
        // there is none; the close handlers treat that span as the innermost open marker.
        Spanned s = (Spanned) text;
        Object[] obj = s.getSpans(0, s.length(), cls);
        if (obj.length == 0) {
            return null;
        } else {
            return obj[obj.length - 1];
        }
    }
    
    private static Object findLastSpanInRange(Spanned text, Class cls, int start, int end) {
    	// getSpans also reports spans that only overlap the range, so a span that starts before
    	// start can be returned.
    	Object[] obj = text.getSpans(start, end, cls);
    	if (obj.length == 0) {
    		return null;
    	} else {
    		return obj[obj.length - 1];
        }
    }

    private boolean lacksTextAppearance(Spanned s, int start, int end) {
        // True when no text appearance span touches the range, meaning no inner block has styled
        // it yet.
        return findLastSpanInRange(s, TextAppearanceSpan.class, start, end) == null;
    }

	private boolean removeSpansOfClass(SpannableStringBuilder ssb, Class cls, int start, int end) {
		// Removes at most one span, the last one found in the range, and reports whether it did.
		Object o = findLastSpanInRange(ssb, cls, start, end);
    	if (o != null) {
    		ssb.removeSpan(o);
    		return true;
    	}
    	return false;
	}

	private static void replaceSpanOfClass(SpannableStringBuilder text, Class cls, Object markerSpan) {
        // Swaps a marker for its real span over the text appended since; when nothing was
        // appended, the marker is dropped and no span is added.
        int len = text.length();
        Object obj = findLastSpan(text, cls);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

	    if (where != len) {
	        text.setSpan(markerSpan, where, len,
	                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}

    private static void appendSpanMarker(SpannableStringBuilder text, Object marker) {
        // Places a zero-width marker at the current end, so its start keeps recording this
        // position while text is appended.
        int len = text.length();
        text.setSpan(marker, len, len, Spannable.SPAN_MARK_MARK);
    }

    private static void appendImage(SpannableStringBuilder ssb, HtmlAttributes attributes, ImageHost context) {
        // HtmlImageHandler builds the drawable from src and the other attributes.
        String src = attributes.getAttribute("", "src");
        HtmlImageHandler imager = new HtmlImageHandler(context);
        Drawable image = imager.createDrawable(src, attributes);

        // The image is skipped when it could not be created
        if(image != null) {
            int len = ssb.length();
            // U+FFFC, the object replacement character, stands in for the image, and the ImageSpan
            // covers exactly that one character.
            ssb.append("\uFFFC");
            ssb.setSpan(new ImageSpan(image, src), len, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Removes the first double newline found at or after the given position.
     */
    private void trimNewlineAt(SpannableStringBuilder text, int from) {
        // For example, "ab\n\ncd" with from 0 becomes "abcd"; text shorter than two characters, or
        // a start beyond the end, is left as it is.
        int len = text.length();
        if (from <= len && len >= 2) {
            while (from < len && text.charAt(from) != '\n') {
                from++;
            }
            if (from + 1 < len && text.charAt(from + 1) == '\n') {
                text.delete(from, from + 2);
            }
        }
    }

    /**
     * Removes a double newline ending at the last newline between limit and the given position.
     */
    private void trimNewlineBefore(SpannableStringBuilder text, int from, int limit) {
        // For example, "x\n\ny" with from 3 and limit 1 scans back to the newline at 2, finds
        // another at 1, and becomes "xy".
        while (from >= limit && text.charAt(from) != '\n') {
            from--;
        }
        if (from >= limit && text.charAt(from - 1) == '\n') {
            text.delete(from - 1, from + 1);
        }
    }

    private static int parseColor(String colorStr) {
        // The result is always opaque when parsing succeeds: "red" gives 0xffff0000 and "#00ff00"
        // gives 0xff00ff00. A value that does not parse is logged and gives UNSPECIFIED, so the
        // field reads as if it were absent.
        int ret = 0xff000000;
        Integer color = HtmlSpanParser.COLOR_NAMES.get(colorStr.toLowerCase());
        if (color != null) {
        	ret |= color;
        } else {
        	try {
        		ret |= HtmlSpanParser.parseIntOrHex(colorStr, -1);
        	} catch (NumberFormatException e) {
        		Log.e("Wrong color formatting", "Wrong color formatting: " + e.toString());
                ret = SpanStyle.UNSPECIFIED;
        	}
        }
        return ret;
    }
    
    private static void applyTextDecoration(SpanStyle attrs, String textDecoration) {
        // Only "underline" and "line-through" are recognized; other values, such as "none", change
        // nothing.
        if (textDecoration.equals("underline")) {
            attrs.underline = true;
        } else if (textDecoration.equals("line-through")) {
            attrs.strikethrough = true;
        }
    }

    private static int parseFontSize(String str)
    {
    	if (str.equals("x-large")) {
    		return 26;
    	} else if (str.equals("large")) {
    		return 22;
    	} else if (str.equals("medium")) {
    		return 18;
    	} else {
    		try {
    			return HtmlSpanParser.parsePixels(str, -1);
    		} catch (NumberFormatException e) {
    			return 14;
            }
    	}
    }

    private static int parseTextStyle(String str) {
        // Any value other than these three, including "normal", gives Typeface.NORMAL.
        if (str.equals("bold")) {
            return Typeface.BOLD;
        } else if (str.equals("italic")) {
            return Typeface.ITALIC;
        } else if (str.equals("bold-italic")) {
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    public static final int parsePixels(CharSequence s, int defaultValue) {
        // Drops the last two characters as a unit suffix, so "12px" gives 12, and a value of two
        // characters or fewer gives 0. defaultValue is returned only for null; a remainder that is
        // not an integer throws NumberFormatException.
        if (s == null)
            return defaultValue;
        CharSequence ss = "0";
        if (s.length() > 2) {
            ss = s.subSequence(0, s.length()-2);
        }
        return Integer.valueOf(ss.toString());
   }
    
    public static final int parseIntOrHex(CharSequence s, int radix) {
        // The radix argument is returned only for null input; otherwise the radix comes from the
        // prefix. For example, "-0x1F" gives -31, "#ff0000" gives 0xff0000, "017" is read as octal
        // and gives 15, "0" gives 0 and "42" gives 42.
        if (s == null)
            return radix;

        String ns = s.toString();
        int sign = 1, index = 0, len = ns.length();
        if ('-' == ns.charAt(0)) {
            sign = -1;
            index++;
        }

        radix = 10;
        if ('0' == ns.charAt(index)){
            if(index == len-1)
               return 0;
            char c = ns.charAt(index+1);
            if ('x' == c || 'X' == c) {
                index += 2; 
                radix = 16;
            }
            else {
                index++;
                radix = 8;
            }
        } else if('#' == ns.charAt(index)) {
            index++;
            radix = 16;
        }
        try {
            return sign * Integer.parseInt(ns.substring(index), radix);
        } catch (NumberFormatException ne) {
            throw ne;
        }
    }
    
    /**
     * One styled range's attributes; UNSPECIFIED for colors and UNSET for size and style mark
     * absent values, so that mergeFrom can layer styles. Instances also serve as the zero-width
     * block markers in the builder.
     */
    public static class SpanStyle {
        private static final int UNSPECIFIED = 0xfffffffe;
        private static final int UNSET = -1;
    	private static final int NORMAL = 0;
    	private static final int BOLD = Typeface.BOLD;
    	private static final int ITALIC = Typeface.ITALIC;
    	private static final int BOLD_ITALIC = Typeface.BOLD_ITALIC; 
    	
    	public int backgroundColor;
    	public int color;
    	public int textSize;
    	public int textStyle;
    	public boolean underline;
    	public boolean strikethrough;
    	public String fontFamily;
    	public String textAlign;
    	public int paddingTop;
    	public int paddingBottom;
    	private int paddingLeft;
    	private int paddingRight;

        public SpanStyle() {
    		backgroundColor = UNSPECIFIED;
    		color = UNSPECIFIED;
            textSize = UNSET;
            textStyle = UNSET;
    		underline = false;
    		strikethrough = false;
    		fontFamily = null;
    		textAlign = null;
    		paddingTop = 0;
    		paddingBottom = 0;
    		paddingLeft = 0;
    		paddingRight = 0;
        }
    	
    	/**
    	 * Only specified fields override, and booleans can only turn on. Padding is copied only
    	 * when the other side is non-zero.
    	 */
    	public void mergeFrom(SpanStyle other) {
    		if (other.backgroundColor != UNSPECIFIED) {
    			backgroundColor = other.backgroundColor;
    		}
    		if (other.color != UNSPECIFIED) {
    			color = other.color;
    		}
    		if (other.textSize != UNSET) {
    			textSize = other.textSize;
    		}
    		if (other.textStyle != UNSET) {
    			textStyle = other.textStyle;
    		}
    		if (other.underline) {
                underline = other.underline;
            }
            if (other.strikethrough) {
                strikethrough = other.strikethrough;
            }
            if (other.fontFamily != null) {
                fontFamily = other.fontFamily;
            }
            if (other.textAlign != null) {
                textAlign = other.textAlign;
            }
            if (other.paddingTop != 0) {
                paddingTop = other.paddingTop;
            }
            if (other.paddingBottom != 0) {
                paddingBottom = other.paddingBottom;
            }
            if (other.paddingLeft != 0) {
                paddingLeft = other.paddingLeft;
            }
            if (other.paddingRight != 0) {
                paddingRight = other.paddingRight;
            }
    	}
    	
    	public SpanStyle (String unmapped) {
            // Parses an inline CSS declaration list: for example, "color:#ff0000; font-size:12px"
            // gives the color 0xffff0000 and the size 12. Spaces are removed first, and entries
            // without a colon are skipped.
            this();
			
    		unmapped = unmapped.replaceAll(" ", "");
    		String[] cssStyles = unmapped.split(";");
    	
    		for(int i = 0; i < cssStyles.length; ++i) {
    			String[] style = cssStyles[i].split(":");
    			if (style.length < 2) {
    				continue;
    			}
                if (style[0].equals("background-color")) {
                	backgroundColor = parseColor(style[1]);
                } else if (style[0].equals("color")) {
                	color = parseColor(style[1]);
                } else if (style[0].equals("font-size")) {
                	textSize = parseFontSize(style[1]);
                } else if (style[0].equals("font-weight") || style[0].equals("font-style")) {
                	textStyle = parseTextStyle(style[1]);
                } else if (style[0].equals("font-family")) {
                	fontFamily = style[1];
                } else if (style[0].equals("text-decoration")) {
                	applyTextDecoration(this, style[1]);
                } else if (style[0].equals("text-align")) {
                	textAlign = style[1];
                } else if (style[0].equals("padding-top")) {
                	paddingTop = parsePixels(style[1], 0);
                } else if (style[0].equals("padding-bottom")) {
                	paddingBottom = parsePixels(style[1], 0);
                } else if (style[0].equals("padding-left")) {
                	paddingLeft = parsePixels(style[1], 0);
                } else if (style[0].equals("padding-right")) {
                	paddingRight = parsePixels(style[1], 0);
                }
    		}
    	}
    	
    	/**
    	 * A field-by-field copy, which closeBlockSpan uses to layer a block over the base style
    	 * without changing baseStyle.
    	 */
    	public SpanStyle(SpanStyle other) {
    		backgroundColor = other.backgroundColor;
    		color = other.color;
    		textSize = other.textSize;
    		textStyle = other.textStyle;
    		underline = other.underline;
    		strikethrough = other.strikethrough;
    		fontFamily = other.fontFamily;
    		textAlign = other.textAlign;
    		paddingTop = other.paddingTop;
    		paddingBottom = other.paddingBottom;
    		paddingLeft = other.paddingLeft;
    		paddingRight = other.paddingRight;
    	}
    }

    /**
     * Marker for an open a tag; it keeps the href, which may be null, until closeLink.
     */
    private static class LinkSpan {
    	public String href;
    	
    	public LinkSpan(String href) {
    		this.href = href;
    	}
    }
    
    /**
     * Marker for an open heading; level 0 to 5 indexes HEADING_SCALES.
     */
    private static class HeadingSpan {
    	private int level;
    	
    	public HeadingSpan(int level) {
    		this.level = level;
    	}
    }
    
    /**
     * Removes the spaces between an image and the newlines that end the block.
     */
	private boolean removeImageGap(SpannableStringBuilder text, int start, int end)
	{
		final int MIN_GAP = 2;
		if (end - start < MIN_GAP) {
			return false;
		}
		
		ImageSpan imgSpan = (ImageSpan) findLastSpanInRange(text, ImageSpan.class, start, end);
		if (imgSpan == null) {
			return false;
		}
		
		int origin = text.getSpanStart(imgSpan) + 1;
		if (origin >= end) {
			return false;
		}
		
		int gapStart, gapEnd, cur;
		gapStart = gapEnd = -1;
		for (cur = origin; cur < end; ++cur) {
			if (text.charAt(cur) == ' ') {
				continue;
			} else {
				gapStart = cur;
				break;
			}
		}
		
		while (cur < end && text.charAt(cur) == '\n') {
			++cur;
		}
		
		if (cur != end || gapStart == -1 || gapStart <= origin) {
			return false;
		}
		
		gapEnd = gapStart;
		text.delete(origin, gapEnd);
		return true;
	}
}
