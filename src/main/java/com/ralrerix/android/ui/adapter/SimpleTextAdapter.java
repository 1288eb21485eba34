/*
 * Generic array adapter that shows each item's toString in a plain TextView built in code: full
 * width, left aligned, 16 sp, at most two lines, in the settings dark text colour.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;

import java.util.List;

public class SimpleTextAdapter<T> extends ArrayAdapter<T> {

    public SimpleTextAdapter(Context context, List<T> items) {
        // The built-in layout goes to ArrayAdapter, but getView never inflates it and builds its
        // own TextView.
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        
        // Styling is applied only when a view is created; recycled views keep theirs and get new
        // text only.
        if (convertView == null) {
            view = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            view.setGravity(Gravity.LEFT);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTextColor(getContext().getResources().getColor(ColorRes.setting_item_dark));
            view.setMaxLines(2);
        } else {
            view = (TextView) convertView;
        }

        T item = getItem(position);
        view.setText(item.toString());

        return view;
    }
}
