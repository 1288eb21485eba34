/*
 * Runs the annotation surface: it shows the document image and keeps the list of comments and the
 * tool objects. The layout sends touches to whichever tool is active. Tools call back into this
 * fragment to start, extend and end strokes, add or remove comments, and find elements. Strokes go
 * to an AnnotationManager target, which is the popup of the newest comment or else the image's own
 * manager. The options menu is rebuilt from the active tool.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class AnnotationFragment extends Fragment {
    private HorizontalScrollView scrollView;
    private InitialMode defaultTool;
    private ToolMode selectTool;
    private AnnotationFragmentLayout rootLayout;
    private AnnotationMode activeTool;
    private DocumentImageView imageView;
    private RelativeLayout contentLayout;
    private FreehandTool freehandTool;
    private CommentTool commentTool;
    /**
     * Receives stroke points; beginStroke reassigns it, so continueDrawing and onStrokeEnd must
     * follow a beginStroke call.
     */
    private AnnotationManager drawingGroupHelper;
    /**
     * Kept in creation order; the last comment is treated as topmost in hit tests and as the
     * stroke target.
     */
    private List<CommentAnnotation> comments = new ArrayList<CommentAnnotation>();

    public AnnotationMode getFreehandTool() { return freehandTool; }
    public ToolMode getSelectTool() { return selectTool; }
    public AnnotationMode getDefaultTool() { return defaultTool; }
    public AnnotationFragmentLayout getRootLayout() { return rootLayout; }
    public AnnotationMode getActiveTool() { return activeTool; }

    public boolean hasAnnotations() {
        return comments.size() > 0 || imageView.hasDrawingGroups();
    }

    public void cancelActiveTool() {
        activeTool.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        rootLayout =
                (AnnotationFragmentLayout)
                inflater.inflate(LayoutRes.annotation_fragment, parent, false);
        rootLayout.setBackgroundColor(getResources().getColor(ColorRes.color_hint));
        rootLayout.setFragment(this);

        scrollView = (HorizontalScrollView) rootLayout.findViewById(ViewIds.horizonal_scroll_view);
        contentLayout = (RelativeLayout) rootLayout.findViewById(ViewIds.relative_layout);

        imageView = (DocumentImageView) rootLayout.findViewById(ViewIds.doc_image);
        // The image extra is used as a file path and decoded at full size into the view.
        imageView.setImageDrawable(
                new BitmapDrawable(getResources(), BitmapFactory.decodeFile(((AnnotationActivity)getActivity()).getImageUri())));
        imageView.setWillNotDraw(false);
        drawingGroupHelper = imageView.getDrawingGroupHelper();

        defaultTool = new InitialMode(this);
        AnnotationActivity activity = (AnnotationActivity)getActivity();
        defaultTool.setDocumentName(activity.getDocumentName());
        defaultTool.setLayoutName(activity.getLayoutName());
        freehandTool = new FreehandTool(this);
        commentTool = new CommentTool(this);
        selectTool = new ToolMode(this);

        // Runs after every tool is built, because the initial tool's action bar setup may refer to
        // them.
        setActiveTool(defaultTool);

        return rootLayout;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is left untouched until onCreateView has set an active tool.
        if (activeTool != null) {
            super.onPrepareOptionsMenu(menu);
            activeTool.populateMenu(menu);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void addStrokePoint(PointF location) {
        drawingGroupHelper.continueDrawing(location);
    }

    /**
     * Points beyond the image's right or bottom edge are rejected, and so is any point on a
     * comment. Comments are scanned from newest to oldest, and the first hit stops the scan.
     */
    public boolean canAddAt(PointF p) {
        if (p.x > imageView.getWidth() || p.y > imageView.getHeight()) {
            return false;
        }
        CommentAnnotation blockingComment = null;
        for (int i = comments.size() - 1; i >= 0; --i) {
            CommentAnnotation comment = comments.get(i);
            CommentAnnotation hit = comment.hitComment(p);
            if (hit != null) {
                blockingComment = hit;
                break;
            }
        }

        return blockingComment == null;
    }

    /**
     * With comments A then B, the stroke goes into B's popup; with none, it goes onto the image
     * itself.
     */
    public void beginStroke(PointF location) {
        CommentAnnotation parent =
                comments.size() > 0 ? comments.get(comments.size() - 1) : null;
        drawingGroupHelper = parent != null ? parent.getPopup() : imageView.getDrawingGroupHelper();
        drawingGroupHelper.beginDrawing(location);
    }

    /**
     * Each comment's popup is refreshed before its view is removed; the options menu is then
     * invalidated because the available actions may depend on whether annotations exist.
     */
    public void clearAnnotations() {
        for (CommentAnnotation comment : comments) {
            comment.refreshPopup();
            contentLayout.removeView(comment.getView());
        }

        comments.clear();
        imageView.resetDrawing();

        requireActivity().invalidateOptionsMenu();
    }

    public void endStroke() {
        drawingGroupHelper.onStrokeEnd();
    }

    public AnnotationMode getCommentTool() { return commentTool; }

    /**
     * Comments are searched newest first, and image-level drawings only after that. The image
     * helper is queried directly, not the current stroke target.
     */
    public AnnotationElement findElementAt(PointF p) {
        for (int i = comments.size() - 1; i >= 0; --i) {
            CommentAnnotation comment = comments.get(i);
            AnnotationElement e = comment.findAt(p);
            if (e != null) {
                return e;
            }
        }

        return imageView.getDrawingGroupHelper().findDrawingAt(p);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (activeTool.onMenuItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds horizontal scroll to x and vertical scroll to y; for example (10,20) with scrollX 100
     * and scrollY 50 gives (110,70).
     */
    public PointF toScrollCoordinates(PointF p) {
        return new PointF(p.x + scrollView.getScrollX(), p.y + rootLayout.getScrollY());
    }

    /**
     * Each switch reconfigures the action bar for the new tool.
     */
    public void setActiveTool(AnnotationMode tool) {
        activeTool = tool;
        activeTool.setupActionBar();
    }

    /**
     * The removed comment's drawings are merged into the layer below it. Removing the comment at
     * index 2 merges into the popup of index 1, while index 0, or a comment not in the list
     * (indexOf -1), merges into the image's manager.
     */
    public void removeComment(CommentAnnotation comment) {
        AnnotationManager popup;

        int currentId = comments.indexOf(comment);
        if (currentId > 0) {
            popup = comments.get(currentId - 1).getPopup();
        } else {
            popup = imageView.getDrawingGroupHelper();
        }

        comments.remove(comment);
        contentLayout.removeView(comment.getView());
        popup.mergeFrom(comment.getPopup());
    }

    /**
     * New comments go to the end of the list, becoming topmost and the target for later strokes.
     */
    public CommentAnnotation addComment(PointF location) {
        CommentAnnotation comment = new CommentAnnotation(this, contentLayout, location);
        comments.add(comment);
        return comment;
    }
}
