/*
 * Fills both the normal and the drop-down rows with an ImageView showing the drawable at the same
 * position in a typed-array resource. The string array only gives ArrayAdapter its item count.
 * Resource ids are copied out of the typed array once, in the constructor.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class ImageArrayAdapter extends ArrayAdapter<String>
{

    LayoutInflater inflater;
    int layoutId;
    int[] resourceIds;
    ViewHolder holder;

    public ImageArrayAdapter(Context ctx, int layoutId,
            String[] stringArray, int imagesReourceId, int fieldResId)
    {
        super(ctx, layoutId, stringArray);
        // Rows are inflated from fieldResId; the layoutId argument goes only to the superclass.
        this.layoutId = fieldResId;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedArray Imgs = ctx.getResources().obtainTypedArray(imagesReourceId);

        // The ids are copied into a plain array so the TypedArray can be recycled at once; an
        // entry with no resource becomes 0.
        int N = Imgs.length();
        this.resourceIds = new int[N];

        for (int i = 0; i < N; ++i)
        {
            resourceIds[i] = Imgs.getResourceId(i, 0);
        }
        Imgs.recycle();
    }

    static class ViewHolder
    {
        ImageView icon;
    }

    /**
     * The inflated root is cast to ImageView, so the row layout's root must be one. position must
     * be below the typed array's length. The holder is kept in the view's tag so recycled rows
     * skip the cast.
     */
    public View getRowView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.icon = ((ImageView) convertView);
            holder.icon.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(resourceIds[position]);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows and normal rows are built the same way.
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getRowView(position, convertView, parent);
    }
}
