/*
 * Loads per-locale integer, number, date and time formats from XML into a process-wide singleton.
 * loadFormats reads a raw resource named format_config_ plus the locale name from localeNames, and
 * loadFormatsFromString parses the same XML from a string. parseFormats walks the document and
 * gives each data-type element to a FormatElement, which collects its in, out and display texts;
 * the results become FormatSpecs or go to the DateTimeParser. currentLocale records the last
 * loaded id, so loading the same locale again is skipped. Parse errors are swallowed, and formats
 * the parser did not reach keep their earlier values.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.util.Xml;

import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocaleFormatConfig
{
    /**
     * Maps locale ids to lowercase language_country names, which both pick the raw resource and
     * build the Locale. Double-brace initialization makes an anonymous HashMap subclass, hence the
     * serialVersionUID.
     */
    public static HashMap<Integer, String> localeNames = new HashMap<Integer, String>()
    {
        private static final long serialVersionUID = 1L;
        {
            put( 1030, "da_dk" ); // Danish (Denmark)
            put( 2055, "de_ch" ); // German (Switzerland)
            put( 1031, "de_de" ); // German (Germany)
            put( 2057, "en_gb" ); // English (United Kingdom)
            put( 1033, "en_us" ); // English (United States)
            put( 3082, "es_es" ); // Spanish (Spain)
            put( 21514, "es_us" ); // Spanish (United States)
            put( 2060, "fr_be" ); // French (Belgium)
            put( 4108, "fr_ch" ); // French (Switzerland)
            put( 1036, "fr_fr" ); // French (Standard)
            put( 2064, "it_ch" ); // Italian (Switzerland)
            put( 1040, "it_it" ); // Italian
            put( 1041, "ja_jp" ); // Japanese
            put( 1042, "ko_kr" ); // Korean
            put( 2067, "nl_bl" ); // Dutch (Belgium)
            put( 1043, "nl_nl" ); // Dutch
            put( 1045, "pl_pl" ); // Polish
            put( 1046, "pt_br" ); // Brazilian Portuguese
            put( 1049, "ru_ru" ); // Russian
            put( 1053, "sv_se" ); // Swedish
            put( 2052, "zh_cn" ); // Chinese (Simplified)
            put( 1028, "zh_tw" ); // Chinese (Taiwan)
        }
    };
    /**
     * 0x409 is 1033, which maps to "en_us".
     */
    public static int defaultLcid = 0x409;
    private static String formatConfigPrefix = "format_config_";
    private static String rawResourceType = "raw";
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static LocaleFormatConfig instance = null;
    /**
     * Both specs hold null names until a config with integer or number entries is parsed.
     */
    private FormatSpec integerFormat = new FormatSpec( null, null, null );
    private FormatSpec numberFormat = new FormatSpec( null, null, null );
    private Locale currentLocale = null;
    private DateTimeParser dateTimeFormats = new DateTimeParser();
    
    private LocaleFormatConfig(){
    }

    public static LocaleFormatConfig getInstance()
    {
        if ( instance == null ) {
            instance = new LocaleFormatConfig();
        }
        return instance;
    }

    /**
     * Returns early when this locale is already loaded or when the id has no name in localeNames.
     * currentLocale is set even when parsing threw, so a failed load is not retried for the same
     * id.
     */
    public void loadFormats( int lcId, Context context )
    {
        if ( this.isCurrentLocale( lcId ) ) {
            return;
        }
        
        InputStream is = openFormatConfig( lcId, context );
        
        if ( is == null ) {
            return;
        }
        XmlPullParser parser = android.util.Xml.newPullParser();
        try {
            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            parser.setInput( is, null );
            parseFormats( parser );
        } catch ( XmlPullParserException e ) {
            MstrLog.ignoreThrowable( e );
        }
        catch ( IOException e ) {
            MstrLog.ignoreThrowable( e );
        } finally {
            try {
                is.close();
            } catch ( IOException e ) {
                MstrLog.ignoreThrowable( e );
            }
        }
        
        currentLocale = localeFromLcid( lcId );
    }

    public String getLocaleName( int lcId )
    {
        String locale = null;
        if ( localeNames.containsKey( lcId ) ) {
            locale = localeNames.get( lcId );
        }
        return locale;
    }

    public FormatSpec getNumberFormat()
    {
        return numberFormat;
    }

    /**
     * Reports a change only when the device locale has no entry in localeNames. Example: device
     * en_US gives "en_us", which is mapped, so the result is false whatever was loaded. For an
     * unmapped device locale, the result is true when nothing is loaded or the loaded locale
     * differs.
     */
    public boolean isLocaleChanged()
    {
        boolean changed = false;
        Locale aLocale = Locale.getDefault();
        String fullName = aLocale.getLanguage() + "_" + aLocale.getCountry();
        
        if ( !localeNames.containsValue( fullName.toLowerCase() ) ) {
            if ( currentLocale == null || !aLocale.equals( currentLocale ) ) {
                changed = true;
            }
        }
        return changed;
    }
    
    

    /**
     * "zh_tw" becomes new Locale("zh", "tw"). Ids not in the map fall back to
     * StyleUtils.currentLocale(), so isCurrentLocale treats all unmapped ids as the same locale.
     */
    public static Locale localeFromLcid( int lcId )
    {
        Locale aLocale;
        if ( localeNames.containsKey( lcId ) ) {
            String fullName = localeNames.get( lcId );
            int index = fullName.indexOf( '_' );
            aLocale = new Locale( fullName.substring( 0, index ), fullName.substring( index + 1 ) );
        } else {
            aLocale = StyleUtils.currentLocale();
        }
        return aLocale;
    }

    public FormatSpec getIntegerFormat()
    {
        return integerFormat;
    }

    /**
     * For a mapped locale with no matching raw resource, getIdentifier returns 0 and
     * openRawResource throws Resources.NotFoundException to the caller.
     */
    private InputStream openFormatConfig( int lcId, Context context )
    {
        InputStream is = null;
        String localeName = getLocaleName( lcId );
        if ( localeName == null ) {
            return null;
        }
        String resName = formatConfigPrefix + localeName;
        int id = context.getResources().getIdentifier( resName, rawResourceType, context.getPackageName() );
        is = context.getResources().openRawResource( id );
        return is;
    }

    /**
     * Null or empty config is ignored, and the bytes use the platform default charset. Unlike
     * loadFormats, an unmapped id is not rejected: the XML is parsed and currentLocale becomes the
     * device locale.
     */
    public void loadFormatsFromString( int lcId, String config )
    {
        if ( isCurrentLocale( lcId ) || config == null || config.isEmpty() ) {
            return;
        }

        ByteArrayInputStream is = new ByteArrayInputStream( config.getBytes() );
        try {
            XmlPullParser parser = android.util.Xml.newPullParser();

            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            parser.setInput( is, null );
            parseFormats( parser );
        } catch ( XmlPullParserException e ) {
            MstrLog.ignoreThrowable( e );
        } catch ( IOException e ) {
            MstrLog.ignoreThrowable( e );
        }
        currentLocale = localeFromLcid( lcId );
    }

    public DateTimeParser getDateTimeFormats()
    {
        return dateTimeFormats;
    }

    /**
     * Compares through localeFromLcid, so ids missing from the map match whenever the device
     * locale was the last one loaded.
     */
    public boolean isCurrentLocale( int lcId )
    {
        Locale aLocale = localeFromLcid( lcId );
        
        if (currentLocale == null || !currentLocale.equals( aLocale )) {
            return false;
        }
        return true;
    }

    public static String toNonBreakingSpaces(String origString) {
        String toReturn = origString;
        if(origString != null && origString.length()>0){
            char[] chars = new char[origString.length()];
            
            for(int i=0; i<origString.length(); i++){
                char curChar = origString.charAt(i);
                if(curChar == ' '){
                    curChar = '\u00A0';
                }
                chars[i] = curChar;
            }
            
            toReturn = String.valueOf(chars);
        }
        return toReturn;
    }
    /**
     * Handles only data-type elements and reads their type from the first attribute, whatever its
     * name. Integer and number formats get spaces replaced and keep only the first in value, so
     * such an element without in text throws IndexOutOfBoundsException. The children of an unknown
     * type are walked by this loop as ordinary tags.
     */
    private void parseFormats( XmlPullParser parser ) throws XmlPullParserException, IOException {
        FormatElement inputFormat;
        int eventType = parser.getEventType();
        String tagName;
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
          switch(eventType){
            case XmlPullParser.START_DOCUMENT:
              break;
            case XmlPullParser.START_TAG:
              tagName = parser.getName();
              if (tagName.equals("data-type")) {
                // extract the type attr
                parser.getAttributeName(0);
                String formatType = parser.getAttributeValue(0);
                if (formatType.equals("date") ) {
                  inputFormat = new FormatElement();
                  inputFormat.parse(parser, tagName, parser.getDepth(), false);
                  dateTimeFormats.setDateFormat(inputFormat);
                } else if (formatType.equals("time")) {
                  inputFormat = new FormatElement();
                  inputFormat.parse(parser, tagName, parser.getDepth(), false);
                  dateTimeFormats.setTimeFormat(inputFormat);
                } else if (formatType.equals("integer")) {
                  inputFormat = new FormatElement();
                  inputFormat.parse(parser, tagName, parser.getDepth(), true);
                  integerFormat = new FormatSpec(inputFormat.getInputs().get(0), inputFormat.getOutput(), inputFormat.getDisplayText());
                } else if (formatType.equals("number")) {
                  inputFormat = new FormatElement();
                  inputFormat.parse(parser, tagName, parser.getDepth(), true);
                  numberFormat = new FormatSpec(inputFormat.getInputs().get(0), inputFormat.getOutput(), inputFormat.getDisplayText());
                }
              }
              break;
            case XmlPullParser.END_TAG:
              break;
            default:
              break;
          }
          eventType = parser.next();
        }
    }

    /**
     * Holds the input pattern, output pattern and display text of one format.
     */
    public static class FormatSpec
    {
        public String inputName;
        public String outputName;
        public String displayName;
        
        public FormatSpec(String inputName, String outputName, String displayName){
            this.inputName = inputName;
            this.outputName = outputName;
            this.displayName = displayName;
        }
    }

    public static class FormatElement
    {
        public static String OUT_TAG = "out";
        public static String IN_TAG = "in";
        public static String DISPLAY_TAG = "display";
        private String output;
        private List<String> inputs = new ArrayList<String>();
        private String displayText;

        /**
         * Consumes events from the current start tag to its matching end tag. Nested tags raise
         * depth and every end tag lowers it. Text goes to the most recently opened tag, so
         * repeated out or display tags keep the last value and repeated in tags accumulate.
         * Example: <data-type type="number"><in>#,##0</in><out>0</out></data-type> gives inputs
         * ["#,##0"] and output "0".
         */
        public void parse(XmlPullParser parser, String tagName, int startDepth, boolean replaceBlanks ) throws XmlPullParserException, IOException {
            int eventType = parser.getEventType();
            String tag = null;
            int depth = startDepth;
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
              switch(eventType){
                case XmlPullParser.START_TAG:
                  if(!parser.getName().equals(tagName)){
                    depth++;
                  }
                  tag = parser.getName();
                  break;
                case XmlPullParser.TEXT:
                  if (tag != null && !parser.isWhitespace()) {
                    if ( tag != null ) {
                        if ( tag.equals( OUT_TAG ) ) {
                            String value = parser.getText();
                            if ( replaceBlanks ) {
                               value = LocaleFormatConfig.toNonBreakingSpaces( value );
                            }
                            setOutput( value );
                        } else if ( tag.equals( IN_TAG ) ) {
                            String value = parser.getText();
                            if ( replaceBlanks ) {
                                value = LocaleFormatConfig.toNonBreakingSpaces( value );
                            }
                            addInput( value );                
                        } else if (tag.equals(DISPLAY_TAG)){
                            String value = parser.getText();
                            if ( replaceBlanks ) {
                                value = LocaleFormatConfig.toNonBreakingSpaces( value );
                            }
                            setDisplayText(value);
                        }
                      }
                  }
                  break;
                case XmlPullParser.END_TAG:
                  depth--;
                  // Returning on this END_TAG leaves the parser on it; the caller's next() moves
                  // past it.
                  if(depth<=startDepth && parser.getName().equals(tagName)){
                    return;
                  }
                  break;
              }
              eventType = parser.next();
            }
        }

        public List<String> getInputs()
        {
            return inputs;
        }

        public String getOutput()
        {
            return output;
        }

        public void setDisplayText( String aTag )
        {
            displayText = aTag;
        }

        public void setOutput( String aTag )
        {
            output = aTag;
        }

        public String getDisplayText()
        {
            return displayText;
        }

        /**
         * Null texts are not added, so inputs never holds null.
         */
        public void addInput( String aTag )
        {
            if ( aTag != null ) inputs.add(aTag);
        }
    }
}
