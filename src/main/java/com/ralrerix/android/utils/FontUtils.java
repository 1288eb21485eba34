/*
 * Maps font family names to bundled font files and Android typefaces. A font mapping and the
 * default font name and file are read once from an XML asset into static fields on first use.
 * Later lookups go through lookupFont, and files are loaded from the assets fonts folder through
 * TypefaceCache. getTypeface and the apply methods fall back to system typefaces when no bundled
 * font loads. The resolve methods try a preference list of families, then the geometry's Name
 * property, then the default font.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.Xml;
import android.widget.TextView;

import com.ralrerix.android.filter.model.Geometry;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class FontUtils {

    /**
     * When false, getTypeface returns only system typefaces and resolveFontFromFamilies skips all
     * bundled fonts, returning only the geometry's name with no file.
     */
    static boolean fontsEnabled = true;
    /**
     * Null until the first lookup loads it. After that it stays non-null, even when empty because
     * the asset was missing, so the XML is read only once.
     */
    static HashMap<String, String> fontMapping;
    /**
     * Both defaults are set only as a side effect of loadFontMapping, so they stay null until the
     * mapping has been loaded; each caller loads the mapping before reading them.
     */
    static String defaultFontName;
    static String defaultFontFile;

    public static class ResolvedFont {
        public String family;
        public String file;

        ResolvedFont(String family, String file) {
            this.family = family;
            this.file = file;
        }
    }

    /**
     * Reads fonts/FontsMapping.xml with a pull parser and returns family-to-file pairs, also
     * filling defaultFontName and defaultFontFile. A missing asset or a parse error gives whatever
     * was gathered so far, possibly an empty map, and throws nothing.
     */
    private static HashMap<String, String> loadFontMapping(Context context) {
        HashMap<String, String> fontsMapping = new HashMap<>();
        InputStream xmlStream = null;
        try {
            xmlStream = context.getAssets().open("fonts/FontsMapping.xml");
        } catch (Exception e) {
            xmlStream = null;
        }

        if (xmlStream != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(xmlStream, null);
                try {
                    int eventType = parser.getEventType();
                    String name = null;
                    String key = null;
                    String value = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                break;
                            case XmlPullParser.TEXT:
                                // Each text event overwrites value, so the closing tag that
                                // follows sees the text of the element it closes.
                                value = parser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("custFontName")) {
                                    key = value;
                                } else if (parser.getName().equals("custFontFile")) {
                                    name = value;
                                } else if (parser.getName().equals("defaultFontName")) {
                                    defaultFontName = value;
                                } else if (parser.getName().equals("defaultFontFile")) {
                                    defaultFontFile = value;
                                }
                                // A pair is stored once both a custFontName and a custFontFile
                                // have closed, in either order, then both are cleared so the next
                                // pair starts fresh; e.g. name Arial followed by file a.ttf stores
                                // Arial -> a.ttf.
                                if (key != null && name != null) {
                                    fontsMapping.put(key, name);
                                    key = name = null;
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch (Exception pe) {
                }
                xmlStream.close();
            } catch (Exception e) {
            }
        }

        return fontsMapping;
    }

    /**
     * Looks up the family with the default file as fallback and loads it. If fonts are disabled or
     * nothing loads, normal, serif and monospace map to their system typefaces, and anything else,
     * including null, maps to sans-serif.
     */
    public static Typeface getTypeface(Context context, String fontFamily) {
        if (fontsEnabled) {
            if (fontMapping == null) {
                fontMapping = loadFontMapping(context);
            }
            // Runs after the mapping load because defaultFontFile is only set there. Example: an
            // unmapped "serif" with no default file gives null, loadTypeface returns null, and
            // Typeface.SERIF is returned.
            String font = lookupFont(fontMapping, fontFamily, true, defaultFontFile);
            Typeface typeface = loadTypeface(context, font);
            if (typeface != null) {
                return typeface;
            }
        }
        if ("normal".equals(fontFamily)) {
            return Typeface.DEFAULT;
        }
        if ("serif".equals(fontFamily)) {
            return Typeface.SERIF;
        }
        if ("monospace".equals(fontFamily)) {
            return Typeface.MONOSPACE;
        }
        return Typeface.SANS_SERIF;
    }

    /**
     *  @param fontFile
     *  @return the font file paired with whether its typeface could be loaded
     */
    private static Pair<String,Boolean> checkFontAvailability(Context context, String fontFile)
    {
        boolean available = false;
        // Availability means the file actually loads from assets, not merely that a name is
        // mapped; a null file counts as unavailable.
        if (loadTypeface(context, fontFile) != null) {
            available = true;
        }
        return new Pair<>(fontFile, available);
    }
    
    /**
     *  @param fontFamily
     *  @return the mapped font file paired with whether its typeface could be loaded
     */
    private static Pair<String,Boolean> resolveAvailableFont(Context context, String fontFamily) {
        if (fontMapping == null) {
            fontMapping = loadFontMapping(context);
        }
        // Passing false makes an unmapped family resolve to no file and be reported unavailable,
        // rather than taking the default font under that family's name.
        String font = lookupFont(fontMapping, fontFamily, false, defaultFontFile);
        return checkFontAvailability(context, font);
    }
    
    public static ResolvedFont resolveFontSpec(Context context, String font, Geometry geometry) {
        return resolveFontFromFamilies(context, parseFontFamilies(font), geometry);
    }
    
    /**
     * Returns null when font is null or has no font-family: prefix. Example: "font-family: \"Open
     * Sans\", Arial;" gives ["Open Sans", "Arial"], with quotes removed and each name trimmed.
     */
    public static String[] parseFontFamilies(String font) {
        String[] families = null;
        int familiesIndex = -1;
        if (font != null) {
            familiesIndex = font.indexOf("font-family:");
        }
        if (familiesIndex > -1) {
            int semiColonIndex = font.indexOf(';', familiesIndex);
            // 12 is the length of "font-family:", so the list text runs from just after the colon
            // up to the first semicolon after it.
            String familiesStr = font.substring(familiesIndex + 12, semiColonIndex);
            String[] result = familiesStr.split(",");
            families = new String[result.length];
            for (int i = 0; i < result.length; i++) {
                families[i] = result[i].replace("\"", "").trim();
            }
        }
        return families;
    }
    
    /**
     * The mapped file wins. Otherwise the default file is returned only when useDefaultFont is
     * true, and null is returned in every other case, including a null key or map.
     */
    public static String lookupFont(HashMap<String, String> fontMapping, String fontMappingKey, boolean useDefaultFont, String defaultFontFile) {
        if (fontMappingKey != null && fontMapping != null) {
            String fontFile = fontMapping.get(fontMappingKey);
            if (fontFile != null) {
                return fontFile;
            }
        }
        if (useDefaultFont && defaultFontFile != null) {
            return defaultFontFile;
        }
        return null;
    }
    
    /**
     * Tries the given families first, then the geometry's font name, then the default font.
     *
     * @param families font families in order of preference
     * @param geometry font properties, may be null
     * @return the chosen family and its font file, or no file if none could be loaded
     */
    public static ResolvedFont resolveFontFromFamilies(Context context, String[] families, Geometry geometry) {
        if (fontsEnabled) {
            if (fontMapping == null) {
                fontMapping = loadFontMapping(context);
            }
            // Families are tried in order and the first whose file loads wins, so an unmapped or
            // unloadable family falls through to the next one.
            if (families != null && families.length > 0) {
                for (int i = 0; i < families.length; i++) {
                    Pair<String, Boolean> font = resolveAvailableFont(context, families[i]);
                    if (font.second) {
                        return new ResolvedFont(families[i], font.first);
                    }
                }
            }
            if (geometry != null) {
                String fontFamily = geometry.getProperty("Name");
                if (fontFamily != null) {
                    Pair<String, Boolean> font = resolveAvailableFont(context, fontFamily);
                    if (font.second) {
                        return new ResolvedFont(fontFamily, font.first);
                    }
                }
            }
            // Reached when no family and no geometry name loads; a null defaultFontFile counts as
            // unavailable.
            Pair<String, Boolean> font = checkFontAvailability(context, defaultFontFile);
            if (font.second) {
                return new ResolvedFont(defaultFontName, font.first);
            }
        }
        // With fonts disabled or nothing loaded, the geometry's name is kept with a null file.
        if (geometry != null) {
            String fontFamily = geometry.getProperty("Name");
            return new ResolvedFont(fontFamily, null);
        }
        return new ResolvedFont(null, null);
        
    }

    /**
     * Prefixes the assets fonts folder, e.g. "a.ttf" becomes "fonts/a.ttf". Any load exception
     * becomes null, so callers treat the file as unavailable.
     */
    static Typeface loadTypeface(Context context, String fontFile) {
        if (context != null && fontFile != null) {
            Typeface typeface = null;
            String path = "fonts/" + fontFile;
            try {
                typeface = TypefaceCache.getCachedTypeface(context, path);
                return typeface;
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static void applyFont(TextView text, Geometry geometry) {
        if (text != null) {
            // With no geometry the empty name is looked up, so the result comes from the default
            // file or, failing that, sans-serif, unless the mapping has an empty key.
            String fontFamily = geometry == null ? "" : geometry.getProperty("Name");
            boolean bold = geometry != null && geometry.isSet("Bold");
            boolean italic = geometry != null && geometry.isSet("Italic");
            int style = Typeface.NORMAL;
            // Bold and italic combine into BOLD_ITALIC. The style is passed along with the
            // typeface, so TextView can fake bold or slant when the font lacks that face.
            if (bold && italic) {
                style = Typeface.BOLD_ITALIC;
            } else if (bold) {
                style = Typeface.BOLD;
            } else if (italic) {
                style = Typeface.ITALIC;
            }
            text.setTypeface(getTypeface(text.getContext(), fontFamily), style);
        }
    }

    /**
     * Uses the same style mapping as applyFont, but takes the family and flags directly instead of
     * reading them from a geometry.
     */
    public static void applyFontStyle(TextView text, String fontFamily, boolean bold, boolean italic) {
        if (text != null) {
            int style = Typeface.NORMAL;
            if (bold && italic) {
                style = Typeface.BOLD_ITALIC;
            } else if (bold) {
                style = Typeface.BOLD;
            } else if (italic) {
                style = Typeface.ITALIC;
            }
            text.setTypeface(getTypeface(text.getContext(), fontFamily), style);
        }
    }

    /**
     * Returns null if either argument is null, and returns the spec unchanged when it has no
     * font-family: prefix. String.replace swaps every occurrence of the old list text, including
     * the space after the colon; e.g. "font-family: Arial;" with "Verdana" gives
     * "font-family:Verdana;".
     */
    public static String replaceFontFamily(String fontSpec, String fontFamily) {
        if (fontSpec == null || fontFamily == null) {
            return null;
        }
        int familiesIndex = fontSpec.indexOf("font-family:");
        if (familiesIndex > -1) {
            int semiColonIndex = fontSpec.indexOf(';', familiesIndex);
            String familiesStr = fontSpec.substring(familiesIndex + 12, semiColonIndex);
            fontSpec = fontSpec.replace(familiesStr, fontFamily);
        }
        return fontSpec;
    }
}
