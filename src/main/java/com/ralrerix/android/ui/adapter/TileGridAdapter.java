/*
 * Grid adapter for multimedia tiles that builds each tile once and keeps it in a list indexed by
 * position, ignoring recycled views. The item count and tile size come from the controller's
 * viewer at construction, with 0 tiles and a size of 300 when there is no controller.
 * refreshTileSize and refreshOfflineState push a new size or the controller's offline state to
 * every cached tile, and getView syncs the offline state of each tile it returns.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;
import com.ralrerix.android.ui.view.multimedia.MultimediaWidget;

import java.util.ArrayList;
import java.util.List;

public class TileGridAdapter extends BaseAdapter {
    /**
     * Fixed at construction; later changes in the viewer's item count are not picked up.
     */
    private int count = 0;
    private int tileSize = 220;
    /**
     * Sparse cache of built tiles by position; slots for positions not yet built hold null.
     */
    private List<View> tileViews = new ArrayList<View>();
    private MstrApplication app;

    public MultimediaWidgetController controller;
    public Context context;

    public TileGridAdapter(Context context, MultimediaWidgetController controller, MstrApplication app) {
        super();

        this.app = app;
        this.controller = controller;
        this.context = context;
        this.count = controller != null ? controller.getViewer().getItemCount() : 0;
        this.tileSize = controller == null ? 300 : controller.getViewer().getTileSize();
	}

    /**
     * Drops the cache only when it holds at least one tile; an empty cache is left as it is.
     */
    public void releaseViews() {
        if (tileViews != null && tileViews.size() > 0) {
            tileViews.clear();
            tileViews = null;
        }
    }

    /**
     * Re-reads the tile size from the controller, or 300 without one, and applies it to every tile
     * built so far; empty slots are skipped.
     */
    public void refreshTileSize() {
        this.tileSize = controller == null ? 300 : controller.getViewer().getTileSize();

        if (tileViews.size() > 0) {
            // The raw-List cast lets the View cache be walked as MultimediaWidget, so every cached
            // entry must be a MultimediaWidget.
            for (MultimediaWidget view : (List<MultimediaWidget>) (List) tileViews) {
                if (view == null) continue;
                view.setItemWidth(this.tileSize);
            }
        }
    }

    /**
     * Marks each cached tile offline or online to match the controller, changing only tiles whose
     * state differs.
     */
    public void refreshOfflineState() {
        boolean offline = controller.isOffline();

        if (tileViews.size() > 0) {
            for (View view : tileViews) {
                if (view == null) continue;
                if(offline) {
                    MultimediaWidget child = (MultimediaWidget) view;
                    if (!child.getIsOffline()) {
                        child.markOffline();
                    }
                } else {
                    MultimediaWidget child = (MultimediaWidget) view;
                    if (child.getIsOffline()) {
                        child.markOnline();
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        return controller.getViewer().getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // A position not yet cached throws here, and the catch builds its tile. Positions skipped
        // so far are held as empty slots until they are requested.
        try {
            // convertView is replaced by the cached tile, so one tile view is always returned for
            // one position.
            convertView = tileViews.get(position);
            if (convertView == null) throw new IndexOutOfBoundsException();
        } catch (IndexOutOfBoundsException e) {
            MultimediaWidget view = new MultimediaWidget(context, app, controller, tileSize, position);

            view.setDataToView(controller.getViewer().getItem(position));

            // Theme 0 gets the light tile background and any other value the dark one.
            if (controller.getTheme() == 0) {
                view.setBackgroundResource(DrawableIds.mstr_multimedia_tile_back_light);
            } else {
                view.setBackgroundResource(DrawableIds.mstr_multimedia_tile_back_dark);
            }
            while (tileViews.size() <= position) tileViews.add(null);
            tileViews.set(position, view);
        }

        // keep the tile's offline state in sync with the controller
        View child = tileViews.get(position);
        // The same sync as refreshOfflineState, done on each bind so a tile built or returned
        // while the state changed still matches the controller.
        if (controller.isOffline()) {
            MultimediaWidget view = (MultimediaWidget) child;
            if (!view.getIsOffline()) {
                view.markOffline();
            }
        } else {
            MultimediaWidget view = (MultimediaWidget) child;
            if (view.getIsOffline()) {
                view.markOnline();
            }
        }

        return child;
	}
}
