/*
 * Shows each scanned string as a list row with a delete button, and when the project-name flag is
 * set it shows the name of a group model parsed from the string as JSON instead. The constructor
 * casts its context to BarcodeCaptureActivity, which later receives removal requests from the
 * delete buttons. Each row keeps its position in view tags, and the click handler reads the row
 * from that tag when it fires.
 */
package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;

import org.json.JSONException;

class BarcodeListAdapter extends ArrayAdapter<String> {
    // Caller
    private BarcodeCaptureActivity captureActivity;
    
    /**
     * Read by getView on every row; when true each item is treated as JSON text.
     */
    private boolean useProjectNames = false;
    
    public BarcodeListAdapter(Context context, ArrayList<String> data) {
        super(context, LayoutRes.barcode_listview_item, data);
        // The cast throws ClassCastException unless the adapter is built with a
        // BarcodeCaptureActivity.
        this.captureActivity = (BarcodeCaptureActivity)context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) captureActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // A recycled view is reused only if its class is exactly LinearLayout; any other view is
        // replaced by a fresh inflation.
        if (convertView == null || convertView.getClass() != LinearLayout.class) {
            convertView = inflater.inflate(LayoutRes.barcode_listview_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(ViewIds.textView);
        ImageButton delButton = (ImageButton) convertView.findViewById(ViewIds.delete);
        // Tagging both views with the position lets the shared click listener find the current
        // row.
        delButton.setTag(position);
        textView.setTag(position);
        
        String barcodeData = getItem(position);
        boolean isProjectGUID = isUseProjectNames();
        if (isProjectGUID) {
            try {
                barcodeData = ModelFactory.getInstance().createGroupModel(JsonUtils.parseJson(barcodeData)).getName();
            } catch (JSONException e) {
                // On a parse failure the raw string stays as the row text.
                MstrLog.ignoreThrowable(e);
            }
        }
        
        textView.setText(barcodeData);
        
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                String barcodeString = getItem(position);
                captureActivity.removeScanned(barcodeString);
                // Redraws the rows after the activity drops the string.
                notifyDataSetChanged();
            }
        });
        
        return convertView;
    }
    
    public void setUseProjectNames(boolean useProjectNames) {
        this.useProjectNames = useProjectNames;
    }
    
    public boolean isUseProjectNames() {
        return useProjectNames;
    }
    
}
