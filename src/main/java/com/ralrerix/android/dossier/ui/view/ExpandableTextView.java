/*
 * Renders comment text as styled spans: every occurrence of each mention's text is set in a medium
 * typeface, and mentions of the signed-in user are also highlighted. setModel must come before
 * buildSpannable or setTextForContent, because the mention lists come from the stored
 * Notification2 and its Comment. After the text mentions, the notification's own mention offsets
 * get an icon-font first character and a theme-colored range. The content TextView shows the
 * result, and moreLess starts labelled with the COMMENT_MORE string.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.share.StyledTypefaceSpan;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.TypefaceCache;

import java.util.ArrayList;

public class ExpandableTextView extends LinearLayout {
    private TextView content;
    private TextView moreLess;
    private Comment collabModel;
    private Notification2 embedModel;

    public ExpandableTextView(Context context) {
        super(context);
        init(null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LinearLayout.inflate(getContext(), LayoutRes.expandable_text_view_layout, this);

        this.content = (TextView) findViewById(ViewIds.content);
        this.moreLess = (TextView) findViewById(ViewIds.moreLess);

        this.moreLess.setText(getResources().getString(StringResourceIds.COMMENT_MORE));
    }

    public void setModel(Notification2 embedModel, int contentViewWidth){
        this.embedModel = embedModel;
        // The comment is taken from the notification here, so a null notification clears both
        // models.
        this.collabModel = embedModel != null ? embedModel.getComment() : null;
    }

    public TextView getContent() {
        return content;
    }

    public TextView getMoreLess() {
        return moreLess;
    }

    public void setContent(TextView content) {
        this.content = content;
    }

    public void setText(SpannableStringBuilder ssb){
        this.content.setText(ssb);
    }

    public void setTextForContent(String message){
        SpannableStringBuilder ssb = buildSpannable(message);
        this.setText(ssb);
    }

    /**
     * The content parameter is a String and hides the TextView field of the same name, so the
     * searches below run on the raw message.
     */
    public SpannableStringBuilder buildSpannable(String content) {
        SpannableStringBuilder messageText = new SpannableStringBuilder(content);
        ArrayList<Comment.Mention> collabMentions = null;
        if (collabModel != null) {
            collabMentions = collabModel.getAllMentions();
        }

        int highlightColor = getContext().getResources().getColor(ColorRes.collaboration_embeded_color);
        // With no collaboration model or no mentions the loop is skipped, and only icon spans can
        // be added.
        int size = collabMentions == null ? 0 : collabMentions.size();
        for (int i = 0; i < size; i++) {
            boolean cur = isCurrentUserMention(collabMentions.get(i));
            String text = collabMentions.get(i).getText();
            // Finds every occurrence of the mention text, not just one. For example, with the text
            // "@Ann" and the message "@Ann and @Ann", the spans cover 0–4 and 9–13.
            int pos = content.indexOf(text, 0);
            while (pos != -1) {
                if (cur) {
                    messageText.setSpan(new BackgroundColorSpan(highlightColor), pos, pos + text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                applyBoldSpan(messageText, pos, pos + text.length());
                // Resumes after the end of the match, so overlapping occurrences are not found
                // again.
                pos = content.indexOf(text, pos + text.length());
            }
        }

        applyIconSpans(embedModel, messageText);
        return messageText;
    }

    private SpannableStringBuilder applyBoldSpan(SpannableStringBuilder ssb, int start, int end) {
        // Leaves the builder untouched when start is -1 or at or beyond the text length.
        if (ssb == null || getContext() == null || start <= -1 || start >= ssb.length())
            return ssb;

        // Uses the font family named by the font_family_medium string resource, in its normal
        // style.
        Typeface boldTypeface = Typeface.create(getContext().getResources().getString(StringResourceIds.font_family_medium), Typeface.NORMAL);
        ssb.setSpan(new StyledTypefaceSpan("", boldTypeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private void applyIconSpans(Notification2 form, SpannableStringBuilder ssb) {
        if (form == null || ssb == null) return;

        Typeface iconfont = TypefaceCache.getCachedTypeface(getContext(), getContext().getResources().getString(StringResourceIds.icon_font_file_name));
        ArrayList<Comment.Mention> mentions = form.getCommentMentions();
        if (mentions == null) return;

        for (int i = 0; i < mentions.size(); i++) {
            Comment.Mention mention = mentions.get(i);
            int s = mention.getStartOffset();
            // The end offset is treated as inclusive, hence the +1. A mention with offsets 4 and 9
            // gets the icon font on [4,5) and the color on [4,10).
            int e = mention.getEndOffset() + 1;
            StyledTypefaceSpan sp = new StyledTypefaceSpan("", iconfont);
            ssb.setSpan(sp, s, s + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(ColorRes.color_primary_theme));
            ssb.setSpan(foregroundColorSpan, s, e, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private boolean isCurrentUserMention(Comment.Mention mention) {
        if (mention == null) return false;

        // Matches the mention's definition against the signed-in user's id. The result is false
        // when there is no active user or the definition is null.
        User cu = SessionUtils.getActiveUser();
        String myUserId = cu == null ?null : cu.getUserId();
        String mentionUserId = mention.getDefinition();
        return mentionUserId != null && mentionUserId.equals(myUserId);
    }


}
