/*
 * Adapter for home screen buttons, shown either as list rows or as grid cells depending on
 * listMode. Each new view is tagged with the mode it was inflated for, so a recycled view of the
 * other mode is thrown away and rebuilt. Button backgrounds and text colours come from the
 * DisplayFormat style, with raw colour integers turned into Android colours by convertColor. Icons
 * come from getIconResource, which maps each button's action type to a drawable, or from a URL
 * when the icon type is 2.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.config.ButtonConfig;
import com.ralrerix.android.config.DisplayFormat;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;

public class HomeScreenItemAdapter extends BaseAdapter {

    /**
     * Chooses between the list and grid layouts; views already built for the other mode are
     * rebuilt on their next bind.
     */
    private boolean listMode;

    private Context context;
    private ArrayList<ButtonConfig> items;

    /**
     * Style settings for all buttons; getView reads it without a null check, so it must be
     * non-null.
     */
    DisplayFormat style = null;

    public HomeScreenItemAdapter(Context context, ArrayList<ButtonConfig> items, DisplayFormat style) {
        this.context = context;
        this.items = items;
        this.style = style;
    }

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check the tag first to see if a different view is needed.
        if (convertView != null) {
            // The tag holds the mode the view was inflated for; on a mismatch the view is dropped
            // so the branch below inflates the right layout.
            Boolean listModeTag = (Boolean) convertView.getTag();
            if (!listModeTag.equals(listMode)) {
                convertView = null;
            }
        }
        
        if (convertView == null) {
            if (listMode) {
                convertView = LayoutInflater.from(context).inflate(LayoutRes.homescreen_list_item, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(LayoutRes.homescreen_grid_item, null);
            }

            // modify image
            if (style.integerSetting("btn.stl").getValue() != 1) {

                int color = style.integerSetting("btn.fll.clr").getValue();
                int border = style.integerSetting("btn.brd").getValue();

                View imageElement = null;
                if (listMode) {
                    imageElement = convertView.findViewById(ViewIds.HomeScreenItemContainer);
                } else {
                    imageElement = convertView.findViewById(ViewIds.HomeScreenItemImageContainer);
                }

                // The pressed state is a solid blue fill; both states share the style's border
                // colour, a 3 px stroke and a 10 px corner radius.
                GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLUE, Color.BLUE});
                GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{convertColor(color), convertColor(color)});
                normal.setStroke(3, convertColor(border));
                normal.setCornerRadius(10);
                
                pressed.setStroke(3, convertColor(border));
                pressed.setCornerRadius(10);

                
                StateListDrawable background = new StateListDrawable();
                // StateListDrawable uses the first state that matches, so pressed must be added
                // before the wildcard; in the other order the wildcard would match every state.
                background.addState(new int[]{android.R.attr.state_pressed},pressed);
                background.addState(StateSet.WILD_CARD,normal);

                imageElement.setBackgroundDrawable(background);
            }

            convertView.setTag(listMode);
        }

        ButtonConfig config = (ButtonConfig) getItem(position);
        String text = config.stringSetting("cap").getValue();

        TextView textField = (TextView) convertView.findViewById(ViewIds.HomeScreenItemText);
        textField.setText(text);

        // override the default text color
        int format = style.integerSetting("btn.fnt").getValue();
        textField.setTextColor(convertColor(format));

        LoaderImageView imageField = (LoaderImageView) convertView.findViewById(ViewIds.HomeScreenItemImage);

        ValueHolder<Integer> type = config.getIconType();
        // If reading the icon type throws, the exception is logged and ignored and the type stays
        // 1.
        int iType = 1;
        try {
            iType = type.getValue();
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }

        // The action icon is shown first; type 2 then loads the icon from the button's URL, while
        // any other type loads an empty URL and sets the action icon as the default image.
        imageField.getImageView().setBackgroundColor(Color.TRANSPARENT);
        imageField.getImageView().setImageResource(getIconResource(config));
        if(iType == 2) {
            String url = config.getIconUrl().getValue();
            imageField.loadUrl(url, 0);
        } else {
            imageField.loadUrl("", 0);
            imageField.setDefaultImageResource(getIconResource(config));
        }

        return convertView;
    }

    // Maps the button's action type to its icon resource.
    public static int getIconResource(ButtonConfig config) {
        // Action type 1 gives the folder icon; type 2 looks at the resource info's "t" setting,
        // where 3 and any unlisted value give the report icon and 55 the document icon; types 3 to
        // 6 map to the fixed icons named beside them. Any other type leaves 0.
        int imageResId = 0;
        switch ((int)config.getAction().getType().getValue()) {
            case 1:
                imageResId = DrawableIds.mstr_fb_folder;
                break;
            case 2:
                switch ((int)config.getAction().getResources().getInfo().integerSetting("t").getValue()) {
                    case 3:
                        imageResId = DrawableIds.mstr_fb_report;
                        break;
                    case 55:
                        imageResId = DrawableIds.mstr_fb_document;
                        break;
                    default:
                        imageResId = DrawableIds.mstr_fb_report;
                }
                break;
            case 3: // SUBSCRIPTIONS
                imageResId = DrawableIds.mstr_subscriptions;
                break;
            case 4: // SETTINGS
                imageResId = DrawableIds.mstr_settings;
                break;
            case 5: // SHARED LIBRARY
                imageResId = DrawableIds.mstr_shared_library;
                break;
            case 6: // HELP
                imageResId = DrawableIds.mstr_help;
                break;
        }

        return imageResId;
    }

    // need to return only the 3 bytes actually used for the color.
    public static int convertColor(int rawColor) {
        // Values above 0x1000000 give 0, which is transparent black.
        if (rawColor > 0x1000000)
            return 0;

        // Splits the low 24 bits into bytes by division and passes them to Color.rgb in reversed
        // order, the lowest byte as red and the highest as blue, with full alpha. For 0x0000FF: R
        // is 0, GreyAndBlue 255, Green 0 and Blue 255, giving Color.rgb(255, 0, 0), opaque red.
        int R = rawColor/65536;
        int GreyAndBlue = rawColor - (R*65536);
        int Green = GreyAndBlue/256;
        int Blue = GreyAndBlue - (Green*256);

        return Color.rgb(Blue,Green,R);
    }
}
