/*
 * Shows a star image and a one-line rating text parsed from an HTML fragment, with a spinner until
 * the fragment arrives. loadRating fetches the HTML through a GenericLoader or, when
 * RenderManager.enabled is set, through a reused listener and an HtmlResource request. Both
 * listeners post to the handler, where setContent extracts the star drawable name and the first
 * span text, and then showContent replaces the spinner with the content. Failures hide the stars
 * and show a fixed unavailable message.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.GenericLoader;
import com.ralrerix.android.infrastructure.HtmlResource;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.nio.charset.StandardCharsets;

public class LoaderRatingPage extends RelativeLayout {
    protected LinearLayout container;
    protected Context context;
    protected TextView ratingText;
    protected ImageView starsImage;
    protected ProgressBar spinner;
    private HtmlResource ratingRequest;
    private ImageLoader.ImageLoadListener ratingListener;
    private ImageLoader fetcher = null;
    /**
     * Created in the constructor on the constructing thread; every view update from loader
     * callbacks is posted through it.
     */
    private Handler handler = null;
    /**
     * Shown by both failure paths in place of parsed text.
     */
    private static String RATINGS_UNAVAILABLE_TEXT = "Ratings not available";

    public LoaderRatingPage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.handler = new Handler();
        // No URL is passed, so nothing loads until loadRating is called.
        init(context, null);
    }

    /**
     * Parses only from "<body" onward and does nothing unless "</body>" is also present. The
     * drawable name runs from "stars" up to ".png": for a body containing stars_4.png it resolves
     * "stars_4" in the app package. A name that does not resolve (0) or throws (-1) hides the star
     * image. The text is the content between the first "<span>" and the first "</span>" after the
     * body start.
     */
    private void setContent(String str) {
        int resolveResourceId2;
        if (str.isEmpty()) {
            return;
        }
        int indexOf = str.indexOf("<body");
        int indexOf2 = str.indexOf("</body>");
        if (indexOf >= 0 && indexOf2 >= 0) {
            int indexOf3 = str.indexOf("stars", indexOf);
            int indexOf4 = str.indexOf(".png", indexOf3);
            if (indexOf3 >= 0 && indexOf4 >= 0 && (resolveResourceId2 = resolveResourceId(str.substring(indexOf3, indexOf4), "drawable", this.context.getPackageName())) > 0) {
                this.starsImage.setImageResource(resolveResourceId2);
                this.starsImage.setVisibility(View.VISIBLE);
            } else {
                this.starsImage.setVisibility(View.GONE);
            }
            int indexOf5 = str.indexOf("<span>", indexOf);
            int indexOf6 = str.indexOf("</span>", indexOf);
            if (indexOf5 >= 0 && indexOf6 >= 0) {
                // Adding 6 skips the six characters of "<span>" itself.
                this.ratingText.setText(str.substring(indexOf5 + 6, indexOf6));
            }
        }
    }

    private void init(Context context, String str) {
        setGravity(Gravity.CENTER);
        this.context = context;
        this.container = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.container.setLayoutParams(layoutParams);
        this.container.setGravity(Gravity.CENTER);
        this.starsImage = new ImageView(context);
        this.starsImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.starsImage.setPadding(0, 0, 10, 0);
        this.ratingText = new TextView(context);
        this.ratingText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.ratingText.setTextSize(14.0f);
        this.ratingText.setSingleLine(true);
        this.ratingText.setEllipsize(TextUtils.TruncateAt.END);
        this.container.addView(this.starsImage);
        this.container.addView(this.ratingText);
        this.spinner = new ProgressBar(this.context);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Rule 13 is RelativeLayout.CENTER_IN_PARENT.
        layoutParams3.addRule(13);
        this.spinner.setLayoutParams(layoutParams3);
        this.spinner.setIndeterminate(true);
        addView(this.container);
        addView(this.spinner);
        if (str != null) {
            loadRating(str, 0);
        }
    }

    /**
     * Each call replaces the pending load. The standalone path cancels the previous fetcher; the
     * RenderManager path hands the previous request back before requesting the new one.
     */
    public void loadRating(String str, int i10) {
        if (!RenderManager.enabled) {
            if (this.fetcher != null) {
                this.fetcher.cancel();
            }
            // A new GenericLoader and listener are built on each call; their callbacks behave the
            // same as the RenderManager listener's.
            this.fetcher = new GenericLoader(str, new ImageLoader.ImageLoadListener() {
                @Override
                public void onFailure(CacheKey cacheKey, String str2) {
                    LoaderRatingPage.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoaderRatingPage.this.starsImage.setVisibility(View.GONE);
                            LoaderRatingPage.this.ratingText.setText(LoaderRatingPage.RATINGS_UNAVAILABLE_TEXT);
                            LoaderRatingPage.this.showContent();
                        }
                    });
                }

                @Override
                public void onLoaded(CacheKey cacheKey, final byte[] bArr) {
                    LoaderRatingPage.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Null bytes skip parsing but still reveal the content, leaving
                            // whatever text was shown before.
                            if (bArr != null) {
                                LoaderRatingPage.this.setContent(new String(bArr, StandardCharsets.UTF_8));
                            }
                            LoaderRatingPage.this.showContent();
                        }
                    });
                }
            });
            this.fetcher.startLoad();
            return;
        }
        // Created once and reused for every RenderManager request, so deliverResult receives the
        // same listener that was registered with the previous request.
        if (this.ratingListener == null) {
            this.ratingListener = new ImageLoader.ImageLoadListener() {
                @Override
                public void onFailure(CacheKey cacheKey, String str2) {
                    LoaderRatingPage.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoaderRatingPage.this.starsImage.setVisibility(View.GONE);
                            LoaderRatingPage.this.ratingText.setText(LoaderRatingPage.RATINGS_UNAVAILABLE_TEXT);
                            LoaderRatingPage.this.showContent();
                        }
                    });
                }

                @Override
                public void onLoaded(CacheKey cacheKey, final byte[] bArr) {
                    LoaderRatingPage.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bArr != null) {
                                LoaderRatingPage.this.setContent(new String(bArr, StandardCharsets.UTF_8));
                            }
                            LoaderRatingPage.this.showContent();
                        }
                    });
                }
            };
        }
        if (this.ratingRequest != null) {
            RenderManager.getInstance().deliverResult(this.ratingRequest, this.ratingListener);
        }
        this.ratingRequest = new HtmlResource(str, null);
        RenderManager.getInstance().requestRender(this.ratingRequest, this.ratingListener);
    }

    /**
     * getIdentifier returns 0 when no resource matches. Exceptions are logged and mapped to -1,
     * and setContent treats both as not found.
     */
    private int resolveResourceId(String str, String str2, String str3) {
        try {
            return getResources().getIdentifier(str, str2, str3);
        } catch (Exception e10) {
            MstrLog.ignoreThrowable(e10);
            return -1;
        }
    }

    protected void showContent() {
        this.container.setVisibility(View.VISIBLE);
        this.spinner.setVisibility(View.GONE);
    }
}
