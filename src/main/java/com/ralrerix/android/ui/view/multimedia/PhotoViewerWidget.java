/*
 * Shows images from a crosstab model as swipeable pages with a dot indicator, and opens a
 * full-screen viewer when a thumbnail is tapped. The constructor sizes the widget to the
 * controller bounds and sets the background from the visual properties. onAttach inflates the
 * pager layout and gives it an adapter. The adapter takes one page per row header row, with
 * element 0 as the image path and element 1 as the description. Each page loads its image into an
 * ImageViewLoader from the SDK bundle, or else through RenderManager or ImageLoader2.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.document.GridHeaderCell;
import com.ralrerix.android.document.HeaderRow;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.PhotoViewerActivity;
import com.ralrerix.android.ui.controller.WidgetController;
import com.ralrerix.android.ui.view.CirclePageIndicator;
import com.ralrerix.android.utils.FileUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class PhotoViewerWidget extends WidgetView {

    private ViewPager pager;

    public PhotoViewerWidget(Context context, WidgetController controller) {
        super(context, controller);

        // The bounds are dereferenced directly, so the controller must supply them.
        this.bounds = this.widgetViewerController.getBounds();
        setLayoutParams(new RelativeLayout.LayoutParams((int) bounds.width(),
                (int) bounds.height()));
        JSONObject json = getModel().getVisProps();
        // The bgc value is hex without the leading '#'. When it is empty no background is set;
        // only missing visual properties fall back to dark gray.
        if (json != null) {
            String bgColor = json.optString("bgc");
            if (bgColor.trim().length() > 0)
                setBackgroundColor(Color.parseColor("#" + bgColor));
        } else {
            setBackgroundColor(context.getResources().getColor(
                    android.R.color.darker_gray));
        }
    }

    private Activity getActivity() {
        return widgetViewerController.getCommander().getActivity();
    }

    private XtabNode getModel() {
        return (XtabNode) widgetViewerController.getModel();
    }

    /**
     * Rebuilds the pages from the current model. It needs onAttach to have created the pager
     * first.
     */
    public void resetPages() {
        pager.setAdapter(new PhotoPagerAdapter());
    }

    @Override
    public void onAttach() {
        // The layout is inflated without attaching it, so the pager and indicator can be wired up
        // before addView.
        View layout = LayoutInflater.from(context).inflate(LayoutRes.photo_viewer,
                this, false);
        pager = (ViewPager) layout.findViewById(ViewIds.pager);
        pager.setAdapter(new PhotoPagerAdapter());
        CirclePageIndicator indicator = (CirclePageIndicator) layout
                .findViewById(ViewIds.indicator);
        indicator.setViewPager(pager);
        addView(layout);
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<String> imagePaths = new ArrayList<String>();
        private ArrayList<String> imageDescs = new ArrayList<String>();

        /**
         * Reads every row up front, so both lists always have the same length and the same order.
         */
        public PhotoPagerAdapter() {
            XtabNode model = getModel();
            int count = model.getOrder();
            for (int i = 0; i < count; i++) {
                imagePaths.add(getImagePath(model, i, 0));
                imageDescs.add(getImagePath(model, i, 1));
            }
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        /**
         * Returns an empty string when the row or element is out of range, or when the header
         * index is -1. Otherwise it returns the element's name from the title unit's format.
         */
        private String getImagePath(XtabNode model, int col, int elem) {
            String path = "";
            if (col < model.getOrder()) {
                HeaderRow childRow = model.getRowHeaders().getHeaderRow(col);
                if (elem < childRow.getWidth()) {
                    GridHeaderCell header = childRow.getHeader(elem);
                    if (header.getIndex() != -1) {
                        path = model.getFormat(header.getTitleUnitIndex())
                                .getElement(header.getIndex()).getName();
                    }
                }
            }
            return path;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    LayoutRes.photo_viewer_thumbnail_item, null);
            ImageView imageView = (ImageView) view.findViewById(ViewIds.image);
            TextView descTextView = (TextView) view.findViewById(ViewIds.desc);
            if (position < imageDescs.size()) {
                descTextView.setText(imageDescs.get(position));
            }
            imageView.setOnClickListener(new ThumbnailClickListener(position));
            container.addView(view);

            // The 300 × 300 target without downscale means the loader always uses the unscaled
            // decode at that size.
            ImageViewLoader loader = new ImageViewLoader(imageView,
                    getActivity(), 300, 300);
            ProgressBar progressBar = (ProgressBar) view
                    .findViewById(ViewIds.progress_bar);
            loader.setProgressBar(progressBar);

            // An image found in the SDK bundle is shown at once and no load is started.
            Drawable bitmap = FileUtils.loadSdkBundleImage(imagePaths
                    .get(position));
            if (bitmap != null) {
                loader.showBitmap(((BitmapDrawable) bitmap).getBitmap());
            } else {
                // A static flag decides whether the render manager or a direct ImageLoader2 load
                // fetches the image.
                if (RenderManager.enabled) {
                    ImageResource res = new ImageResource(imagePaths
                            .get(position), null);
                    RenderManager.getInstance().requestRender(res, loader);
                } else {
                    (new ImageLoader2(imagePaths.get(position), loader)).startLoad();
                }
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key and the view are the same
            // object.
            return view == object;
        }

        private class ThumbnailClickListener implements View.OnClickListener {
            private int position;

            public ThumbnailClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PhotoViewerActivity.class);
                // The viewer gets the full path and description lists and the tapped index, and is
                // started with request code 18.
                intent.putStringArrayListExtra("com.ralrerix.android.webapp.ImagePath",
                        imagePaths);
                intent.putStringArrayListExtra("com.ralrerix.android.webapp.ImageDesc",
                        imageDescs);
                intent.putExtra("com.ralrerix.android.webapp.SelectedPosition", position);
                getActivity().startActivityForResult(intent,
                        18);
            }
        }
    }

}
