/*
 * Renders a cell's HTML as styled text in a TextView. initView sizes the view from the host and
 * measurer, installs the link movement method, then parses the HTML with this object as the
 * ImageHost, so image handlers built with this host register here and refresh the text when their
 * bitmaps arrive. Spans are reinserted in reverse order, URL spans become ClickableSpans that go
 * through openLink, and a highlight span may be turned into padding and a shadow. A layout
 * listener re-sets the text and re-attaches the view whenever the size changes.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.HighlightSpan;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.view.grid.CellFormat;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.util.ArrayList;

public class HtmlTextView extends HtmlView implements ImageHost {
    private MovementMethod movementMethod;

    private MovementTextView textView;
    /**
     * Every handler constructed with this host; release passes the call to each one.
     */
    private ArrayList<HtmlImageHandler> imageHandlers = new ArrayList<HtmlImageHandler>();

    public HtmlTextView(Context context, HtmlHost host) {
        super(host);

        initView(context, host);
    }

    /**
     * After a layout that changes the view's size the text is re-set so image drawables are
     * re-measured, and this view is passed to the host's attachView again.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        private HtmlView host;

        public LayoutChangeListener(HtmlView host) {
            this.host = host;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // Only a change in width or height triggers the work. The relayout that refreshText
            // requests ends here once the size is stable.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop)
                return;

            refreshText();

            HtmlTextView.this.host.attachView(this.host);
        }
    }

    private void refreshText() {
        // Setting the same text again rebuilds the layout, so image drawables with new bounds are
        // measured again.
        CharSequence text = textView.getText();
        textView.setText(text);
        textView.requestLayout();
    };

    @Override
    public void refreshView() {
        // View changes must run on the UI thread, so posting lets image handlers call refreshView
        // from any thread.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshText();
            }
        });
    }

    @Override
    public Resources getResources() {
        return textView.getResources();
    }

    @Override
    public void release() {
        for(int i=0; i<imageHandlers.size(); ++i)
            imageHandlers.get(i).release();
    }

    @Override
    public Point getSize() {
        // Both values are zero until the TextView has been measured.
        return new Point(this.textView.getMeasuredWidth(), this.textView.getMeasuredHeight());
    }

    @Override
    public View getView() {
        return textView;
    }

    @Override
    public CellFormat getCellFormats() {
        return host.getCellFormats();
    }

    @Override
    public Bitmap getFailedImagePlaceHolder() {
        if(this.host != null)
            return host.getFailedImagePlaceHolder();

        return null;
    }

    @Override
    public ViewController getViewerController() {
        if(this.host == null)
            return null;

        return host.getViewerController();
    }

    private class MovementTextView extends TextView {
        public MovementTextView(Context context, HtmlView host) {
            super(context);
        }

        @Override
        public void invalidate() {
            super.invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches go only to the movement method, with the text cast to Spannable; without
            // one, touches are not consumed.
            return movementMethod != null ? movementMethod.onTouchEvent(this, (Spannable)getText(), event) : false;
        }
    }

    private void initView(Context context, HtmlHost host) {
        this.textView = new MovementTextView(context, this);

        // A parent size of -1 becomes WRAP_CONTENT. measureBounds then replaces any negative field
        // with the measurer's bounds minus its paddings and pixel sizes.
        int width = this.host.getParentWidth();
        int height = this.host.getParentHeight();

        if(width == -1)
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(height == -1)
            height = ViewGroup.LayoutParams.WRAP_CONTENT;

        this.width = width;
        this.height = height;

        super.measureBounds();

        // The params use the local values, so a -1 parent size stays WRAP_CONTENT for the view.
        // The measured fields serve images as their percentage base through getWidth and
        // getHeight.
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(width, height);

        this.textView.setLayoutParams(newParams);
        this.textView.setGravity(host.getGravity());

        // A movement method makes the TextView keep its text as a Spannable, which the cast in
        // onTouchEvent relies on.
        movementMethod = HtmlLinkMovementMethod.getInstance();
        this.textView.setMovementMethod(movementMethod);
        
        applyHtml(host.getHtmlString());

        // Old bounds start at zero, so the first layout at a nonzero size fires the listener and
        // attachView is called from there.
        textView.addOnLayoutChangeListener(new LayoutChangeListener(this));

        this.textView.setHorizontallyScrolling(false);
    }

    private void applyHtml(final String source) {
        final CharSequence text = HtmlParser.parse(this, source);

        // A failed parse leaves the text unset.
        if(text == null)
            return;

        SpannableStringBuilder span = new SpannableStringBuilder(text);

        // Remove all spans and set them again in reverse order
        Object[] spans = span.getSpans(0, span.length(), Object.class);
        int[] spanStarts = new int[spans.length];
        int[] spanEnds = new int[spans.length];
        int[] spanFlags = new int[spans.length];
        // Start, end and flags are saved before removal, since a removed span no longer reports
        // its range.
        for (int i = 0; i < spans.length; i++) {
            spanStarts[i] = span.getSpanStart(spans[i]);
            spanEnds[i] = span.getSpanEnd(spans[i]);
            spanFlags[i] = span.getSpanFlags(spans[i]);

            span.removeSpan(spans[i]);
        }

        for (int i = spans.length - 1; i >= 0; i--) {
            span.setSpan(spans[i], spanStarts[i], spanEnds[i], spanFlags[i]);
        }

        // Each URLSpan is swapped for a ClickableSpan over the same range, so taps go to openLink
        // instead of the URLSpan's own handling.
        URLSpan[] urlSpans = span.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            linkifySpan(span, urlSpan);
        }

        HighlightSpan[] hightLightSpan = span.getSpans(0, span.length(), HighlightSpan.class);
        BackgroundColorSpan[] bgSpan = span.getSpans(0, span.length(), BackgroundColorSpan.class);

        // Needs both a highlight span and a background span. The host must be a GridCell3 here. A
        // model style marginLeft of 2 turns the first highlight into padding plus a transparent
        // shadow whose radius is the larger horizontal extent, and drops the first background
        // span. Any other value drops the highlight and keeps the background.
        if(hightLightSpan != null && hightLightSpan.length > 0 && bgSpan != null && bgSpan.length>0) {
            HighlightSpan theSpan = hightLightSpan[0];

            if (((GridCell3) this.host).getmGridCellMeasurer().model.style.marginLeft == 2) {
                this.textView.setPadding(0, theSpan.getTopExtent(), 0, theSpan.getBottomExtent());
                span.removeSpan(bgSpan[0]);

                this.textView.setShadowLayer(theSpan.getRightExtent() > theSpan.getLeftExtent() ? theSpan.getRightExtent() : theSpan.getLeftExtent(), 0, 0, 0);

                this.textView.setPadding(theSpan.getLeftExtent(), theSpan.getTopExtent(), theSpan.getRightExtent(), theSpan.getBottomExtent());
            }
            else {
                span.removeSpan(theSpan);
            }
        }

        this.textView.setText(span);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int toHorizontalPixels(int w) {
        return host.toHorizontalPixels(w);
    }

    @Override
    public void addImageHandler(HtmlImageHandler handler) {
        imageHandlers.add(handler);
    }

    /**
     * The new span copies the URLSpan's range and flags, and it reads the URL from the captured
     * span at click time.
     */
    protected void linkifySpan(SpannableStringBuilder spannableString, final URLSpan span) {
        int start = spannableString.getSpanStart(span);
        int end = spannableString.getSpanEnd(span);
        int flags = spannableString.getSpanFlags(span);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = span.getURL();

                openLink(url, widget);
            }
        }, start, end, flags);

        spannableString.removeSpan(span);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int toVerticalPixels(int h) {
        return host.toVerticalPixels(h);
    }
}
