/*
 * Shows a grid of home-screen buttons read from the app's home-screen configuration and opens
 * whatever each button's action type selects. onCreate reads the "show_settings" extra, then
 * initHomeScreen loads the buttons and sets the title and background. It then attaches the adapter
 * and sizes the grid for the current orientation. Clicks pass through getItem to openItem, which
 * starts folder browsing, subscriptions, document viewing, settings or help. A background image
 * that is not bundled is fetched asynchronously, and the result comes back through onLoaded or
 * onFailure, which clear the pending-request fields and update the grid on the UI thread.
 */
package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralrerix.android.config.ButtonConfig;
import com.ralrerix.android.config.DisplayFormat;
import com.ralrerix.android.config.ItemDescriptor;
import com.ralrerix.android.config.JsonPrompt;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerInfo;
import com.ralrerix.android.config.SettingsNode;
import com.ralrerix.android.config.ToolbarConfig;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.adapter.HomeScreenItemAdapter;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the image-load listener so the asynchronous background-image request can report back
 * to this activity.
 */
public class CustomizedHomeScreenActivity extends MstrActivity implements ImageLoader.ImageLoadListener
{
    private GridView gridView;
    /**
     * Filled by loadItems, which only appends. The adapter, the column count and the subscription
     * lookup all read this same list.
     */
    ArrayList<ButtonConfig> items;
    /**
     * Taken from the "show_settings" extra. It decides whether type 4 (settings) buttons are
     * listed and is passed on to every folder browser this screen starts.
     */
    private boolean showSettings;
    /**
     * Holds the pending background load on the ImageLoader2 path and is nulled once the load
     * succeeds or fails.
     */
    protected ImageLoader2 imageTask;
    /**
     * Holds the pending background load on the RenderManager path and is cleared in the same
     * places as imageTask.
     */
    protected ImageResource backgroundRequest;

    /**
     * Maps a clicked grid position to its ButtonConfig; getItem returns null for a position at or
     * past the item count.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            ButtonConfig item = getItem(position);
            openItem(item);
        }
    }

    private int getNavigationBarHeight()
    {
        int result = 0;
        // Looks up the platform dimension by name; an identifier of 0 means it was not found, so
        // the height stays 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private int getStatusBarHeight() 
    {
        int result = 0;
        // Same lookup as the navigation bar, returning 0 when the platform has no such dimension.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if(resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private void initHomeScreen()
    {
        // Items must be loaded first, because the adapter, getColumnCount and the subscription
        // search below all read the list.
        loadItems();
        DisplayFormat format = getHomeScreenInfo().getFormat();
        String title = getString(StringResourceIds.app_name);
        // Any failure reading the "ttl.cap" setting keeps the app name as the title.
        try {
            title = format.stringSetting("ttl.cap").getValue();
        } catch (Exception exc) {}

        setContentView(LayoutRes.homescreen_gridview);
        setupActionBarIfNecessary();
        setActionBarTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        // The orientation is taken from the current configuration, which accounts for the
        // display's natural orientation.
        int orientation = getResources().getConfiguration().orientation;

        gridView = (GridView) findViewById(ViewIds.homescreen_grid);
        // Defaults to 1 (fill colour) when "bkg.tp" is absent. 2 selects an image, and any other
        // value leaves the grid's default background.
        int scale = 1;
        try {
            scale = format.integerSetting("bkg.tp").getValue();
        } catch (NullPointerException exc) {}
        try {
            if (scale == 2) {
                // Background image
                String img = format.stringSetting("bkg.img").getValue();
                // A bundled image is applied at once and clears both pending-request fields.
                // Otherwise the image is requested asynchronously and arrives in onLoaded or
                // onFailure.
                final Drawable bgImg = FileUtils.loadSdkBundleImage(img);
                if (bgImg != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            imageTask = null;
                            backgroundRequest = null;
                            try {
                                gridView.setBackgroundDrawable(bgImg);
                            } catch (Exception exc) {
                                MstrLog.ignoreThrowable(exc);
                            }
                            gridView.requestLayout();
                        }
                    });
                } else {
                    if (RenderManager.enabled) {
                        // An outstanding render request is first handed to deliverResult before a
                        // new ImageResource replaces it.
                        if (backgroundRequest != null) {
                            RenderManager.getInstance().deliverResult(backgroundRequest, this);
                        }
                        backgroundRequest = new ImageResource(img, null);
                        RenderManager.getInstance().requestRender(backgroundRequest, this);
                    } else {
                        // A previous ImageLoader2 task is cancelled so that only one background
                        // load is in flight.
                        if (imageTask != null) {
                            imageTask.cancel();
                        }
                        imageTask = new ImageLoader2(img, this);
                        imageTask.setDocument((Project) null);
                        imageTask.startLoad();
                    }
                }
            } else if (scale == 1) {
                int color = format.integerSetting("bkg.fll.clr").getValue();
                gridView.setBackgroundColor(HomeScreenItemAdapter.convertColor(color));
            }
        } catch (NullPointerException exc) {}

        HomeScreenItemAdapter adapter = new HomeScreenItemAdapter(this, items, format);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener());

        // Must run after setAdapter, because updateGridLayout casts and uses the grid's adapter.
        updateGridLayout(orientation);

        // With the "subscription" extra set, the first type 3 button is opened straight away;
        // index counts the buttons passed before it.
        if (getIntent().getBooleanExtra("subscription", false)) {
            boolean foundSubscription = false;
            int index = 0;

            for (ButtonConfig item : items) {
                if (item.getAction().getType().getValue() == 3) {
                    foundSubscription = true;
                    break;
                }
                index++;                
            }
            if (foundSubscription == true && index != -1) {
                openItem(items.get(index));
            }
        }
    }
    
    private void openHelp()    
    {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
    }

    private void openSettings()
    {
        Intent prefIntent = new Intent(this, SettingActivity.class);
        startActivity(prefIntent);
    }

    /**
     * Landscape always uses 4 columns. In portrait, up to 4 items give 1 column, 5–6 give 2, and
     * more give 3; for example, 5 items in portrait give 2 columns.
     */
    private int getColumnCount(int orientation) {
        int numcol = 4;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (items.size() <= 4) {
                numcol = 1;
            } else if (items.size() <= 6) {
                numcol = 2;
            } else {
                numcol = 3;
            }
        }
        return numcol;
    }
    
    /**
     * Spacing and padding are recomputed only when the column count changes, while list mode is
     * updated on every call.
     */
    private void updateGridLayout(int orientation) {
        int numcol = getColumnCount(orientation);

        if (numcol != gridView.getNumColumns()) {
            gridView.setNumColumns(numcol);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Usable height is the screen height minus the status and navigation bars, each of
            // which is 0 when not found.
            int height = metrics.heightPixels - getStatusBarHeight() - getNavigationBarHeight();
            int adjust = 12;
            int verticalMargin;
            int margin;
            // Item height is 110dp by default, or 70dp for a single portrait column. The rows
            // assumed are 4, 3 or 2, and the divisor is rows + 2.
            int itemheight = (int)dpToPx(this, 110);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (numcol == 1) {
                    itemheight = (int)dpToPx(this, 70);
                    // For example, with height 1800px and a density of 3, itemheight is 210.
                    // verticalMargin is (1800 - 840) / 6 = 160, so top and bottom padding are
                    // (int)(2 * 160 * 0.75) = 240.
                    verticalMargin = (height - itemheight * 4) / 6;
                    margin = (int) (2 * verticalMargin *0.75);
                    adjust = 0;
                } else {
                    verticalMargin = (height - itemheight * 3) / 5;
                    margin = (int) (2 * verticalMargin *0.75);
                    adjust = (int)dpToPx(this, adjust);
                }
            } else {
                // Landscape assumes two rows of 110dp items, and the side padding is 12dp
                // converted to pixels.
                verticalMargin = (height - itemheight * 2) / 4;
                margin = (int) (2 * verticalMargin *0.75);
                adjust = (int)dpToPx(this, adjust);
            }
            gridView.setVerticalSpacing(verticalMargin);
            gridView.setPadding(adjust, margin, adjust, margin);
        }
        HomeScreenItemAdapter adapter = (HomeScreenItemAdapter)gridView.getAdapter();
        // List mode holds exactly when the portrait layout has one column, that is, 4 or fewer
        // items.
        adapter.setListMode(orientation == Configuration.ORIENTATION_PORTRAIT && items.size() <= 4);
    }

    /**
     * Loads the items lazily if they were never loaded, so the count is never taken from a null
     * list.
     */
    protected int getItemCount() {
        if (items == null)
            loadItems();
        return items.size();
    }

    protected ToolbarConfig getHomeScreenInfo() {
        return myApp.getAppConfig().getHomeScreenConfig().getCustomInfo();
    }

    protected void loadItems() {
        if (items == null)
            items = new ArrayList<ButtonConfig>();
        boolean settings;

        // Type 4 items are only listed when settings are to be shown
        for (ButtonConfig item : getHomeScreenInfo().getButtons()) {
            // Type 4 buttons are kept only when showSettings is true; every other type is always
            // added.
            settings = item.getAction().getType().getValue() != 4;
            if (showSettings == true || settings == true)
                items.add(item);
        }
    }

    protected ButtonConfig getItem(int i) {
        ButtonConfig item = null;
        // Returns null for any index at or past the count instead of throwing.
        if (i < getItemCount()) {
            item = items.get(i);
        }
        return item;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The grid is resized for the new orientation before the base class handles the change.
        updateGridLayout(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base activity did not finish initialising, no home screen is built.
        if (!isInitialized())
            return;
        
        showSettings = getIntent().getBooleanExtra("show_settings", false);
        initHomeScreen();
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics; for example,
     * 110dp at a density of 2.0 gives 220px.
     */
    public float dpToPx(final Context context, final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    protected void openItem(ButtonConfig item_) {
        ItemDescriptor item = item_.getAction();
        // Types 7 and 8 do nothing. Any unlisted type opens a folder browser with no folder and no
        // title.
        switch(item.getType().getValue()) {
        case 1:
            // Type 1 opens the folder described by the action's frame; type 5 opens a folder
            // browser titled with the button's "cap" caption.
            openFolder(item.getFrame(), null);
            break;
        case 2:
            openDocument(item.getResources().getInfo());
            break;
        case 3:
            openSubscription(item_.stringSetting("cap").getValue());
            break;
        case 4:
            openSettings();
            break;
        case 5:
            openFolder((ServerInfo)null, item_.stringSetting("cap").getValue());
            break;
        case 6:
            openHelp();
            break;
        case 7:
        case 8:
            break;
        default:
            openFolder((ServerInfo)null, null);
            break;
        }
    }

    /**
     * Copies the folder's identifying settings into a JSON string under "specified_folder". Folder
     * type 1 and subscription false mark this as a plain folder browse.
     */
    private void openFolder(ServerInfo serverInfo, String title) {
        Intent intent = new Intent(this, FolderBrowseActivity.class);

        if (serverInfo != null) {
            SettingsNode info = serverInfo.getInfo();
            String pid = info.stringSetting("pid").getValue();
            String did = info.stringSetting("did").getValue();
            String n = info.stringSetting("n").getValue();
            String pt = info.stringSetting("pt").getValue();
            String fid = info.stringSetting("fid").getValue();
            int t = info.integerSetting("t").getValue();
            int st = info.integerSetting("st").getValue();

            JSONObject obj = new JSONObject();
            try {
                obj.put("pid", pid);
                obj.put("did", did);
                obj.put("n", n);
                obj.put("pt", pt);
                obj.put("fid", fid);
                obj.put("t", t);
                obj.put("st", st);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
            intent.putExtra("specified_folder", obj.toString());
        }
        if (title != null) {
            intent.putExtra("specified_title", title);
        }
        intent.putExtra("subscription", false);
        intent.putExtra("folder_type", 1);
        intent.putExtra("show_settings", showSettings);
        startActivity(intent);
    }
    
    /**
     * Starts the same browser as openFolder but in subscription mode, marked by folder type 2 and
     * subscription true.
     */
    private void openSubscription(String title) {
        Intent intent = new Intent(this, FolderBrowseActivity.class);
        intent.putExtra("subscription", true);
        intent.putExtra("folder_type", 2);
        if (title != null) {
            intent.putExtra("specified_title", title);
        }
        intent.putExtra("show_settings", showSettings);
        startActivity(intent);
    }

    private void openDocument(JsonPrompt document) {
        // A button without a document description does nothing.
        if (document == null)
            return;

        String pid = document.stringSetting("pid").getValue();
        String did = document.stringSetting("did").getValue();
        String n = document.stringSetting("n").getValue();
        int t = document.integerSetting("t").getValue();

        Intent intent = new Intent(this, DocumentViewerActivity.class);
        // Brings an existing viewer to the front when link drill is enabled; otherwise it avoids
        // stacking a second viewer on top of itself.
        intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ?
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("projectID", pid);
        intent.putExtra("documentID", did);
        intent.putExtra("documentName", n);
        intent.putExtra("checkSubscriptionCache", true);
        // Type 3 marks the target as a report for the viewer.
        intent.putExtra("isReport", t == 3);

        PerformanceMonitor pMonitor = PerformanceMonitor.getInstance();
        // Timing starts before the viewer launches, so the recorded request covers the activity
        // start.
        pMonitor.start();
        pMonitor.addStartedRecord(PerformanceMonitor.RecordType.REQUEST, null);

        startActivity(intent);
    }

    // ImageLoadListener interface
    @Override
    public void onLoaded(CacheKey key, byte[] imageData)
    {
        // The bitmap and drawable are built on the calling thread, and only the view update is
        // posted to the UI thread.
        final Bitmap bgImg = ImageLoader2.decodeScaled(key, imageData);
        final Drawable bgImgDrawable = new BitmapDrawable(bgImg);
        runOnUiThread(new Runnable() {
            public void run() {
                // Clearing both fields marks that no background load is pending any longer.
                imageTask = null;
                backgroundRequest = null;
                try {
                    gridView.setBackgroundDrawable(bgImgDrawable);
                } catch (Exception exc) {
                    MstrLog.ignoreThrowable(exc);
                }
                gridView.requestLayout();
            }
        });
    }

    @Override
    public void onFailure(CacheKey key, final String errMessage)
    {
        // The pending fields are cleared on the callback thread, and the grid falls back to a
        // black background.
        imageTask = null;
        backgroundRequest = null;
        runOnUiThread(new Runnable() {
            public void run() {
                gridView.setBackgroundColor(Color.BLACK);
            }
        });
    }
}
