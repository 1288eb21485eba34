package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.LatLng;
import com.ralrerix.android.R;
import com.ralrerix.android.document.GridCell;
import com.ralrerix.android.document.HeaderRow;
import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.utils.logging.MstrLog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings-driven configuration for one map layer. Each lazy getter caches its first result in a
 * boxed field, where null means "not read yet", so later changes to the settings are not seen. The
 * map type and map provider use NONE for the same purpose.
 */
public class MapLayerConfig {
    private static final String COORDINATES_POINT_KEY = "pt";
    private static final String COORDINATES_LATITUDE_KEY = "lat";
    private static final String COORDINATES_LONGITUDE_KEY = "lng";
    private static final String MAP_PROVIDER_KEY = "bmt";
    private static final String MAP_STYLE_KEY = "mstyl";
    private static final String NONGEO_INPUT_KEY = "fpt";
    private static final String NONGEO_LATITUDE_KEY = "flat";
    private static final String NONGEO_LONGITUDE_KEY = "flong";
    private static final String NONGEO_ATTRIBUTE_FORM_KEY = "atf";
    private static final String INDEX_SAT_FORM_KEY = "satf";
    private static final String THRESHOLD_KEY = "mss";
    private static final String THRESHOLD_AUTO_KEY = "at";
    private static final String POINT_RADIUS_KEY = "mbs";
    private static final String THEME_KEY = "mt";
    private static final String GEO_ATTRIBUTE_KEY = "ga";
    private static final String DISPLAY_VERSION_KEY = "dv";
    private static final String MAP_LAYOUT_KEY = "lyt";
    private static final String GEO_GROUP_KEY = "gr";
    private static final String AXIS_FLIP_KEY = "af";
    private static final String DATA_LABELS_KEY = "dl";
    private static final String BORDER_KEY = "oiwbd";
    private static final String TOUCH_KEY = "mvo";
    private static final String MAP_TYPE_KEY = "mtp";
    private static final String GADATAFIELD_MAPTYPE_KEY = "gtp";
    private static final String BEST_POLYGON_ZOOM = "bpz";
    private static final String SCALE_LEGEND = "sclb";
    private static final String AUTO_SCALE_LEGEND = "ascl";
    private static final String SCALE_LEVEL_KEY = "scll";

    private Locale locale;
    private NumberFormat numberFormat;
    private List<LatLng> locations;
    private String baseUrl;

    ReportState report;
    JsonStringMap settings;

    private Context context;

    protected String geoAttribute;
    protected Integer displayVersion;
    protected Boolean rowMajor;
    protected Boolean grouped;
    protected Boolean autoThreshold;
    protected Boolean dataLabels;
    protected Boolean polygonZoom;
    protected Boolean overlayBorders;
    protected Boolean mapTouch;
    protected Boolean mapViewOnly;
    protected Boolean scaleLegend;
    protected String latitudeField;
    protected String longitudeField;
    protected String pointField;
    protected String mapStyle;
    protected String selectedForm;
    protected String attributeField;
    protected String layout;

    protected OverlayStyle mapType;
    /**
     * Map service named by the device setting MAP_PROVIDER_KEY; NONE until it has been read.
     */
    public enum MapProviderType {
        NONE(-1), GOOGLE(0), ESRI(1);

        private final int value;

        MapProviderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MapProviderType fromValue(int value) {
            for (MapProviderType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    protected MapProviderType mapProvider;

    private SparseIntArray rowToPointIndex;
    private SparseIntArray pointToRowIndex;

    private int selectedIndex = 0;
    private int primaryIndex = -1;
    private int primaryOffset = 0;
    private int latIndex = -1;
    private int latOffset = 0;
    private int lonIndex = -1;
    private int lonOffset = 0;
    private int titleIndex = -1;
    private Integer rowCount;
    private float[] maxValues;
    private float[] minValues;
    private SparseIntArray columnIndexCache;
    private Integer markerRadius;
    private int formIndex = 0;
    private String[] titles;

    /**
     * Instantiates a new map layer config helper
     *
     * @param context  the context used to resolve resources
     * @param node     the node containing this unit object
     * @param settings the layer config's settings
     */
    public MapLayerConfig(Context context, BaseNode node, JsonStringMap settings, Locale locale, String baseUrl) {
        this.context = context;
        // The node must be a ReportState; any other type throws ClassCastException.
        this.report = (ReportState) node;
        this.settings = settings;
        this.locale = locale;
        this.numberFormat = NumberFormat.getInstance(this.locale);
        this.baseUrl = baseUrl;
        // init reads settings to locate columns, so settings must be assigned before this call.
        this.init();
    }

    private void initCollections() {
        this.locations = new ArrayList<>();
        this.pointToRowIndex = new SparseIntArray();
        this.rowToPointIndex = new SparseIntArray();

        // NONE marks these as unresolved, so getMapType and getMapProvider read the settings on
        // first use.
        this.mapType = OverlayStyle.NONE;
        this.mapProvider = MapProviderType.NONE;

        MarkerShape shape = MarkerShape.NONE;
    }

    private void resolveColumnIndices() {
        int count = this.report.getCount();
        int offset;
        int i;

        // offset is never advanced, so in row-major layout every recorded offset stays 0 and only
        // the format index matters. Later matches overwrite earlier ones. An index left at -1
        // disables coordinate population.
        for (i = 0, offset = 0; i < count; i++) {
            String id = this.report.getFormat(i).getId();

            if (isRowMajor()) {

                if (isGrouped()) {
                    if (id.equals(getPointField())) {
                        primaryIndex = i;
                        primaryOffset = offset;
                    }
                } else {
                    if (id.equals(getLongitudeField())) {
                        lonIndex = i;
                        lonOffset = offset;
                    } else if (id.equals(getLatitudeField())) {
                        // Latitude is tested only after longitude fails. If both settings name the
                        // same id, only the longitude index is set.
                        latIndex = i;
                        latOffset = offset;
                    }
                }

                // The title matches the attribute form id in row-major layout but the selected
                // form id in column-major layout.
                if (id.equals(getAttributeFormId())) {
                    titleIndex = i;
                    formIndex = offset;
                }
            } // Column Major
            else {
                String columnId = getGeoAttributeId();

                // In column-major layout only the geo attribute's format is searched, and the
                // position of each sub-form within it becomes the offset.
                if (columnId.equals(id)) {
                    int subFormCount = this.report.getFormat(i).getSubForms().length;
                    for (int n = 0; n < subFormCount; n++) {
                        String formId = this.report.getFormat(i).getSubForms()[n];

                        if (isGrouped()) {
                            if (formId.equals(getPointField())) {
                                primaryIndex = i;
                                primaryOffset = n;
                            }
                        } else {
                            if (formId.equals(getLongitudeField())) {
                                lonIndex = i;
                                lonOffset = n;
                            } else if (formId.equals(getLatitudeField())) {
                                latIndex = i;
                                latOffset = n;
                            }
                        }

                        if (formId.equals(getSelectedFormId())) {
                            titleIndex = i;
                            formIndex = n;
                        }

                    }
                }
            }
        }
    }

    private int getColumnOffset(int idx) {
        if (idx == 0) {
            return idx;
        }

        int offset = 0;

        if (idx > this.report.getCount()) {
            return 0;
        }

        // The flat column start of a format is the number of sub-forms before it. For example,
        // formats with 2, 3 and 1 sub-forms give index 2 a start of 5. Null formats or sub-form
        // arrays count as 0. An index past the format count returns 0.
        for (int i = 0; i < idx; i++) {
            FormElement f = this.report.getFormat(i);
            if (null != f && null != f.getSubForms()) {
                offset += f.getSubForms().length;
            }
        }

        return offset;
    }

    private List<GridCell> getRowCells(int rowIndex) {
        // Returns null when the priority is 0. Otherwise it returns one cell per metric 0 element
        // for the given row.
        if (this.report.getPriority() == 0) {
            return null;
        }
        int metCount = this.report.getMetric(0).getElementCount();

        List<GridCell> rowCells = new ArrayList<GridCell>(metCount);

        for (int metIndex = 0; metIndex < metCount; metIndex++) {
            GridCell cell = this.report.getCell(rowIndex, metIndex);
            rowCells.add(cell);
        }

        return rowCells;
    }

    /**
     * Invokes {@link #getCoordinates} for the current dataset
     *
     * @return the replaced value of the {@link #getCoordinates} invocation
     */
    public List<LatLng> refreshCoordinates() {
        // getCoordinates returns the cached list whenever it is non-empty, so it must be cleared
        // before a new dataset is read. The maps are cleared with it so that no stale row/point
        // pairs survive.
        if (this.locations != null) {
            this.locations.clear();
        }
        if (this.rowToPointIndex != null) {
            this.rowToPointIndex.clear();
        }
        if (this.pointToRowIndex != null) {
            this.pointToRowIndex.clear();
        }
        return this.getCoordinates();
    }

    /**
     * Checks if the scale legend panel is enabled
     *
     * @return true if scale legend panel is enabled false otherwise
     */
    public boolean isScaleLegendEnabled() {
        if (this.scaleLegend == null) {
            String tmp = this.settings.getValue(SCALE_LEGEND);
            if ((tmp != null) && (tmp.length() > 0)) {
                // A missing or empty setting means enabled. Only "1" and "true" count as on.
                this.scaleLegend = (tmp.equals("1") || tmp.equals("true")) ? true : false;
            } else {
                this.scaleLegend = true;
            }
        }
        return this.scaleLegend;
    }

    /**
     * Checks if the show border layer is enabled
     *
     * @return true, if enabled, false otherwise
     */
    public boolean isOverlayBordersEnabled() {
        if (this.overlayBorders == null) {
            try {
                // A missing key is reported through the caught NullPointerException and read as
                // false.
                this.overlayBorders = this.settings.getValue(MapLayerConfig.BORDER_KEY).equals("1") ? true : false;
            } catch (NullPointerException e) {
                this.overlayBorders = false;
            }
        }
        return this.overlayBorders;
    }

    /**
     * Checks if the best polygon zoom is enabled
     *
     * @return true, if enabled, false otherwise
     */
    public boolean isPolygonZoomEnabled() {
        if (this.polygonZoom == null) {
            try {
                this.polygonZoom = this.settings.getValue(MapLayerConfig.BEST_POLYGON_ZOOM).equals("1") ? true : false;
            } catch (NullPointerException e) {
                this.polygonZoom = false;
            }
        }
        return this.polygonZoom;
    }

    /**
     * Checks if the geo data is transposed
     *
     * @return true, if transposed, false otherwise
     */
    public boolean isRowMajor() {
        if (this.rowMajor == null) {
            // Only "0" means row-major; every other value is treated as column-major.
            this.rowMajor = this.settings.getValue(AXIS_FLIP_KEY).equals("0");
        }
        return this.rowMajor;
    }

    /**
     * Checks if the geo data requires point markers
     *
     * @return true, if point markers are required, false otherwise
     */
    public boolean isPointBased() {
        OverlayStyle mapType = this.getMapType();
        return ((mapType == OverlayStyle.MARKER)
                || (mapType == OverlayStyle.BUBBLE)
                || (mapType == OverlayStyle.DENSITY)
                || (mapType == OverlayStyle.PATH)
        );
    }

    /**
     * Checks if the data labels are enabled
     *
     * @return true, if data labels are enabled, false otherwise
     */
    public boolean isDataLabelsEnabled() {
        if (this.dataLabels == null) {
            this.dataLabels = this.settings.getValue(DATA_LABELS_KEY).equals("1") ? true : false;
        }
        return this.dataLabels;
    }

    /**
     * Checks if the dataset is grouped
     *
     * @return true, if grouped mode, false otherwise
     */
    public boolean isGrouped() {
        if (this.grouped == null) {
            try {
                this.grouped = this.settings.getValue(GEO_GROUP_KEY).equals("1") ? true : false;
            } catch (NullPointerException e) {
                this.grouped = false;
            }
        }
        return this.grouped;
    }

    /**
     * Checks if the auto thershold display is enabled
     *
     * @return true, if auto thershold display is endabled, false otherwise
     */
    public boolean isAutoThreshold() {
        if (this.autoThreshold == null) {
            this.autoThreshold = this.settings.getValue(MapLayerConfig.THRESHOLD_AUTO_KEY).equals("1") ? true : false;
        }
        return this.autoThreshold;
    }

    /**
     * Checks if map touch enabled
     *
     * @return true, if touch is enabled, false otherwise
     */
    public boolean isMapTouchEnabled(Context context) {
        if (this.mapTouch == null) {
            String touch = this.settings.getValue(THEME_KEY);

            if ((touch != null) && (touch.length() > 0)) {
                // The touch flag is read from THEME_KEY. When it is empty, the resource value is
                // used, and true is used if that lookup throws.
                this.mapTouch = this.settings.getValue(MapLayerConfig.THEME_KEY).equals("1") ? true : false;
            } else {
                try {
                    this.mapTouch = context.getResources().getBoolean(R.bool.mt);
                } catch (Exception e) {
                    this.mapTouch = true;
                }
            }
        }
        return this.mapTouch;
    }

    /**
     * Checks if map viewing mode only
     *
     * @return true, if viewing is enabled only, false otherwise
     */
    public boolean isMapViewOnly(Context context) {
        if (this.mapViewOnly == null) {

            String vo = this.settings.getValue(TOUCH_KEY);

            if ((vo != null) && (vo.length() > 0)) {
                this.mapViewOnly = vo.equals("1") ? true : false;
            } else {
                try {
                    this.mapViewOnly = context.getResources().getBoolean(R.bool.mvo);
                } catch (Exception e) {
                    this.mapViewOnly = true;
                }
            }
        }
        return this.mapViewOnly;
    }

    /**
     * Resolves which form to use as the placemark's text label
     *
     * @return the selected form to render, either attribute form or point form
     */
    public String getSelectedFormId() {
        if (this.selectedForm == null) {
            this.selectedForm = this.settings.getValue(MapLayerConfig.INDEX_SAT_FORM_KEY);
            // An empty selected form falls back to the NONGEO_INPUT_KEY setting.
            if (this.selectedForm.equals("")) {
                this.selectedForm = this.settings.getValue(MapLayerConfig.NONGEO_INPUT_KEY);
            }
        }

        return this.selectedForm;
    }

    /**
     * Gets the attribute form identifier
     *
     * @return the attribute form identifier
     */
    public String getAttributeFormId() {
        if (this.attributeField == null) {
            this.attributeField = this.settings.getValue(MapLayerConfig.NONGEO_ATTRIBUTE_FORM_KEY);
        }
        return this.attributeField;
    }

    /**
     * Gets the unique identifier for the column shown for geographical attributes
     *
     * @return the geographical attribute identifier
     */
    public String getGeoAttributeId() {
        if (this.geoAttribute == null) {
            try {
                this.geoAttribute = this.settings.getValue(MapLayerConfig.GEO_ATTRIBUTE_KEY);
            } catch (Exception e) {
                this.geoAttribute = "";
            }
        }

        return this.geoAttribute;
    }

    /**
     * Sets the currently selected index
     *
     * @param selectedIdx the new selected index
     */
    public void setSelectedIndex(int selectedIdx) {
        this.selectedIndex = selectedIdx;
    }

    /**
     * Gets the map type. A density type is shown as markers.
     *
     * @return the map type
     */
    public OverlayStyle getMapType() {

        // Reported DENSITY is always turned into MARKER, so isPointBased never sees DENSITY
        // through this getter.
        if (this.mapType == OverlayStyle.NONE) {
            this.mapType = this.resolveMapType();
            if (this.mapType == OverlayStyle.DENSITY) {
                this.mapType = OverlayStyle.MARKER;
            }
        }
        return this.mapType;
    }

    /**
     * Gets the attribute index as a number relative to the first row
     *
     * @return the attribute index number
     */
    public int getAttributeIndex() {
        return this.titleIndex;
    }

    public String getLatitudeField() {
        if (this.latitudeField == null) {
            this.latitudeField = this.settings.getValue(MapLayerConfig.NONGEO_LATITUDE_KEY);
            // The flat setting wins when it is non-empty; otherwise lat is used.
            if ((this.latitudeField == null) || this.latitudeField.isEmpty()) {
                this.latitudeField = this.settings.getValue(MapLayerConfig.COORDINATES_LATITUDE_KEY);
            }
        }
        return this.latitudeField;
    }

    /**
     * Resolves geocordinate data from currently loaded dataset
     *
     * @return geocoordinate set
     */
    public List<LatLng> getCoordinates() {

        if (this.locations != null && this.locations.size() > 0) {
            return this.locations;
        }

        // Grouped text coordinates take precedence over cell coordinates. An empty result is not
        // cached and is recomputed on the next call.
        if (this.isGrouped()) {
            this.populateCoordinatesFromText();
        } else if (this.isPointBased()) {
            this.populateCoordinatesFromCells();
        }

        return this.locations;
    }

    public String getLayout() {
        if (this.layout == null) {
            try {
                this.layout = this.settings.getValue(MapLayerConfig.MAP_LAYOUT_KEY);
            } catch (Exception e) {
                this.layout = null;
            }
        }
        return this.layout;
    }

    /**
     * @return the longitudeField
     */
    public String getLongitudeField() {
        if (this.longitudeField == null) {
            this.longitudeField = this.settings.getValue(MapLayerConfig.NONGEO_LONGITUDE_KEY);
            if ((this.longitudeField == null) || this.longitudeField.isEmpty()) {
                this.longitudeField = this.settings.getValue(MapLayerConfig.COORDINATES_LONGITUDE_KEY);
            }
        }
        return this.longitudeField;
    }

    /**
     * @return the displayVersion
     */
    public int getDisplayVersion() {
        if (displayVersion == null) {
            try {
                if (getMapProvider() == MapProviderType.ESRI) {
                    displayVersion = 0;
                } else {
                    displayVersion = Integer.valueOf(this.settings.getValue(MapLayerConfig.DISPLAY_VERSION_KEY));
                }
            } catch (Exception e) {
                displayVersion = 0;
            }
            // Maps the stored value to a display version: 1 becomes 2, and 0, any other value, or
            // a parse failure becomes 1. ESRI is always stored as 0, so it returns 1.
            if (displayVersion == 1) {
                displayVersion = 2;
            } else if (displayVersion == 0) {
                displayVersion = 1;
            } else {
                displayVersion = 1;
            }
        }
        return this.displayVersion;
    }

    /**
     * Gets the point to row map
     *
     * @return the point to row map/index
     */
    public SparseIntArray getPointToRowMap() {
        return this.pointToRowIndex;
    }

    /**
     * @return the mapStyle
     */
    public String getMapStyle() {
        if (this.mapStyle == null) {
            this.mapStyle = this.settings.getValue(MapLayerConfig.MAP_STYLE_KEY);
        }
        return this.mapStyle;
    }


    /**
     * Resolves the marker radius for a threshold marker, either a sphere or a dome.
     *
     * @return the marker radius
     */
    public int getMarkerRadius() {
        if (this.markerRadius == null) {
            try {
                int diameter = Integer.valueOf(this.settings.getValue(MapLayerConfig.POINT_RADIUS_KEY));
                // The setting holds a diameter that is halved and floored at 7, and the getter
                // halves it again. For example, "30" is cached as 15 and returns 7; "10" is cached
                // as 7 and returns 3. A missing or non-numeric value is cached as 25 and returns
                // 12 (integer division).
                this.markerRadius = (diameter / 2);
                if (this.markerRadius < 7) {
                    this.markerRadius = 7;
                }
            } catch (Exception e) {
                this.markerRadius = 25;
            }
        }
        // Make dimensions baseline 2
        return this.markerRadius / 2;
    }

    /**
     * The Google base map type (GoogleMap.MAP_TYPE_*) to show first: the map style setting when it
     * holds one (1 normal, 2 satellite, 3 terrain, 4 hybrid), otherwise normal. The overlay style
     * (getMapType) is a different setting.
     */
    public int getBaseMapType() {
        try {
            int type = Integer.parseInt(getMapStyle());
            if (type >= 1 && type <= 4) {
                return type;
            }
        } catch (NumberFormatException e) {
            MstrLog.ignoreThrowable(e);
        }
        return 1;
    }

    /** Redo-search on a moved map filters the data, so it needs a map that is not view-only. */
    public boolean isRedoSearchEnabled() {
        return !isMapViewOnly(this.context);
    }

    /** The my-location control is a map control: shown unless the map is view-only. */
    public boolean isLocationEnabled() {
        return !isMapViewOnly(this.context);
    }

    /** Region (lasso) selection of markers needs a map that takes selections. */
    public boolean supportsRegions(Context context) {
        return !isMapViewOnly(context) && isPointBased();
    }

    /** The layer settings ask for no move to the device location on load. */
    public boolean showsMyLocationOnLoad() {
        return false;
    }

    /** The zoom used when centring on the device location: the scale-legend zoom, else 14. */
    public int getLocationZoom() {
        int zoom = getScaleLegendZoom();
        return zoom > 0 ? zoom : 14;
    }

    /** The layer settings name no marker icon, so markers use the default pin. */
    public String getMarkerIconUrl() {
        return "";
    }

    /** Markers carry per-row images when the marker cells are image cells (base form type 4). */
    public boolean usesImageMarkers() {
        if (this.report.getRowSize() == 0) {
            return false;
        }
        GridCell cell = getSelectedCell(0);
        return cell != null && cell.getBaseFormType() == 4;
    }

    /** Without a title attribute column the series element is the selected metric. */
    public boolean usesMetricIndex() {
        return this.titleIndex < 0;
    }

    /**
     * The info window key of a row: the element id of the row's title attribute element (see
     * getCellTextAt).
     */
    public String getInfoWindowData(int rowIndex) {
        int depth = this.report.getRowHeaders().getHeaderRow(rowIndex).getHeader(this.getOffsetIndex(this.formIndex, this.titleIndex)).getDepth();
        return this.report.getFormat(this.titleIndex).getElement(depth).getElementId();
    }

    /**
     * Gets the row count
     *
     * @return the row count
     */
    public int getRowCount() {
        if (this.rowCount == null) {
            try {
                // Counts metric 0 elements, and becomes 0 if the report cannot supply them.
                this.rowCount = this.report.getMetric(0).getElementCount();
            } catch (Exception e) {
                this.rowCount = 0;
            }
        }
        return this.rowCount;
    }

    /**
     * Fetches the titles for text and based markers
     *
     * @return the titles array
     */
    public String[] getTitles() {
        // Built once; refreshCoordinates does not reset the titles.
        if (this.titles != null) {
            return this.titles;
        }

        int count = this.getRowCount();
        this.titles = new String[count];
        for (int i = 0; i < count; ++i) {
            this.titles[i] = this.getTitle(i);
        }
        return this.titles;
    }

    /**
     * Gets the inner point field
     *
     * @return the point field
     */
    public String getPointField() {
        if (this.pointField == null) {
            this.pointField = this.settings.getValue(MapLayerConfig.COORDINATES_POINT_KEY);
            if (this.pointField.equals("")) {
                this.pointField = this.settings.getValue(MapLayerConfig.NONGEO_INPUT_KEY);
            }
        }
        return this.pointField;
    }

    /**
     * Gets the currently selected marker index fomr this dataset
     *
     * @return the selected index
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Initializes the record set and data
     */
    public void init() {
        this.initCollections();
        this.resolveColumnIndices();
    }

    /**
     * Checks if the scale legend is enabled and set to automatic
     *
     * @return true if the automatic scale legend is enabled, false otherwise
     */
    public boolean isAutoScaleLegend() {
        // Requires the scale legend to be enabled and AUTO_SCALE_LEGEND to be "1".
        return this.isScaleLegendEnabled() && (this.settings.getValue(MapLayerConfig.AUTO_SCALE_LEGEND).equals("1") ? true : false);
    }

    //---------------------------------------------------------------------------//
    // Layer config helper methods to resolve values of the properties.
    //---------------------------------------------------------------------------//

    /**
     * Invalidates cached values
     */
    public void resetCache() {
        // Clears only the color table; all other cached settings persist.
        this.columnIndexCache = null;
    }

    /**
     * Populate values from an existing grid cell. Typically used to populate cordinate data if
     * it resides within the cells in row-major form
     */
    private void populateCoordinatesFromCells() {
        if (this.numberFormat == null) {
            this.numberFormat = NumberFormat.getInstance(Locale.US);
        }

        if ((this.latIndex != -1) && (this.lonIndex != -1)) {
            FormElement attr = this.report.getFormat(this.latIndex);

            if (null == attr) {
                return;
            }

            String[] geoAttFormNames = attr.getSubForms();
            int geoAttIdx = this.report.getOrder(), pointIndex = 0;

            int latColumnOffset;
            int lonColumnOffset;

            if (this.isRowMajor()) {
                latColumnOffset = this.getColumnOffset(latIndex);
                lonColumnOffset = this.getColumnOffset(lonIndex);
            } else {
                latColumnOffset = this.getOffsetIndex(latOffset, this.latIndex);
                lonColumnOffset = this.getOffsetIndex(lonOffset, this.lonIndex);
            }

            for (int i = 0; i < geoAttIdx; i++) {
                int latRowHeaderIdx, lonRowHeaderIdx;
                double thisLat, thisLon;
                HeaderRow headerRow = this.report.getRowHeaders().getHeaderRow(i);

                if (this.isRowMajor()) {
                    // The header at the flat column gives a depth that is used as the element
                    // index within the latitude or longitude format.
                    latRowHeaderIdx = headerRow.getHeader(latColumnOffset).getDepth();
                    lonRowHeaderIdx = headerRow.getHeader(lonColumnOffset).getDepth();
                }
                // Column major
                else {
                    latRowHeaderIdx = headerRow.getHeader(latColumnOffset).getDepth();
                    lonRowHeaderIdx = headerRow.getHeader(lonColumnOffset).getDepth();
                }

                try {
                    String latVal = this.report.getFormat(this.latIndex).getElement(latRowHeaderIdx).getName();
                    String lonVal = this.report.getFormat(this.lonIndex).getElement(lonRowHeaderIdx).getName();

                    // NumberFormat.parse uses the constructor's locale, so the decimal separator
                    // in the data must match it. It reads only the leading number, so trailing
                    // text is ignored.
                    thisLat = this.numberFormat.parse(latVal).doubleValue();
                    thisLon = this.numberFormat.parse(lonVal).doubleValue();
                } catch (Exception e) {
                    continue;
                }


                // A row whose values fail to parse is skipped without using up a point index.
                // Point indices therefore stay dense and can differ from row indices, and the two
                // maps translate between them. Row keys ascend within one pass, which suits
                // append.
                this.locations.add(new LatLng(thisLat, thisLon));
                this.rowToPointIndex.append(i, pointIndex);
                this.pointToRowIndex.append(pointIndex, i);
                pointIndex++;
            }
        }
    }

    /**
     * Populate values from an existing text format and call an associated geocoder for
     * processing
     */
    private void populateCoordinatesFromText() {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(Locale.US);
        }

        if (this.primaryIndex != -1 && primaryOffset != -1) {
            int geoAttIdx = this.report.getOrder(), pointIndex = 0;

            for (int i = 0; i < geoAttIdx; i++) {
                double latitude;
                double longitude;

                HeaderRow headerRow = this.report.getRowHeaders().getHeaderRow(i);
                int rowHeaderIdx;
                int targetOffsetIndex;
                if (this.isRowMajor()) {
                    targetOffsetIndex = this.getColumnOffset(this.primaryIndex);
                    rowHeaderIdx = headerRow.getHeader(targetOffsetIndex).getDepth();
                } // Column major
                else {
                    targetOffsetIndex = this.getOffsetIndex(primaryOffset, this.primaryIndex);
                    rowHeaderIdx = headerRow.getHeader(targetOffsetIndex).getDepth();
                }

                try {
                    // Grouped mode reads both coordinates from a single text element of the
                    // primary form.
                    latitude = this.numberFormat.parse(this.extractCoordinate(COORDINATES_LATITUDE_KEY, this.report.getFormat(this.primaryIndex).getElement(rowHeaderIdx).getName())).doubleValue();
                    longitude = this.numberFormat.parse(this.extractCoordinate("lon", this.report.getFormat(this.primaryIndex).getElement(rowHeaderIdx).getName())).doubleValue();
                } catch (Exception e) {
                    continue;
                }


                this.locations.add(new LatLng(latitude, longitude));
                this.rowToPointIndex.append(i, pointIndex);
                this.pointToRowIndex.append(pointIndex, i);
                pointIndex++;
            }
        }
    }

    /**
     * Resolves the map type setting to a {@code mapType} value
     *
     * @return the map type selected for this layer
     */
    public OverlayStyle resolveMapType() {
        try {
            String gadatafieldMapType = this.settings.getValue(MapLayerConfig.GADATAFIELD_MAPTYPE_KEY);

            // The gtp setting takes priority over mtp. A missing value or a parse failure yields
            // MARKER. The field is also updated as a side effect.
            if (gadatafieldMapType == null || gadatafieldMapType.isEmpty()) {
                gadatafieldMapType = this.settings.getValue(MapLayerConfig.MAP_TYPE_KEY);
            }
            if ((gadatafieldMapType != null) && (gadatafieldMapType.length() > 0)) {
                this.mapType = OverlayStyle.fromValue(Integer.valueOf(gadatafieldMapType));
            } else {
                this.mapType = OverlayStyle.MARKER;
            }
        } catch (Exception e) {
            this.mapType = OverlayStyle.MARKER;
        }

        return this.mapType;
    }

    /**
     * Gets the specific map tile URL where map tiles are stored in form of &lt;zoom ID&gt;/&lt;X quadrant in the grid&gt /&lt;Y quadrant in the grid&gt.png
     *
     * @return the map tile URL
     */
    public String getTileUrl() {
        String tileUrl = getMapStyle();
        // A style that does not start with "http" (which also matches "https") or "ftp" is treated
        // as relative to baseUrl.
        if (!tileUrl.startsWith("http") && !tileUrl.startsWith("ftp")) {
            tileUrl = (this.baseUrl + getMapStyle());
        }

        return tileUrl;
    }

    /**
     * Gets the title for the element at the specified index
     *
     * @param index the index of the element for which a title is required.
     * @return the title associated with the requested index
     */
    public String getTitle(int index) {
        return this.report.getMetric(0).getElement(index).getName();
    }

    /**
     * Gets the selected cell.
     *
     * @param row the row
     * @return the selected cell
     */
    public GridCell getSelectedCell(int row) {
        List<GridCell> rowCells = getRowCells(row);
        if (rowCells != null && rowCells.size() > 0) {
            // The selected index must be below the number of metric 0 elements.
            return rowCells.get(getSelectedIndex());
        }

        return null;
    }

    /**
     * Gets the scale legend zoom level when the automatic scale legend is enabled
     *
     * @return the zoom level, or -1 if the automatic scale legend is disabled
     */
    public int getScaleLegendZoom() {
        if (!isAutoScaleLegend()) {
            return -1;
        }
        // Returns -1 when automatic scaling is off, 14 when no level is set, and -1 for an unknown
        // level. A non-numeric level throws NumberFormatException.
        String scale = this.settings.getValue(MapLayerConfig.SCALE_LEVEL_KEY);
        if (!TextUtils.isEmpty(scale)) {
            return getZoomForScale(Integer.valueOf(scale).intValue());
        }
        return 14;
    }

    /**
     * Returns single element's offset in a row from a specific cell's position
     *
     * @return the form offset of the title column
     */
    public int getFormIndex() {
        return this.formIndex;
    }

    /**
     * Gets the index for a column particular for a unique header identifer
     *
     * @return the index of the column offset
     */
    public int getOffsetIndex(int property, int index) {
        // Flat position of a sub-form. Using the example above, sub-form 1 of format 2 gives 5 + 1
        // = 6.
        return getColumnOffset(index) + property;
    }

    /**
     * Gets the point index for a row
     *
     * @param rowIndex the row index for the point
     * @return the point index
     */
    public int getPointIndex(int rowIndex) {
        // SparseIntArray.get returns 0 for an absent key, so a row that produced no point reads as
        // point 0.
        return this.rowToPointIndex.get(rowIndex);
    }

    /**
     * Resolves the min-max radius
     */
    public void fillMinMax() {
        // The arrays are sized by metric 0's element count and created once. Later calls merge
        // into the existing extremes, so those extremes only widen. An element with no numeric
        // value at any point keeps the ±Float.MAX_VALUE sentinels.
        if (this.maxValues == null) {
            this.maxValues = new float[this.getRowCount()];

            for (int i = 0; i < this.getRowCount(); ++i) {
                this.maxValues[i] = -Float.MAX_VALUE;
            }
        }

        if (this.minValues == null) {
            this.minValues = new float[this.getRowCount()];

            for (int i = 0; i < this.getRowCount(); ++i) {
                this.minValues[i] = Float.MAX_VALUE;
            }
        }

        int markers = this.pointToRowIndex.size();


        for (int elementIdx = 0; elementIdx < this.getRowCount(); ++elementIdx) {
            for (int markerIdx = 0; markerIdx < markers; ++markerIdx) {
                // Only rows that produced a point contribute, and non-numeric cells are skipped.
                int rowIdx = this.pointToRowIndex.get(markerIdx);
                float index;
                try {
                    index = Float.parseFloat(this.report.getCell(rowIdx, elementIdx).getRealValue());
                    this.maxValues[elementIdx] = Math.max(index, this.maxValues[elementIdx]);
                    this.minValues[elementIdx] = Math.min(index, this.minValues[elementIdx]);
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * @return the mapProvider
     */
    public MapProviderType getMapProvider() {

        if (this.mapProvider == MapProviderType.NONE) {
            try {
                // A missing or non-numeric provider falls back to GOOGLE. If fromValue yields
                // NONE, resolution runs again on every call.
                this.mapProvider = MapProviderType.fromValue(Integer.valueOf(this.settings.getValue(MapLayerConfig.MAP_PROVIDER_KEY)));
            } catch (Exception e) {
                this.mapProvider = MapProviderType.GOOGLE;
            }

        }
        return this.mapProvider;
    }

    /**
     * Gets the row index for a particular point
     *
     * @param point the point
     * @return the row index for the point
     */
    public int getRowIndex(int point) {
        // An unknown point index yields row 0, for the same reason.
        return this.pointToRowIndex.get(point);
    }

    /**
     * Checks if a cell on a particlular column is selected
     *
     * @param colIdx  the index of the column to check
     * @param propIdx the offset element on the column
     * @return true if selected, false otherwise
     */
    public boolean isSelectedCell(int colIdx, int propIdx) {

        if (this.isRowMajor()) {
            if (this.isGrouped()) {
                // A column counts as selected when it holds coordinates and is not the title
                // column.
                if ((colIdx == this.primaryIndex) && (colIdx != this.titleIndex)) {
                    return true;
                }
            } else // Not grouped
            {
                if (((colIdx == this.latIndex) || (colIdx == this.lonIndex)) && (colIdx != this.titleIndex)) {
                    return true;
                }
            }
        } else // Column major
        {
            if (this.isGrouped()) {
                // In column-major layout the sub-form offset is compared as well. A coordinate
                // sub-form in the title's column still counts, unless it is the title sub-form
                // itself.
                if ((colIdx == this.primaryIndex) && (propIdx == this.primaryOffset) && ((propIdx != this.formIndex) || (colIdx != this.titleIndex))) {
                    return true;
                }
            } else // Not grouped
            {
                if (((colIdx == this.latIndex) && (propIdx == this.latOffset) || (colIdx == this.lonIndex) && (propIdx == this.lonOffset)) && ((propIdx != this.formIndex) || (colIdx != this.titleIndex))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resolves the user selected cell's marker radius
     *
     * @param gridCell the user selected mapPoint grid cell
     * @return the marker radius
     */
    public int computeRadius(GridCell gridCell) {
        if (null == gridCell) {
            return 7;
        }
        try {
            int currentIndex = this.getSelectedIndex();
            float value = Float.parseFloat(gridCell.getRealValue());
            // fillMinMax must have run first. Until then maxValues is null and the
            // NullPointerException is not caught here.
            float max = this.maxValues[currentIndex];
            /**
             * Honor sizing setting threshold selection
             */
            if (this.settings.getValue(MapLayerConfig.THRESHOLD_KEY).equals("0")) {
                // When the sizing setting is "0", magnitudes are compared instead, and the max
                // becomes the larger of max and |min|.
                value = Math.abs(value);
                if (max < Math.abs(this.minValues[currentIndex])) {
                    max = Math.abs(this.minValues[currentIndex]);
                }
            }

            // The radius grows with the square root of value/max, so bubble area tracks the value.
            // For example, with the default radius, getMarkerRadius returns 12. A value of 25
            // against a max of 100 gives a ratio of 0.5 and a radius of 6, which is raised to the
            // floor of 7. A value of 100 gives 12. A zero or negative value, or a non-positive
            // max, gives the floor of 7.
            float ratio = ((value > 0) && (max > 0)) ? (float) Math.sqrt((value / max)) : 0;

            int x = (int) (this.getMarkerRadius() * ratio);
            return (x < 7) ? 7 : x;
        } catch (NumberFormatException e) {
            return 7;
        }
    }

    /**
     * Returns the amount of estimated memory which is used for Map datasource in kilobytes.
     * For bubbles it takes the area of drawing of each bubble.
     *
     * @return the estimated memory usage in kilobytes
     */
    public double estimateMemory(float width, float height) {
        float cmDensityValue = this.context.getResources().getDisplayMetrics().density;
        double estimatedMemory = 0.0f;

        int rowCount = report.getOrder();

        OverlayStyle currentMapStyle = this.getMapType();
        if (currentMapStyle == OverlayStyle.BUBBLE) {
            float pixelPerSquareCentimeter = 46656;
            float standardFillLevel = 200; //bytes
            float midAreaRation = 2.0f; //we need half of average bubble area

            // Worked example: density 2 and a marker radius getter of 12 give a diameter of 2 × 16
            // × 2 = 64 px. 64² / 46656 × 200 / 2 is about 8.8 KB per bubble, multiplied by
            // getOrder() rows. Styles other than bubble and marker add nothing.
            float bubbleDiameter = 2 * (getMarkerRadius() + 4) * cmDensityValue;

            float averageBubbleAreaPerPixel = bubbleDiameter * bubbleDiameter;

            float averageLoadOnBubbleAreaKB = ((averageBubbleAreaPerPixel / pixelPerSquareCentimeter) * standardFillLevel) / midAreaRation;

            estimatedMemory += averageLoadOnBubbleAreaKB * rowCount;

        } else if (currentMapStyle == OverlayStyle.MARKER) {
            estimatedMemory += rowCount * 3; //average squareSize 3KB
        }
        Log.i("MemoryGovernor", "Map estimated memory for markers:" + estimatedMemory + "KB");
        return estimatedMemory;
    }

    //---------------------------------------------------------------------------//
    // Geo-data processing methods
    //---------------------------------------------------------------------------//

    /**
     * Extracts coordinate from the text value
     *
     * @param type the coordinate type
     * @param text the coordinate data in text
     * @return the extracted coordiante
     */
    private String extractCoordinate(String type, String text) {
        text = text.replaceAll("POINT\\s*\\(|\\)", "");
        String[] coords = text.split("\\s");
        // Splits on single whitespace characters and takes token 1 for "lat" and token 0 for any
        // other type. For example, "POINT(-73.5 40.25)" yields "40.25" for latitude and "-73.5"
        // for longitude. Two spaces between the numbers leave an empty token 1; its parse then
        // throws and the caller skips the row.
        return coords[("lat".equals(type)) ? 1 : 0];
    }

    /**
     * Gets the template or row label
     *
     * @param rowIndex the row index
     * @return the row label
     */
    public String getCellTextAt(int rowIndex) {
        // The header is read at the title's flat column position, including its column offset.
        int depth = this.report.getRowHeaders().getHeaderRow(rowIndex).getHeader(this.getOffsetIndex(this.formIndex, this.titleIndex)).getDepth();

        return this.getCellText(0, this.titleIndex, depth);
    }

    /**
     * The color table is built once from the formula JSON, keyed by entry position. An absent or
     * empty array returns the default without caching, so it is rechecked on every call. Entries
     * that fail to parse store the default in effect when the cache is first built.
     */
    public int getColorIndex(int rowIdx, int defaultValue) {
        if (this.columnIndexCache == null) {
            JSONArray threshold = this.report.getThProps();
            if (threshold == null || threshold.length() == 0) {
                return defaultValue;
            }
            this.columnIndexCache = new SparseIntArray(threshold.length());
            if (threshold != null) {
                for (int i = 0; i < threshold.length(); i++) {
                    JSONObject obj = null;

                    int value;
                    try {
                        try {
                            obj = threshold.getJSONObject(i);
                            String colorString = obj.getString("n").replace("#", "");
                            value = this.parseHexColor(colorString);
                        } catch (JSONException e) {
                            MstrLog.ignoreThrowable(e);
                            value = defaultValue;
                        }
                    } catch (NumberFormatException nb) {
                        value = defaultValue;
                    }
                    this.columnIndexCache.put(i, value);
                }
            }
        }

        // A negative index returns the default. An index past the table returns 0, because that is
        // what SparseIntArray.get gives for an absent key.
        return rowIdx >= 0 ? this.columnIndexCache.get(rowIdx) : defaultValue;
    }

    private int parseHexColor(String color) throws NumberFormatException {
        // Expand a three digit color by doubling each digit
        String colorStr = color;
        // For example, "f0a" becomes "ff00aa", or 0xFF00AA, which has no alpha byte. Eight digits
        // above 7FFFFFFF overflow int and throw NumberFormatException.
        if (colorStr.length() == 3) {
            colorStr = "";
            for (int i = 0; i < color.length(); i++) {
                colorStr += color.charAt(i);
                colorStr += color.charAt(i);
            }
        }
        return Integer.parseInt(colorStr, 16);
    }

    //---------------------------------------------------------------------------//
    // Grid processing methods
    //---------------------------------------------------------------------------//

    /**
     * Gets the specific cell text based on type
     *
     * @param type   the cell type
     * @param colIdx the column index
     * @param rowIdx the row index
     * @return the cell test
     */
    private String getCellText(int type, int colIdx, int rowIdx) {
        switch (type) {
            case 0:
                return this.report.getFormat(colIdx).getElement(rowIdx).getName();
            case 1:
            default:
                return "";
        }
    }

    /**
     * Gets the element name for type 0, otherwise the cell value
     */
    public String getCellLabel(int type, int colIdx, int rowIdx) {
        switch (type) {
            case 0:
                return this.report.getFormat(colIdx).getElement(rowIdx).getName();
            case 1:
            default:
                // Any type other than 0 passes the row and then the column to getCell.
                return this.report.getCell(rowIdx, colIdx).getValue();
        }
    }

    //---------------------------------------------------------------------------//
    // MapMarkerManager methods
    //---------------------------------------------------------------------------//

    public com.google.android.gms.maps.model.BitmapDescriptor buildMarkerOptions(GridCell cell, boolean selected) {
        int radius = 7;
        int color = 0x8FFE766A;
        CircleMarkerFactory factory = CircleMarkerFactory.getInstance(this.context);

        if (cell != null) {
            // The threshold color replaces the fixed default only when auto threshold is on.
            if (isAutoThreshold()) {
                color = this.getColorIndex(cell.getTi(), color);
            }
            radius = this.computeRadius(cell);
        }

        if (factory != null) {
            factory.setRadius(radius);
            factory.setFillColor(color);
            factory.setHighlighted(selected);

            return factory.createMarker(this.getMarkerRadius());
        }

        // Without a factory instance, the default marker is returned.
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker();
    }

    private int getZoomForScale(int scale) {
        int zoom = 0, val = -1;
        // Levels 1 to 6 map to zooms 16, 14, 12, 10, 5 and 1; any other level maps to -1.
        switch (scale) {
            case 1:
                zoom = 16;
                break;
            case 2:
                zoom = 14;
                break;
            case 3:
                zoom = 12;
                break;
            case 4:
                zoom = 10;
                break;
            case 5:
                zoom = 5;
                break;
            case 6:
                zoom = 1;
                break;
            default:
                zoom = val;
                break;
        }
        return zoom;
    }
}
