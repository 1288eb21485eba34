/*
 * Edits one latitude/longitude pair held in two data items and shows the address resolved for it.
 * setDataItem sorts incoming items into the latitude or longitude slot, and updateHeader looks up
 * and caches the views and registers the address callback on the geo view. updateLocationState and
 * refreshLocation ask the geo view for an address, and onAddressResolved stores the coordinate,
 * shows the text and writes formatted values back into both items. Network reconnects re-request
 * the address only while the row is attached. updateHeader has to run before showLocating,
 * onGeoIconStateChanged or updateLocationState, which use the views it caches.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.LocationController;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.utils.Coordinate;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.StyleUtils;

import java.text.ParsePosition;

public class DynamicListGeoView
        extends DynamicListInputView
        implements NetworkChangeReceiver.NetworkConnectivityListener,
        LocationController.StateListener {
    private DataItem longitudeItem;
    private DataItem latitudeItem;
    private SimpleGeoView geoView;
    private TextView summaryView;
    private View summaryContainer;
    private TextView nameView;
    private TextView errorMessageView;
    /**
     * Last coordinate reported by the geo view; it stays null until onAddressResolved runs, and
     * while it is null network reconnects and refreshLocation do nothing.
     */
    private Coordinate location;
    /**
     * Text currently shown as the summary, either a geocoded address or formatted coordinates. An
     * empty value makes updateHeader show the tap-to-locate prompt.
     */
    private String address;
    private View errorIconView;
    private Activity activity;
    /**
     * Topmost view above the error icon, found on the first popup tap and reused afterwards.
     */
    private ViewGroup popupParent;
    /**
     * Priority reported with the last address. HIGH draws the summary upright, and any other value
     * draws it skewed.
     */
    private LocationController.LocationPriority locationPriority = LocationController.LocationPriority.LOCATION_PRIORITY_MIN;
    /**
     * True when the geo view returned an address string. False when the summary is formatted
     * coordinates, and in that case showAddress makes the error icon visible.
     */
    private boolean hasCustomAddress = false;

    public DynamicListGeoView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reconnects re-resolve the address only while the row is in a window.
        MstrApplication.getInstance().addNetworkListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MstrApplication.getInstance().removeNetworkListener(this);
    }

    private void refreshLocation() {
        if (location != null) {
            geoView.requestAddress(location.getLatitude(), location.getLongitude(), locationPriority);
        }
    }

    @Override
    public void clearError() {
        super.clearError();
        if (errorIconView != null) {
            errorIconView.setVisibility(GONE);
        }
    }

    /**
     * A latitude error takes precedence, and the longitude is checked only when the latitude gives
     * no message. The result is null when neither item has an error.
     */
    @Override
    protected String getErrorMessageString() {
        String message = null;
        if (latitudeItem != null && latitudeItem.hasError()) {
            message = latitudeItem.getErrorMessage(getContext());
        }
        if (message == null && longitudeItem != null && longitudeItem.hasError()) {
            message = longitudeItem.getErrorMessage(getContext());
        }
        return message;
    }

    @Override
    protected int getHeaderLayoutResource() {
        return LayoutRes.dynamic_list_value_geo;
    }

    /**
     * Only the tap-to-locate prompt or null text is replaced with the locating message, so an
     * address already shown stays. onGeoIconStateChanged swaps the message back.
     */
    public void showLocating() {
        geoView.refresh();
        String messageShowCurrent = getResources().getString(StringResourceIds.TAP_TO_LOCATE_CURRENT);
        String messageLocating = getResources().getString(StringResourceIds.LOCATING);

        if (summaryView.getText() == null || messageShowCurrent.equals(String.valueOf(summaryView.getText()))) {
            summaryView.setText(messageLocating);
        }
    }

    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        if (connected && location != null) {
            refreshLocation();
        }
    }

    @Override
    public boolean isSingleValue() {
        return false;
    }

    @Override
    public void setDataItem(DataItem item) {
        // Only the first item reaches the superclass, so getDataItem keeps returning it while
        // later calls just fill the other slot. A second item of the same kind overwrites the
        // first, and a non-numeric GeographicCoordinate property throws NumberFormatException.
        if (getDataItem() == null) {
            super.setDataItem(item);
        }

        // Items flagged with GeographicCoordinate == 1 hold the longitude, all others the latitude.
        if (item.getPropertyValue("GeographicCoordinate") != null && Integer.parseInt(item.getPropertyValue("GeographicCoordinate")) == 1) {
            longitudeItem = item;
        } else {
            latitudeItem = item;
        }
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    protected void updateHeader() {
        // Each view is looked up once and then cached, so repeated header updates only refresh
        // text and listeners.
        if (nameView == null) {
            nameView = (TextView) findViewById(ViewIds.dynamic_list_item_name);
        }

        if (nameView != null) {
            nameView.setText(getResources().getString(StringResourceIds.LOCATION));
        }

        if (errorIconView == null) {
            errorIconView = findViewById(ViewIds.dynamic_list_geo_error_icon);
            errorIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new popup is built on each tap. It is focusable with a transparent
                    // background, and its height is measured before it is placed above the icon.
                    PopupWindow popupWindow = new PopupWindow();
                    View errorInfoRootView = LayoutInflater.from(getContext()).inflate(LayoutRes.dossier_prompt_geo_no_connection_view, DynamicListGeoView.this, false);
                    popupWindow.setContentView(errorInfoRootView);

                    popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorRes.color_transparent)));

                    // Walk up to the topmost view so the popup can be positioned in root coordinates.
                    if (popupParent == null) {
                        View parent = errorIconView;
                        while (parent.getParent() != null && parent.getParent() instanceof View) {
                            parent = (View) parent.getParent();
                        }
                        popupParent = (ViewGroup) parent;
                    }

                    Rect errorIconRectInParent = new Rect();
                    // The empty rect is translated from icon coordinates into root coordinates, so
                    // its left and top become the icon's position inside the root view.
                    popupParent.offsetDescendantRectToMyCoords(errorIconView, errorIconRectInParent);

                    int offset = activity.getResources().getDimensionPixelSize(DimenRes.prompt_geo_error_icon_and_info_distance);
                    errorInfoRootView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // For example, with the icon top at 500px, an offset of 8px and a measured
                    // popup height of 120px, the popup's top edge is placed at y = 372.
                    popupWindow.showAtLocation(popupParent, Gravity.NO_GRAVITY, errorIconRectInParent.left,
                            errorIconRectInParent.top - offset - errorInfoRootView.getMeasuredHeight());
                }
            });
        }

        String addr = address;
        if (summaryView == null) {
            summaryView = (TextView) findViewById(ViewIds.dynamic_list_item_summary);
        }
        if (summaryContainer == null) {
            summaryContainer = findViewById(ViewIds.dynamic_list_summary_container);
        }
        if (errorMessageView == null) {
            errorMessageView = (TextView) findViewById(ViewIds.dynamic_list_item_error_message);
        }

        if (summaryView != null) {
            // An empty address shows the prompt. Otherwise showAddress runs again so the skew and
            // error icon match the stored priority and custom flag.
            if (isNullOrEmpty(addr)) {
                summaryView.setText(getResources().getString(StringResourceIds.TAP_TO_LOCATE_CURRENT));
            } else {
                showAddress(address, locationPriority, hasCustomAddress);
            }
        }

        if (geoView == null) {
            geoView = (SimpleGeoView) findViewById(ViewIds.geo_icon_view);

        }

        if (geoView != null) {

            // The callback is set again on every header update, replacing the previous one on the
            // geo view.
            geoView.setOnAddressChangedCallback(new LocationController.AddressCallback() {
                @Override
                public void onAddressFound(double latitude, double longitude, String address, LocationController.LocationPriority priority) {
                    onAddressResolved(latitude, longitude, address, priority);
                }

                @Override
                public void onLocationUnavailable() {
                    showAddress(null, null, false);
                }
            });

            geoView.setOnLocatingStopListener(this);
        }
    }

    /**
     * Returns false without a request when either item is missing or its text is empty. Text that
     * does not parse fully arrives here as NaN and is still sent.
     */
    private boolean locateByCoordinates(LocationController.LocationPriority priority) {
        if (getLatitudeItemValue() == null || getLongitudeItemValue() == null) {
            return false;
        }
        geoView.requestAddress(getLatitudeItemValue(), getLongitudeItemValue(), priority);
        return true;
    }

    /**
     * With initialize set, the stored values are tried at HIGH priority first. If either is
     * missing, the row resets to the unlocated state and refreshes. Without initialize, a LOW
     * priority request is made, and it is skipped when values are missing.
     */
    public void updateLocationState(boolean initialize) {

        if (initialize) {

            if (locateByCoordinates(LocationController.LocationPriority.LOCATION_PRIORITY_HIGH)) {
                return;
            }

            hasCustomAddress = false;
            location = null;
            address = "";
            locationPriority = LocationController.LocationPriority.LOCATION_PRIORITY_MIN;

            // errorIconView is dereferenced here unchecked, so this branch relies on updateHeader
            // having bound it.
            if (errorIconView.getVisibility() == View.VISIBLE) {
                errorIconView.setVisibility(GONE);
            }

            refresh();
            return;
        }
        locateByCoordinates(LocationController.LocationPriority.LOCATION_PRIORITY_LOW);
    }

    @Override
    public void onGeoIconStateChanged(LocationController.GeoIconState state) {
        // Whatever the new state, a summary still reading "locating" goes back to the
        // tap-to-locate prompt.
        String messageShowCurrent = getResources().getString(StringResourceIds.TAP_TO_LOCATE_CURRENT);
        String messageLocating = getResources().getString(StringResourceIds.LOCATING);
        if (summaryView.getText() != null && messageLocating.equals(String.valueOf(summaryView.getText()))) {
            summaryView.setText(messageShowCurrent);
        }
    }

    @Override
    protected void updateValue(String newValue) {

        // The value is expected as "latitude longitude" separated by one space. An empty string
        // splits to a single empty element, and that only happens when both items are null, so
        // nothing is indexed. The listener is called with null.
        if (newValue == null) {
            return;
        }
        String[] values = newValue.split(" ");

        if (latitudeItem != null) {
            ((TextValueController) latitudeItem.getController()).setValue(values[0]);
        }

        if (longitudeItem != null) {
            ((TextValueController) longitudeItem.getController()).setValue(values[1]);
        }

        if (valueChangedListener != null) {
            valueChangedListener.accept(null);
        }
    }

    /**
     * The geo view's priority and coordinate are stored first. A null address falls back to
     * comma-separated coordinates and clears the custom flag, and then the space-separated pair is
     * written back through updateValue.
     */
    private void onAddressResolved(double latitude, double longitude, String address, LocationController.LocationPriority locationPriority) {

        this.locationPriority = locationPriority;

        location = new Coordinate();
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        hasCustomAddress = address != null;
        this.address = hasCustomAddress ? address : formatCoordinates(latitude, longitude);
        showAddress(this.address, this.locationPriority, hasCustomAddress);

        // Both values use the latitude item's formatter, or the longitude item's when there is no
        // latitude. If formatValue gives A and B, the written value is "A B" and the summary
        // fallback is "A, B".
        EntryFormatter format = (EntryFormatter) (latitudeItem == null ? longitudeItem : latitudeItem);
        String formatLatitude = format == null ? "" : format.formatValue(latitude);
        String formatLongitude = format == null ? "" : format.formatValue(longitude);
        String coordinatesValue = format == null ? "" : formatLatitude + " " + formatLongitude;

        updateValue(coordinatesValue);
    }

    private String formatCoordinates(double latitude, double longitude) {
        EntryFormatter format = (EntryFormatter) (latitudeItem == null ? longitudeItem : latitudeItem);
        String formatLatitude = format == null ? "" : format.formatValue(latitude);
        String formatLongitude = format == null ? "" : format.formatValue(longitude);
        return format == null ? "" : formatLatitude + ", " + formatLongitude;
    }

    /**
     * Null or empty text hides the summary container and shows the fail-to-locate message.
     * Otherwise the summary is skewed -0.25 unless priority is HIGH, and the error icon is shown
     * only for non-custom text.
     */
    private void showAddress(String address, LocationController.LocationPriority priority, boolean isCustomAddress) {

        if (summaryView == null) {
            return;
        }

        if (address == null || address.length() == 0) {
            summaryContainer.setVisibility(GONE);
            errorMessageView.setVisibility(VISIBLE);
            errorMessageView.setText(getResources().getText(StringResourceIds.FAIL_TO_LOCATE));
        } else {
            summaryContainer.setVisibility(VISIBLE);
            errorMessageView.setVisibility(GONE);
            if (priority != null && priority.equals(LocationController.LocationPriority.LOCATION_PRIORITY_HIGH)) {
                summaryView.getPaint().setTextSkewX(0f);
            } else {
                summaryView.getPaint().setTextSkewX(-0.25f);
            }
            summaryView.setText(address);
            if (errorIconView != null) {
                errorIconView.setVisibility(isCustomAddress ? GONE : VISIBLE);
            }

            // Enlarge the error icon's touch area.
            post(new Runnable() {
                @Override
                public void run() {
                    // This runs after layout so getHitRect returns real bounds. The icon's hit
                    // area grows by 20dp on each side, and each call replaces the row's touch
                    // delegate.
                    Rect rect = new Rect();
                    final View view = errorIconView;
                    view.getHitRect(rect);
                    final int padding = StyleUtils.roundDpToPx(20f, getContext());
                    rect.top -= padding;
                    rect.bottom += padding;
                    rect.left -= padding;
                    rect.right += padding;
                    TouchDelegate touchDelegate = new TouchDelegate(rect, view);
                    setTouchDelegate(touchDelegate);
                }
            });
        }
    }

    /**
     * Returns null when the item is absent or its text is empty. It returns NaN when parsing fails
     * or stops early: "12.5x" stops at index 4 of 5, for example.
     */
    private Double getLatitudeItemValue() {
        if (latitudeItem != null) {
            String str = ((ValueHolder) latitudeItem).getTextValueController().getValue();
            if (!isNullOrEmpty(str)) {
                ParsePosition pos = new ParsePosition(0);
                Number number = ((EntryFormatter) latitudeItem).parseNumber(str, pos, false);
                return (number != null && pos.getIndex() == str.length()) ? number.doubleValue() : Double.NaN;
            }

        }
        return null;
    }

    /**
     * Uses the same null and NaN rules as getLatitudeItemValue, applied to the longitude item.
     */
    private Double getLongitudeItemValue() {
        if (longitudeItem != null) {
            String str = ((ValueHolder) longitudeItem).getTextValueController().getValue();
            if (!isNullOrEmpty(str)) {
                ParsePosition pos = new ParsePosition(0);
                Number number = ((EntryFormatter) longitudeItem).parseNumber(str, pos, false);
                return (number != null && pos.getIndex() == str.length()) ? number.doubleValue() : Double.NaN;
            }
        }
        return null;
    }
}
