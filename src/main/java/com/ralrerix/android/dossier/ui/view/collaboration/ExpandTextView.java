/*
 * Shows comment text collapsed to maxLines (3 by default), ending in a clickable "..." followed by
 * a label, and expands to the full text when the label is tapped. Mentions become clickable spans
 * in a medium font, with a background color for mentions of the active user. All the work happens
 * in onMeasure: it lays out the current text with a StaticLayout, then either shows the full
 * highlighted text or replaces it with truncated text and an expand span. It sets the measured
 * height to the total height of the lines kept. Callers provide the text through setCompleteText
 * and the comment and line limit through setComment. The ExpandTextClickListener receives taps on
 * mentions and on the expand label, and through shouldExpand decides whether a comment stays
 * expanded.
 */
package com.ralrerix.android.dossier.ui.view.collaboration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.share.StyledTypefaceSpan;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.TypefaceCache;

import java.util.ArrayList;

/**
 * Customized textView for showing text with long content collapsed and expandable.
 */
public class ExpandTextView extends AppCompatTextView {
    /**
     * Put in front of the label; its length is used so that the clickable span covers only the
     * label and not the dots.
     */
    private String ellipsisMarker = "...";
    ExpandTextClickListener clickListener;
    /**
     * When true, onMeasure asks the listener's shouldExpand whether this comment should be drawn
     * in full even though it has more lines than maxLines.
     */
    private boolean keepExpanded = true;
    /**
     * The marker plus a label, such as "..." followed by the MORE string; this exact string is
     * searched for to find an already truncated text.
     */
    private String ellipsizeText;
    private Notification2 model;
    /**
     * The collapse threshold; once the comment is expanded it becomes Integer.MAX_VALUE, so later
     * measure passes always take the full-text branch.
     */
    private int maxLines = 3;
    /**
     * The untruncated text; the full highlighted text is always rebuilt from this, never from the
     * text currently shown.
     */
    private String completeText;
    private Comment comment;

    public ExpandTextView(Context context) {
        this(context, null);
        setupEllipsis();
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEllipsis();
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupEllipsis();
    }

    /**
     * On measure.
     *
     * @param widthMeasureSpec
     *         the width measure spec
     * @param heightMeasureSpec
     *         the height measure spec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getText() == null) {
            return;
        }
        // Lays out whatever text is currently set, which may be the truncated text from an earlier
        // pass, at the width available inside the horizontal padding.
        StaticLayout staticLayout =
                new StaticLayout(getText(), getPaint(), getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                        Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), 0.0F, true);

        int lineCount = staticLayout.getLineCount();
        boolean isExpanded = false;
        if (keepExpanded && clickListener != null) {
            String commentId = comment == null ? null : comment.getCommentId();
            isExpanded = clickListener.shouldExpand(commentId);
        }

        String ellipsis;
        int lastIndex;
        int end;
        SpannableString spannableString;
        ClickableSpan[] clickableSpans;
        // In this branch the full text is used, unless the text shown is already a truncated
        // version that fills exactly maxLines and still has a clickable span after the marker.
        // Without that check, each measure pass would switch between full and truncated text.
        if (lineCount <= maxLines || isExpanded) {
            int indexOfExpandText = getText().toString().lastIndexOf(ellipsizeText);
            boolean hasClickableSpan = (indexOfExpandText != -1) && (lineCount == maxLines);
            if (hasClickableSpan && ((spannableString = (SpannableString) getText()) == null ||
                    (clickableSpans = spannableString
                            .getSpans(indexOfExpandText, getText().length(), ClickableSpan.class)) == null ||
                    clickableSpans.length == 0)) {
                hasClickableSpan = false;
            }

            if (!hasClickableSpan) {
                setText(gethighlightAtUserOrGrounpSpannable());
            }
        } else {
            // computeTruncatedText relies on getLayout(), which the super.onMeasure call above has
            // just built for the current text.
            Pair<String, Integer> pair = computeTruncatedText(ellipsizeText, maxLines);
            ellipsis = pair.first;
            lastIndex = pair.second;
            setText(buildExpandableSpan(ellipsis, ellipsizeText, lastIndex));
            // The height is then taken from the first maxLines lines only.
            lineCount = maxLines;
        }

        // LinkMovementMethod is what passes taps on to the ClickableSpans; without it neither the
        // mentions nor the expand label respond.
        setMovementMethod(LinkMovementMethod.getInstance());
        end = 0;
        // Example: three lines of 48px each with 8px top and bottom padding give a measured height
        // of 3 * 48 + 16 = 160px; the width stays as super measured it.
        for (int j = 0; j < lineCount; ++j) {
            Rect rect = new Rect();
            staticLayout.getLineBounds(j, rect);
            end += rect.height();
        }

        end += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getMeasuredWidth(), end);
    }

    public void setCompleteText(String text) {
        completeText = text;
        setText(text);
    }

    /**
     * Gets high light at user or grounp spannable.
     *
     * @return the high light at user or grounp spannable
     */
    private SpannableStringBuilder gethighlightAtUserOrGrounpSpannable() {
        return buildHighlightedText(completeText, Integer.MAX_VALUE);
    }

    /**
     * The label gets the marker in front, so "more" becomes "...more".
     */
    public void setEllipsizeText(String text) {
        ellipsizeText = ellipsisMarker + text;
    }

    public void setKeepExpandedWhenScrollBack(boolean keep) {
        keepExpanded = keep;
    }

    public void setOnExpandTextClickListener(ExpandTextClickListener listener) {
        clickListener = listener;
    }

    private void setupEllipsis() {
        ellipsizeText = ellipsisMarker + getContext().getResources().getString(StringResourceIds.MORE);
    }

    /**
     * Measures the unconstrained width of the ellipsis string, then drops characters from the
     * start of line maxLines - 1 until the rest of that line is no wider than the ellipsis. The
     * text before the dropped part is kept and the ellipsis is appended, so it takes the place of
     * a tail at least as wide as itself. Returns the new text and the cut index.
     */
    private Pair<String, Integer> computeTruncatedText(String ellipText, int maxLines) {
        TextView tempTextView = new TextView(getContext());
        tempTextView.setTextSize(getTextSize());
        tempTextView.setText(ellipText);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tempTextView.measure(widthSpec, heightSpec);
        int textWidth = tempTextView.getMeasuredWidth();
        int offset = 0;
        int lastLineEnd = getLayout().getLineEnd(maxLines - 1);
        String tempText;
        String finalText;
        int startOffset = getLayout().getLineStart(maxLines - 1);
        tempTextView = new TextView(getContext());
        tempTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tempTextView.setTextSize(getTextSize());
        offset = getLayout().getLineStart(maxLines - 1);

        tempText = getText().subSequence(startOffset, lastLineEnd).toString();
        int i = 0;
        int lastLength = -1;
        // drop characters from the start of the last line until the rest is no wider than the ellipsis
        for (; i < tempText.length(); i++) {
            String lineCandidate = getText().toString().subSequence(offset + i, lastLineEnd).toString();
            tempTextView.setText(lineCandidate);
            tempTextView.measure(widthSpec, heightSpec);
            int candidateWidth = tempTextView.getMeasuredWidth();
            if (candidateWidth <= textWidth) {
                break;
            }
            lastLength = i;
        }

        // A negative lastLength means the whole last line already fit on the first try, so the
        // entire line is replaced by the ellipsis. Example: the line spans 100 to 140 and the rest
        // of it first fits from offset 125 (i = 25), so lastLength is 24 and the result is text[0,
        // 124] plus the ellipsis, with cut index 124.
        if (lastLength < 0) {
            String lastLineSubstring = getText().toString()
                    .substring(0, getLayout().getLineStart(maxLines - 1));
            finalText = lastLineSubstring + ellipText;
            lastLength = getLayout().getLineStart(maxLines - 1);
        } else {
            finalText = getText().subSequence(0, getLayout().getLineStart(maxLines - 1) + lastLength) + ellipText;
            lastLength += getLayout().getLineStart(maxLines - 1);
        }

        return new Pair<String, Integer>(finalText, lastLength);
    }

    /**
     * Must be called before measuring; both the mention spans and the expand state lookup read the
     * comment, and maxLines sets the collapse threshold.
     */
    public void setComment(Comment comment, int maxLines) {
        this.comment = comment;
        this.maxLines = maxLines;
    }

    /**
     * Example: with "...more" starting at index 124, the clickable span covers 127 to 131, only
     * the label.
     */
    private SpannableStringBuilder buildExpandableSpan(final String text, final String ellipText, int textLength) {
        SpannableStringBuilder textSpan = buildHighlightedText(text, textLength);
        int startIndex = text.lastIndexOf(ellipText);
        ClickableSpan ellipsizeSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The listener receives the comment id, or null when there is no comment, before
                // the view switches to the full text.
                if (clickListener != null) {
                    String id = comment != null ? comment.getCommentId() : null;
                    clickListener.onUserClick(id);
                }

                ExpandTextView.this.setLayoutParams(ExpandTextView.this.getLayoutParams());
                setText(gethighlightAtUserOrGrounpSpannable());
                if (comment != null && comment.hasMentions()) {
                    setMovementMethod(LinkMovementMethod.getInstance());
                }

                // Raising both the TextView limit and the field means the next onMeasure takes the
                // full-text branch and never truncates this view again.
                setMaxLines(Integer.MAX_VALUE);
                ExpandTextView.this.maxLines = Integer.MAX_VALUE;
                setEllipsize(null);
                invalidate();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Resources res = getContext().getResources();
                int color = res.getColor(ColorRes.color_primary_theme);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };
        textSpan.setSpan(ellipsizeSpan, startIndex + ellipsisMarker.length(), startIndex + ellipText.length(), 0);

        return textSpan;
    }

    /**
     * When textLength is Integer.MAX_VALUE the builder starts from completeText and the text
     * argument is ignored. Mention spans are clipped at textLength, so no span runs past the cut.
     */
    private SpannableStringBuilder buildHighlightedText(String text, int textLength) {
        SpannableStringBuilder spannableStringBuilder =
                new SpannableStringBuilder(textLength == Integer.MAX_VALUE ? completeText : text);
        ArrayList<Comment.Mention> mentions = comment != null ? comment.getAllMentions() : null;
        int mentionCount = (mentions == null) ? 0 : mentions.size();
        for (int j = 0; j < mentionCount; j++) {
            final Comment.Mention mention = mentions.get(j);
            final int start = mention.getStartOffset();
            int end = mention.getEndOffset();
            // The loop stops at the first mention starting at or past the cut, so any mention
            // listed after it is left unstyled.
            if (start >= textLength) {
                // this mention starts beyond the current text
                break;
            }

            final boolean isMine = isCurrentUserComment(mention);
            // The end offset is treated as inclusive: a mention from 10 to 14 gets a span from 10
            // to 15, or from 10 to 13 if textLength is 13.
            end = Math.min(end + 1, textLength);
            ClickableSpan commentSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (clickListener != null) {
                        clickListener.onItemClick(mention);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    int color = getContext().getResources().getColor(ColorRes.color_primary_text);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                    if (isMine) {
                        int bgColor = getContext().getResources().getColor(ColorRes.collaboration_embeded_color);
                        ds.bgColor = bgColor;
                    }
                }
            };

            spannableStringBuilder.setSpan(commentSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            applyFontSpan(spannableStringBuilder, mention.getStartOffset(), end);
        }
        applyIconSpans(model, spannableStringBuilder);
        return spannableStringBuilder;
    }

    private SpannableStringBuilder applyFontSpan(SpannableStringBuilder ssb, int start, int end) {
        // Start offsets outside the text are skipped, leaving the builder as it was.
        if (ssb != null && getContext() != null && start > -1 && start < ssb.length()) {
            Resources res = getContext().getResources();
            Typeface typefaceMedium = Typeface
                    .create(res.getString(StringResourceIds.font_family_medium), Typeface.NORMAL);
            StyledTypefaceSpan fontSpan = new StyledTypefaceSpan("", typefaceMedium);
            ssb.setSpan(fontSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * For each mention of the model, the first character gets the icon font, and the theme color
     * runs from the start to endOffset + 1. Example: start 5 and endOffset 12 give the icon font
     * on 5 to 6 and the color on 5 to 13.
     */
    private void applyIconSpans(Notification2 model, SpannableStringBuilder ssb) {
        if (model == null || ssb == null) {
            return;
        }
        Typeface iconFont = TypefaceCache
                .getCachedTypeface(getContext(), getContext().getResources().getString(StringResourceIds.icon_font_file_name));
        ArrayList<Comment.Mention> mentions = model.getCommentMentions();
        if (mentions == null) {
            return;
        }
        int mentionsCount = mentions.size();
        for (int i = 0; i < mentionsCount; i++) {
            Comment.Mention mention = mentions.get(i);
            int offset = 1;
            int start = mention.getStartOffset();
            int end = start + offset;
            int fontColor = getContext().getResources().getColor(ColorRes.color_primary_theme);
            ForegroundColorSpan fontSpan = new ForegroundColorSpan(fontColor);

            ssb.setSpan(new StyledTypefaceSpan("", iconFont), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(fontSpan, start, end + mention.getEndOffset() - start,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * True only when the mention's definition equals the active user's id; a missing user, missing
     * id or null definition gives false.
     */
    private boolean isCurrentUserComment(final Comment.Mention mention) {
        if (mention == null) {
            return false;
        }

        User activeUser = SessionUtils.getActiveUser();
        String activeUserId = activeUser == null ? null : activeUser.getUserId();
        String definition = mention.getDefinition();
        return definition != null && definition.equals(activeUserId);
    }

    public interface ExpandTextClickListener {
        /**
         * When user clicks mention span.
         *
         * @param mention
         *         the mention
         */
        void onItemClick(Comment.Mention mention);

        /**
         * When user clicks the "more..." to expand collapsed comment.
         *
         * @param id
         *         the comment id
         */
        void onUserClick(String id);

        /**
         * Asked during measuring, and only while keepExpanded is true, whether the comment with
         * this id (null if no comment is set) should be shown in full.
         */
        boolean shouldExpand(String id);
    }
}
