/*
 * Spinner adapter for the document viewer's layout selector. The closed spinner shows the document
 * name above the selected layout name, with text sizes picked from the activity's orientation and
 * the app config. Drop-down rows show layout names and are enabled or disabled all together,
 * following the activity's menu state, with disabled rows drawn in grey. Each drop-down bind also
 * re-registers the activity's attach-state listener on the parent ListView.
 */
package com.ralrerix.android.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.filter.model.DocumentSettings.DocOrientation;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import java.util.List;

public class DocumentSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Typed as the viewer activity because the adapter reads its menu state, document name,
     * orientation and listener.
     */
    protected DocumentViewerActivity activity;

    /**
     * The layout's own text colours, captured from the first drop-down row inflated, used to undo
     * the grey on recycled rows.
     */
    private ColorStateList defaultTextColors;

    public DocumentSpinnerAdapter(DocumentViewerActivity activity, int resource, List<String> objects) {
        super(activity, resource, objects);
        this.activity = activity;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return activity.isMenuEnabled();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflate = this.activity.getLayoutInflater();
            view = inflate.inflate(LayoutRes.layout_spinner_item, parent, false);
            defaultTextColors = ((TextView) view.findViewById(ViewIds.spinner_item)).getTextColors();
        }

        TextView textView = (TextView) view.findViewById(ViewIds.spinner_item);
        textView.setText(getItem(position));

        // Disabled rows are shown in grey. Enabled rows get back the colour the layout defined,
        // so a recycled view does not keep the grey.
        if (!isEnabled(position)) {
            textView.setTextColor(Color.GRAY);
        } else if (defaultTextColors != null) {
            textView.setTextColor(defaultTextColors);
        }
        // refresh the attach state listener for the dropdown view.
        View.OnAttachStateChangeListener listener = activity.getAttachStateListener();
        // Removing before adding keeps exactly one registration when the same parent binds many
        // rows or binds again.
        if (listener != null && parent != null && parent instanceof ListView) {
            parent.removeOnAttachStateChangeListener(listener);
            parent.addOnAttachStateChangeListener(listener);
        }
        return textView;
    }

    /**
     * The closed spinner's view: document name on one line and the layout name at this position on
     * the other.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(LayoutRes.layout_spinner_selector, parent, false);
        }

        TextView docNameText = (TextView)view.findViewById(ViewIds.spinner_doc_name);
        TextView layoutNameText = (TextView)view.findViewById(ViewIds.spinner_layout_name);
        docNameText.setText(activity.getDocumentName());
        layoutNameText.setText(getItem(position));

        MstrApplication application = (MstrApplication)activity.getApplication();
        ServerConfig appConfig = application.getAppConfig();
        // A missing app config counts as not special.
        boolean specialType = appConfig != null? appConfig.isSpecialType() : false;

        // Landscape without the special type uses the compact sizes and drops font padding; any
        // other case restores the padding and normal sizes, so a recycled view switches cleanly
        // both ways.
        if (activity.getTransaction() == DocOrientation.EnumRWDocOrientationTypeLandscape && !specialType) {
            docNameText.setIncludeFontPadding(false);
            layoutNameText.setIncludeFontPadding(false);
            // getDimension returns pixels, hence COMPLEX_UNIT_PX.
            docNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DimenRes.spinner_doc_name_landscape_text_size));
            layoutNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DimenRes.spinner_layout_name_landscape_text_size));
        }
        else {
            docNameText.setIncludeFontPadding(true);
            layoutNameText.setIncludeFontPadding(true);
            docNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DimenRes.spinner_doc_name_normal_text_size));
            layoutNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DimenRes.spinner_layout_name_normal_text_size));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return activity.isMenuEnabled();
    }
}
