/*
 * String array adapter that uses one row layout, whose root must be a TextView, for both the
 * closed view and drop-down rows, setting each row's text straight from the array.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * This Adapter accepts the string array as the data source and displays them
 * on the ListView or Spinner.
 */

public class TextArrayAdapter extends ArrayAdapter<String>{

    /**
     * Holder of the most recent bind, overwritten on every call; it is only read within the same
     * bind.
     */
    TextViewHolder holder;
    int layoutResId;
    String[] items;
    LayoutInflater inflater;

    /**
     * resource goes to ArrayAdapter, while resId is the layout getView and getDropDownView
     * actually inflate.
     */
    public TextArrayAdapter(Context context, int resource,String[] data, int resId) {
        super(context, resource, data);
        layoutResId = resId;
        items = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return bindView(position, convertView, parent);
    }

    /**
     * Shared by getView and getDropDownView, so both show the same layout and text.
     */
    public View bindView(int position, View convertView, ViewGroup parent){
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new TextViewHolder();
            // The inflated root is cast straight to TextView, so the layout must have a TextView
            // as its root.
            holder.textView = (TextView) convertView;
            holder.textView.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }else {
            holder = (TextViewHolder) convertView.getTag();
        }

        // The text comes from the array given to the constructor, indexed by position.
        holder.textView.setText(items[position]);


        return convertView;
    }

    static class TextViewHolder {
        TextView textView;
    }

}
