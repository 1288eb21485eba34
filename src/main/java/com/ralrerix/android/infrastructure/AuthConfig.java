/*
 * Loads two JSON raw resources, a defaults file and a settings file, into nested maps. It merges
 * them so that each authentication type map inherits from its section's Default entry, and
 * replaces display-text keys with localized strings. getInstance builds one shared instance on
 * first call and runs loadConfiguration once; the instance getters then read from the merged
 * configuration field. The static getters read one section of a type map and fall back to
 * EMPTY_MAP, so chained lookups on absent or non-map sections yield null values. ConfigMerger runs
 * in a fixed order: applyDefaults on the defaults file, then mergeFrom to fold its Default entries
 * into the settings, then applyAll.
 */
package com.ralrerix.android.infrastructure;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Color;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.RawIds;
import com.ralrerix.android.utils.AssetReader;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthConfig {
  // Shared placeholder for missing sections; writes to it are ignored.
  public static final Map<String, Object> EMPTY_MAP = new HashMap<String, Object>() {
    @Override
    public Object put(String k, Object v) {
      return null;
    }
  };
  /**
   * Sentinel returned when no parameter array exists; buildMerged compares against it by identity,
   * not by length.
   */
  private static final Object[] EMPTY_ARRAY = new Object[0];
  private static AuthConfig instance;
  private Map<String, Object> configuration;

  // Replaces string resource keys with their localized text.
  private void applyStrings(Map<String, Object> json) {
    String loginTitle = localizeString(getLoginButtonTitle(json));
    getLoginButton(json).put("Title", loginTitle);
    String cancelTitle = localizeString(getCancelButtonTitle(json));
    getCancelButton(json).put("Title", cancelTitle);
    String footerText = localizeString(getFooterText(json));
    getFooter(json).put("Text", footerText);
    String titleText = localizeString(getTitleText(json));
    getTitleSection(json).put("Text", titleText);
    String headerText = localizeString(getHeaderText(json));
    getHeader(json).put("Text", headerText);
    String forgetPasswordText = localizeString(getForgetPasswordText(json));
    getForgetPassword(json).put("Text", forgetPasswordText);

    for (Object param : getAuthenticationParameters(json)) {
      if (param instanceof Map) {
        Map<?, ?> paramMap = (Map<?, ?>) param;
        String label = localizeString(getLabel(paramMap));
        getConfiguration(paramMap).put("Label", label);

        int type = getType(paramMap);
        // Type is read with a default of 0, so a parameter without a Type is localized in this
        // branch.
        if (type == 0 || type == 1) {
          String placeholder = localizeString(getPlaceholderText(paramMap));
          getConfiguration(paramMap).put("Placeholder Text", placeholder);
          String defaultValue = localizeString(getDefaultValue(paramMap));
          getConfiguration(paramMap).put("Default Value", defaultValue);
        } else if (type == 2) {
          String[] selections = getSelections(paramMap);
          String[] localized = new String[selections.length];

          // Null selections stay null in the localized copy, which then replaces the original
          // array under Selections.
          for (int i = 0; i < selections.length; i++) {
            if (selections[i] != null) {
              localized[i] = localizeString(selections[i]);
            }
          }

          getConfiguration(paramMap).put("Selections", localized);
        }
      }
    }
  }

  public static Map<String, Object> getTitleSection(Map<String, Object> json) {
    return toMap(json.get("Title"));
  }

  public static String getTitleText(Map<String, Object> json) {
    return (String) getTitleSection(json).get("Text");
  }

  /**
   * Null and non-map values become the shared EMPTY_MAP, which callers detect with equals.
   */
  private static Map<String, Object> toMap(Object obj) {
    return obj instanceof Map ? (Map<String, Object>) obj : EMPTY_MAP;
  }

  /**
   * Returns 0 for a null or empty name, and also when Resources.getIdentifier finds no drawable of
   * that name in the app package.
   */
  public static int getDrawableId(String iconName) {
    int id = 0;

    if (iconName != null && !iconName.isEmpty()) {
      Application app = MstrApplication.getInstance();
      id = app.getResources().getIdentifier(iconName, "drawable", app.getPackageName());
    }
    return id;
  }

  /**
   * Synchronized so that concurrent first calls create and load only one instance; later calls
   * return it without reloading.
   */
  public static synchronized AuthConfig getInstance() {
    if (instance == null) {
      instance = new AuthConfig();
      instance.loadConfiguration();
    }

    return instance;
  }

  public static String getCancelButtonTitle(Map<String, Object> json) {
    return (String) getCancelButton(json).get("Title");
  }

  public static int getFontColor(Map<String, Object> json) {
    int fontColor = Color.WHITE;

    Map<String, Object> font = getFont(json);

    if (font != null) {
      fontColor = parseColor(font);
    }

    return fontColor;
  }

  /**
   * When a Font map exists, its Name is returned even if that key is absent, so sans-serif applies
   * only when Font is missing or not a map.
   */
  public static String getFontName(Map<String, Object> json) {
    String fontName = "sans-serif";

    Map<String, Object> font = getFont(json);

    if (font != null) {
      return (String) font.get("Name");
    }

    return fontName;
  }

  private static Map<String, Object> getFont(Map<String, Object> json) {
    if (json == null) {
      return null;
    }

    Object font = json.get("Font");

    if (font instanceof Map) {
      return (Map<String, Object>) font;
    }

    return null;
  }

  public static Map<String, Object> getFooter(Map<String, Object> json) {
    return toMap(json.get("Footer"));
  }

  public static String getFooterText(Map<String, Object> json) {
    return (String) getFooter(json).get("Text");
  }

  /**
   * If the Forget Password section is missing, EMPTY_MAP has no Font and white is returned.
   */
  public static int getForgetPasswordFontColor(Map<String, Object> json) {
    return getFontColor(getForgetPassword(json));
  }

  public static Map<String, Object> getForgetPassword(Map<String, Object> json) {
    return toMap(json.get("Forget Password"));
  }

  public static String getForgetPasswordText(Map<String, Object> json) {
    return (String) getForgetPassword(json).get("Text");
  }

  /**
   * ARGB takes precedence over the separate components when present. Long.decode accepts 0x, # and
   * leading-0 octal forms, and the result is narrowed to int, so 0x80FF0000 keeps its 0x80 alpha.
   * Without ARGB, each missing or unparsable component defaults to 255, so an empty map gives
   * opaque white 0xFFFFFFFF.
   */
  private static int parseColor(Map<String, Object> colorJson) {
    int color;

    String argb = (String) colorJson.get("ARGB");

    if (argb == null) {
      // no ARGB param, parse color from ARGB segments
      int r = parseIntOr(colorJson.get("Red"), 255);
      int g = parseIntOr(colorJson.get("Green"), 255);
      int b = parseIntOr(colorJson.get("Blue"), 255);
      int alpha = parseIntOr(colorJson.get("Alpha"), 255);

      color = Color.argb(alpha, r, g, b);
    } else {
      color = (int) Long.decode(argb).longValue();

      // Only the prefix and length are checked. 0xFFFFFF (8 chars) and #FFFFFF (7 chars) both
      // become 0xFFFFFFFF.
      if (argb.length() == 8 || (argb.length() == 7 && argb.startsWith("#"))) { // rrggbb, no alpha given
        // Example: #FF0000 decodes to 0x00FF0000, and the OR makes it 0xFFFF0000, opaque red.
        color = color | 0xFF000000; // set opaque
      }
    }
    return color;
  }

  public static Map<String, Object> getHeader(Map<String, Object> json) {
    return toMap(json.get("Header"));
  }

  public static String getHeaderText(Map<String, Object> json) {
    return (String) getHeader(json).get("Text");
  }

  public static String getIconImage(Map<String, Object> json) {
    return (String) json.get("icon Image");
  }

  public static Map<String, Object> getLoginButton(Map<String, Object> json) {
    return toMap(json.get("Login Button"));
  }

  public static String getLoginButtonTitle(Map<String, Object> json) {
    return (String) getLoginButton(json).get("Title");
  }

  /**
   * equals compares contents, so a missing key, a non-map value and a present but empty map all
   * fall back to the section's Default entry.
   */
  public Map<String, Object> getServerAuthenticationOrDefault(String key) {
    Map<String, Object> authConfig = toMap(getServerAuthentication().get(key));

    if (authConfig.equals(EMPTY_MAP)) {
      authConfig = getDefaultServerAuthentication();
    }

    return authConfig;
  }

  /**
   * Both resources are parsed before any merging. On a JSONException, including the one raised by
   * the empty string readRawResource returns when there is no application, the error is logged and
   * the method returns before merging or localizing anything.
   */
  public void loadConfiguration() {
    Map<String, Object> defaultConfig;

    String customSettings = readDefaultSettings();
    String settings = readSettings();

    try {
      defaultConfig = JsonUtils.toMap(new JSONObject(customSettings));
      configuration = JsonUtils.toMap(new JSONObject(settings));
    } catch (JSONException e) {
      MstrLog.ignoreThrowable(e);

      return;
    }

    // The defaults file is completed first, so its Default entries are merged and localized before
    // mergeFrom copies them into the settings.
    ConfigMerger defaultMerger = new ConfigMerger(defaultConfig);
    defaultMerger.applyDefaults();

    ConfigMerger merger = new ConfigMerger(configuration);
    // mergeFrom must run before applyAll: each settings type is then merged against a section
    // Default that already holds the defaults file's values beneath the settings' own overrides.
    merger.mergeFrom(defaultMerger);
    merger.applyAll();
  }

  public Map<String, Object> getProjectAuthentication() {
    return toMap(configuration.get("Project Authentication"));
  }

  /**
   * Protected so a subclass can supply the JSON text instead of the raw resource.
   */
  protected String readDefaultSettings() {
    return readRawResource(RawIds.authentication_settings_default);
  }

  protected String readSettings() {
    return readRawResource(RawIds.authentication_settings);
  }

  public Map<String, Object> getServerAuthentication() {
    return toMap(configuration.get("Server Authentication"));
  }

  public static String getPlaceholderText(Map<?, ?> json) {
    return (String) getConfiguration(json).get("Placeholder Text");
  }

  /**
   * A String[] is returned as stored. An Object[] whose first element is a String is converted and
   * written back, so the next call takes the String[] path; only the first element's type is
   * checked. Anything else, including an empty array, gives a new empty array.
   */
  public static String[] getSelections(Map<?, ?> json) {
    if (json != null) {
      Object pickers = getConfiguration(json).get("Selections");

      if (pickers instanceof String[]) {
        return ((String[]) pickers);
      }

      if (pickers instanceof Object[]) {
        Object[] items = (Object[]) pickers;

        if (items.length != 0 && (items[0] instanceof String)) {
          String[] strings = new String[items.length];

          for (int i = 0; i < strings.length; i++) {
            strings[i] = (String) items[i];
          }

          // If Configuration is missing, this write lands on EMPTY_MAP and is dropped, so the
          // conversion repeats on every call.
          getConfiguration(json).put("Selections", strings);

          return strings;
        }
      }
    }

    return new String[0];
  }

  /**
   * A missing or unparsable Type reads as 0.
   */
  public static int getType(Map<?, ?> json) {
    return toInt(json.get("Type"));
  }

  public static Object[] getAuthenticationParameters(Map<String, Object> json) {
    if (json != null) {
      Object authParams = json.get("Authentication Parameters");
      if (authParams instanceof Object[]) {
        return ((Object[]) authParams);
      }
    }

    return EMPTY_ARRAY;
  }

  /**
   * A non-map value becomes EMPTY_MAP, and parseColor then returns opaque white from its 255
   * defaults; only a missing key returns Color.WHITE directly.
   */
  public static int getBackgroundColor(Map<String, Object> json) {
    Object backgroundColor = json.get("Background Color");

    if (backgroundColor != null) {
      return parseColor(toMap(backgroundColor));
    }

    return Color.WHITE;
  }

  /**
   * Returns an empty string when no application instance exists.
   */
  static String readRawResource(int r) {
    String settings = "";
    Application application = MstrApplication.getInstance();

    if (application != null) {
      Resources resources = application.getResources();
      settings = AssetReader.readStream(resources.openRawResource(r));
    }

    return settings;
  }

  public Map<String, Object> getProjectAuthenticationOrDefault(String riKey) {
    Map<String, Object> authConfig = toMap(getProjectAuthentication().get(riKey));

    if (authConfig.equals(EMPTY_MAP)) {
      authConfig = getDefaultProjectAuthentication();
    }

    return authConfig;
  }

  public Map<String, Object> getDefaultProjectAuthentication() {
    return toMap(getProjectAuthentication().get("Default"));
  }

  public Map<String, Object> getDefaultServerAuthentication() {
    return toMap(getServerAuthentication().get("Default"));
  }

  public static String getDefaultValue(Map<?, ?> json) {
    return (String) getConfiguration(json).get("Default Value");
  }

  public static String getKey(Map<?, ?> json) {
    return (String) json.get("Key");
  }

  public static Map<String, Object> getCancelButton(Map<String, Object> json) {
    return toMap(json.get("Cancel Button"));
  }

  private static int toInt(Object value) {
    int int_value = 0;

    return parseIntOr(value, int_value);
  }

  /**
   * Integer.decode accepts decimal, 0x or # hex, and leading-0 octal, so "0x1F" gives 31 and "010"
   * gives 8. Other types and unparsable strings give defaultValue.
   */
  private static int parseIntOr(Object value, int defaultValue) {
    int int_value = defaultValue;

    if (value instanceof Integer) {
      int_value = ((Integer) value).intValue();
    } else if (value instanceof String) {
      try {
        int_value = Integer.decode((String) value).intValue();
      }
      catch (NumberFormatException e) {
        // failed parse, return default
      }
    }
    return int_value;
  }

  public Map<String, Object> getDefaultChangePassword() {
    return toMap(getChangePassword().get("Default"));
  }

  public static int getDefaultSelection(Map<?, ?> json) {
    return toInt(getConfiguration(json).get("Default Selection"));
  }

  public static String getLabel(Map<?, ?> json) {
    return (String) getConfiguration(json).get("Label");
  }

  /**
   * Null or empty keys become "". A key with no matching string resource is returned unchanged, so
   * literal text in the JSON passes through as written.
   */
  protected String localizeString(String key) {
    if (key == null || key.isEmpty()) {
      return "";
    }

    Application application = MstrApplication.getInstance();
 	Resources resources = application.getResources();

    int resourseId = resources.getIdentifier(key, "string", application.getPackageName());
    if (resourseId == 0) {
      return key;
    }

    String value = key;
    try {
      value = resources.getString(resourseId);
    }
    catch (Resources.NotFoundException e) {
      // resource missing, return key
    }

    return value;
  }

  public Map<String, Object> getChangePassword() {
    return toMap(configuration.get("Change Password"));
  }

  public static Map<String, Object> getConfiguration(Map<?, ?> json) {
    return toMap(json.get("Configuration"));
  }

  /**
   * Holds one configuration map that its methods mutate in place. applyAll instead walks the outer
   * configuration field, and loadConfiguration calls it on a merger built over that same map.
   */
  private class ConfigMerger {
    Map<String, Object> config;

    ConfigMerger(Map<String, Object> config) {
      this.config = config;
    }

    void mergeFrom(ConfigMerger other) {
      mergeSection(other, "Server Authentication");
      mergeSection(other, "Project Authentication");
      mergeSection(other, "Change Password");
    }

    /**
     * Expects every top-level value to be a map. Each non-Default type is replaced by a fresh
     * merge with its section's Default and then localized; the Default entry itself is localized
     * in place. setValue during iteration is allowed because it leaves the map's structure
     * unchanged.
     */
    void applyAll() {
      Iterator<Map.Entry<String, Object>> sectionIt = configuration.entrySet().iterator();

      while (sectionIt.hasNext()) {
        Map.Entry<String, Object> section = sectionIt.next();

        Map<String, Object> sectionMap = (Map<String, Object>) section.getValue();
        Iterator<Map.Entry<String, Object>> typeIt = sectionMap.entrySet().iterator();

        while (typeIt.hasNext()) {
          Map.Entry<String, Object> type = typeIt.next();
          Object value = type.getValue();

          if(value instanceof Map) {
            if(!type.getKey().equals("Default")) {
              Map<String, Object> merged = buildMerged((Map<String, Object>) value, (Map<String, Object>) sectionMap.get("Default"));

              type.setValue(merged);
              applyStrings(merged);
            } else {
              applyStrings((Map<String, Object>) value);
            }
          }
        }
      }
    }

    /**
     * Merges each type of each section with the file's top-level Default map, localizes the result
     * and stores it back. The top-level Default is skipped as a section, and every other top-level
     * value must be a map.
     */
    public void applyDefaults() {
      Map<String, Object> defaults = (Map<String, Object>) config.get("Default");
      Iterator<Map.Entry<String, Object>> sectionIt = config.entrySet().iterator();

      while(sectionIt.hasNext()) {
        Map.Entry<String, Object> section = sectionIt.next();

        if(section.getKey().equals("Default")) {
          continue;
        }

        Map<String, Object> sectionMap = (Map<String, Object>) section.getValue();
        Iterator<Map.Entry<String, Object>> typeIt = sectionMap.entrySet().iterator();

        while(typeIt.hasNext()) {
          Map.Entry<String, Object> type = typeIt.next();
          Object value = type.getValue();

          if(value instanceof Map) {
            Map<String, Object> merged = buildMerged((Map<String, Object>) value, defaults);
            applyStrings(merged);
            type.setValue(merged);
          }
        }
      }
    }

    private Map<String, Object> getSection(String sectionName) {
      return getOrCreateMap(config, sectionName);
    }

    /**
     * Copies from into to, creating to when it is null. For a key already in to, nested maps merge
     * recursively, strings and integers overwrite, and other values such as arrays leave to's
     * value in place. Keys new to to are deep-copied with cloneArrays true, which turns array
     * values into null. Example: from {Title:"x"} into {Title:"y", Font:{...}} gives {Title:"x",
     * Font:{...}}.
     */
    private Map<String, Object> mergeMaps(Map<String, Object> from, Map<String, Object> to) {
      if (to == null) {
        to = new HashMap<String, Object>();
      }

      Iterator<Map.Entry<String, Object>> it = from.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<String, Object> kv = it.next();
        String k = kv.getKey();
        Object v = kv.getValue();

        if (to.containsKey(k)) {
          if (v instanceof Map) {
            Object newV = mergeMaps((Map<String, Object>) v, (Map<String, Object>) to.get(k));
            to.put(k, newV);
          } else if (v instanceof String || v instanceof Integer) {
            to.put(k, v);
          }
        } else {
          to.put(k, deepCopy(v, true));
        }
      }
      return to;
    }

    /**
     * A missing or non-map value is replaced by a new empty HashMap stored in map, so later puts
     * into it reach the enclosing config.
     */
    private Map<String, Object> getOrCreateMap(Map<String, Object> map,
        String nestedItemName) {
      Object value = map.get(nestedItemName);

      Map<String, Object> newMap;
      if (value == null || !(value instanceof Map)) {
        newMap = new HashMap<String, Object>();
        map.put(nestedItemName, newMap);
      } else {
        newMap = (Map<String, Object>) value;
      }
      return newMap;
    }

    private Map<String, Object> getDefaultSection(String serverSectionName) {
      Map<String, Object> serverAuthMap = getOrCreateMap(config, serverSectionName);
      return getOrCreateMap(serverAuthMap, "Default");
    }

    /**
     * This merger's Default overrides the other's. Both Default maps are created if absent, which
     * also writes empty sections into the other merger's config.
     */
    private void mergeSection(ConfigMerger other, String sectionName) {
      Map<String, Object> merged = buildMerged(getDefaultSection(sectionName),
          other.getDefaultSection(sectionName));

      getSection(sectionName).put("Default", merged);
    }

    /**
     * Maps are copied recursively into new HashMaps, while strings and integers are shared. Arrays
     * are copied element by element only when cloneArrays is false, and an empty array becomes
     * null. Any other value, such as a boolean or double, and any array when cloneArrays is true,
     * becomes null.
     */
    private Object deepCopy(Object obj, boolean cloneArrays) {
      if (obj instanceof Map) {
        Map<Object, Object> cloneMap = new HashMap<Object, Object>();
        Iterator<Map.Entry<Object, Object>> It = ((Map) obj).entrySet().iterator();
        Map.Entry<Object, Object> entry;

        while (It.hasNext()) {
          entry = It.next();
          cloneMap.put(entry.getKey(), deepCopy(entry.getValue(), cloneArrays));
        }

        return cloneMap;
      } else if (obj instanceof Integer) {
        return obj;
      } else if (obj instanceof String) {
        return obj;
      } else if (!cloneArrays && obj instanceof Object[]) {
        Object[] arrayOfObjects = (Object[]) obj;

        if(arrayOfObjects.length <= 0) {
          return null;
        } else {
          Object[] clonedArrayOfObjects = new Object[arrayOfObjects.length];

          for(int i = 0; i < arrayOfObjects.length; i++) {
            clonedArrayOfObjects[i] = deepCopy(arrayOfObjects[i], false);
          }

          return clonedArrayOfObjects;
        }
      }

      return null;
    }

    /**
     * Returns null unless defaults is a HashMap. The result starts as a deep copy of defaults with
     * the overrides merged on top. Authentication Parameters is then replaced wholesale by the
     * overrides' array when one exists, because mergeMaps keeps the defaults' array for an
     * existing key and nulls arrays for new keys.
     */
    private Map<String, Object> buildMerged(Map<String, Object> overrides,
        Map<String, Object> defaults) {
      if (!(defaults instanceof HashMap)) {
        return null;
      }

      HashMap<String, Object> merged = (HashMap<String, Object>) deepCopy(defaults, false);
      mergeMaps(overrides, merged);

      Object[] authParams = getAuthenticationParameters(overrides);

      if (authParams != EMPTY_ARRAY) {
        merged.put("Authentication Parameters", deepCopy(authParams, false));
      }

      return merged;
    }
  }
}
