/*
 * Backs a RecyclerView list of collaboration comments, where a null entry at the end serves as a
 * loading row while a page is fetched. Comments enter through setComments, applyComments (pages
 * placed relative to an anchor comment) and updateComment/updateCommentByKey (single edits).
 * loadMore asks the controller for the next page when the user nears an edge and appends the
 * placeholder, which applyComments strips when results arrive. Binding fills in author names,
 * sometimes through a background user lookup, and allows swipe-to-delete only on the current
 * user's own comments while connected. A delete removes the row at once and queues the comment in
 * pendingComments, and onCommentResponse dequeues it and restores it if the server refuses.
 */
package com.ralrerix.android.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.view.collaboration.ExpandTextView;
import com.ralrerix.android.dossier.ui.view.notification.RightVerticalLineLinearLayout;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class CollaborationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate comment rows and to format relative times.
     */
    Context context;
    /**
     * Set in onAttachedToRecyclerView and null before that; loadMore, closeOtherSwipes,
     * debounceClicks and the delete handler all read it.
     */
    RecyclerView recyclerView;
    /**
     * Rows in display order. loadMore(true) anchors on index 0 to ask for newer comments, so newer
     * comments sit toward the top. getComments hands out this same list.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    /**
     * Adapter position whose mask fades once when bound, or -1 for none. The fade resets it to -1
     * when it ends, so a later rebind does not replay it.
     */
    private int highlightedPosition = -1;
    /**
     * Global switch that is ANDed into each row's swipe permission in updateSwipeState. It starts
     * false, so no row swipes until setSwipeEnabled(true) is called.
     */
    private boolean swipeEnabled = false;
    CollaborationPanelController controller;
    /**
     * Cleared by debounceClicks and set again 500 ms later; delete taps are ignored while it is
     * false.
     */
    private boolean clickEnabled = true;
    /**
     * Replies are matched to the head of this queue, not by id, so it relies on replies arriving
     * in the order the deletes were sent. Every access is wrapped in synchronized on the queue
     * itself.
     */
    Queue<Comment> pendingComments = new LinkedBlockingQueue<>();//pending delete comment
    /**
     * Keys of texts the user expanded, kept across rebinds so a recycled row reopens expanded;
     * only clearExpandedTexts empties it.
     */
    private HashSet<String> expandedTexts = new HashSet<>();


    public CollaborationAdapter(Context context, CollaborationPanelController controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * Blocks clicks for 500 ms so a double tap can't start two deletes. This needs recyclerView,
     * which is only set once onAttachedToRecyclerView(RecyclerView) has run.
     */
    private void debounceClicks() {
        clickEnabled = false;
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 500l);
    }

    /**
     * Returns the adapter position of the first laid-out child, or 0 when there are no children.
     * Callers subtract it to turn an adapter position into a child index; with a first child at
     * 12, position 15 is child 3.
     */
    private int getFirstVisiblePosition() {
        if (recyclerView.getChildCount() == 0) return 0;
        return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
    }

    /**
     * Walks the visible positions, maps each to a child index by subtracting the first one, and
     * closes every SwipeLayout except the one at position. With first 4, last 7 and position 6,
     * children 0, 1 and 3 are closed.
     */
    private void closeOtherSwipes(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        for (int i = first; i <= last; i++) {
            View option = recyclerView.getChildAt(i - first);
            if (i != position && option instanceof SwipeLayout) {
                ((SwipeLayout) option).close();
            }
        }
    }

    /**
     * Returns the live list, so changes made through it trigger no notify calls.
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    @Override
    public int getItemCount() {
        // The placeholder is a list entry, so it counts here as an item.
        return comments == null ? 0 : comments.size();
    }

    /**
     * Triggers when the last visible position is within 5 of the list size and fewer items are
     * held than the controller's total. With size 20, a last visible position of 16 gives 20 <= 21
     * and loads; a position of 14 gives 20 <= 19 and does nothing.
     */
    public void loadMore(boolean toTop) {
        int position = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if (comments.size() <= position + 5 && getItemCount() < controller.getCommentCountValue()) {//close to the end and more comments are available
            int direction = CollaborationPanelController.LOAD_NEWER;
            // toTop anchors on the first entry and keeps LOAD_NEWER; otherwise it anchors on the
            // last entry and switches to LOAD_OLDER.
            Comment anchor = toTop ? comments.get(0) : comments.get(getItemCount() - 1);

            if (!toTop) direction = CollaborationPanelController.LOAD_OLDER;
            // Only an accepted request gets the placeholder, and it is always appended at the end,
            // even for toTop.
            if (controller.requestComments(anchor, direction, false)) {
                addLoadingPlaceholder(null);
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    /**
     * updateSwipeState reads the flag only while binding, so every row is rebound to apply the new
     * value.
     */
    public void setSwipeEnabled(boolean enable) {
        this.swipeEnabled = enable;
        notifyDataSetChanged();
    }

    /**
     * Sends no notify, so rows already bound keep their expansion until they are rebound.
     */
    public void clearExpandedTexts() {
        this.expandedTexts.clear();
    }

    // a null entry is the loading placeholder
    @Override
    public int getItemViewType(int position) {
        if (comments.get(position) == null) return 1;
        return 0;
    }

    /**
     * A new listener is made for each bind. Only onStartOpen acts: it closes the other visible
     * open rows, so opening one row shuts the rest on screen.
     */
    public SwipeLayout.SwipeListener createSwipeListener() {
        return new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                closeOtherSwipes(recyclerView.getChildAdapterPosition(layout));
            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float velocityX, float velocityY) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int offsetX, int offsetY) {

            }
        };
    }

    /**
     * Sends no notify; the highlight shows the next time that position is bound.
     */
    public void setHighlightedPosition(int position) {
        this.highlightedPosition = position;
    }

    /**
     * Linear search by id that skips the placeholder; a null id or an empty list gives false.
     */
    public boolean containsComment(String commentId) {
        if (commentId == null || comments == null || comments.size() < 1) return false;

        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i) != null && commentId.equals(comments.get(i).getCommentId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or empty keys never count as expanded.
     */
    boolean isExpanded(String key) {
        if (TextUtils.isEmpty(key)) return false;

        return expandedTexts.contains(key);
    }

    /**
     * Handles the server reply to a delete, which answers the oldest pending comment: it leaves the
     * queue, and on failure is put back at the index findInsertIndex gives. A null message or an
     * empty queue changes nothing.
     */
    public void onCommentResponse(JSONObject msg) {
        if (msg == null) return;

        synchronized (pendingComments) {
            if (pendingComments.size() < 1) return;

            // optBoolean gives false when the key is missing, so a reply without "success" counts
            // as a failure and the comment is restored.
            boolean success = msg.optBoolean("success");
            Comment comment = pendingComments.poll();
            if (!success) {
                // findInsertIndex gives -1 only for a null comment; otherwise the index lies
                // between 0 and the current size.
                int position = findInsertIndex(comment);
                if (position > -1) {
                    comments.add(position, comment);
                    notifyItemInserted(position);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null for any view type other than 0 or 1.
        RecyclerView.ViewHolder holder = null;

        // View types must match what getItemViewType(int) returns: 0 for a comment, 1 for the placeholder.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(LayoutRes.collaboration_list_item_in_phone, viewGroup, false);
            holder = new CommentViewHolder(itemView);
        } else if (viewType == 1) {
            // The placeholder is inflated with the parent's context, not the stored one.
            View loading = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.dossier_notification_fetch_loading, viewGroup, false);
            holder = new LoadingViewHolder(loading);
        }

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the scroll, swipe and click helpers can reach the list and its layout manager.
        this.recyclerView = recyclerView;
    }

    private void animateHighlight(final int position, final CommentViewHolder holder) {
        // Only the highlighted position fades its mask. Every other row hides the mask so a
        // recycled view does not carry it over.
        if (highlightedPosition == position && highlightedPosition != -1) {
            // The mask fades from its current alpha to 0 over 3000 ms. It becomes visible at the
            // start and is hidden at the end.
            holder.maskView.animate()
                    .alpha(0)
                    .setDuration(3000)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            holder.maskView.setVisibility(View.VISIBLE);
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            holder.maskView.setVisibility(View.GONE);
                            highlightedPosition = -1;
                        }
                    })
                    .start();
        } else {
            holder.maskView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, final int position) {
        // Comment rows get full binding; the placeholder row only starts its spinner.
        if (vH instanceof CommentViewHolder) {
            CommentViewHolder holder = (CommentViewHolder) vH;
            final Comment comment = comments.get(position);

            Long elapsed = System.currentTimeMillis() - comment.getDate().getTime();

            // The unread marker is always cleared for rows in this list.
            holder.surfaceView.setUnRead(false);
            holder.timeText.setText(RelativeTimeFormatter.formatRelativeTime(comment.getDate(), context));

            holder.detailText.setComment(comment, 3);
            // shouldExpand reads expandedTexts and onUserClick adds to it, so expansion follows
            // the key rather than the recycled view.
            holder.detailText.setOnExpandTextClickListener(new ExpandTextView.ExpandTextClickListener() {
                @Override
                public void onItemClick(Comment.Mention mention) {}

                @Override
                public boolean shouldExpand(String key) {
                    return isExpanded(key);
                }

                @Override
                public void onUserClick(String key) {
                    expandedTexts.add(key);
                }
            });

            // The full message is set after setComment, then the view is laid out again to measure
            // the new text.
            holder.detailText.setCompleteText(comment.getMessage());
            holder.detailText.requestLayout();


            bindCommentDetails(comment, holder);

            // The previous listener is kept in the view's tag so it can be removed first; without
            // this, each rebind would stack one more listener on the recycled SwipeLayout.
            holder.swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) holder.swipeLayout.getTag());
            holder.swipeLayout.setTag(createSwipeListener());
            holder.swipeLayout.addSwipeListener((SwipeLayout.SwipeListener) holder.swipeLayout.getTag());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The debounce starts before the connectivity check, so refused taps are
                    // throttled too.
                    if (!clickEnabled) return;

                    debounceClicks();
                    if (!com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable()) {
                        return;
                    }

                    // The position is read at click time because the bound position can be stale
                    // after inserts or removals; NO_POSITION means the row is already leaving.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    Comment comment = comments.get(adapterPosition);
                    String commentUserId = comment.getUserDssId();
                    String userId = CollaborationManager.getInstance().getCurrentUserId();
                    int firstViewIndex = adapterPosition - getFirstVisiblePosition();
                    View target = recyclerView.getChildAt(firstViewIndex);

                    // A tap on someone else's comment does nothing beyond the debounce.
                    if (commentUserId != null && userId != null && commentUserId.equals(userId)) {//if user is the comment author
                        // The queue push and the list removal share the lock that
                        // onCommentResponse takes, so a reply is never handled between the two
                        // steps.
                        synchronized (pendingComments) {
                            pendingComments.offer(comment);
                            comments.remove(comment);
                        }

                        // The rows after the removed one are rebound so their positions refresh;
                        // removing index 2 from 10 items leaves 9 and rebinds positions 2 to 8.
                        notifyItemRemoved(adapterPosition);
                        notifyItemRangeChanged(adapterPosition, comments.size() - adapterPosition);

                        // The server call goes out after the local removal, and its outcome comes
                        // back through onCommentResponse.
                        CollaborationManager.getInstance().deleteComment(comment);
                    }
                }
            });

            // Highlight and swipe state are applied last, once the row's content is bound.
            animateHighlight(position, holder);
            updateSwipeState(position, holder.swipeLayout);

        } else if (vH instanceof LoadingViewHolder) {
            LoadingViewHolder holder = (LoadingViewHolder) vH;
            holder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Dims whichever avatar view is showing to 40% when collaboration is not connectable, and sets
     * it back to full opacity otherwise.
     */
    private void updateAvatar(CommentViewHolder holder) {
        if (holder == null) return;

        // Chooses profileText when it is visible and the default avatar otherwise, so the result
        // depends on the visibility set just before in bindCommentDetails.
        View avatar = holder.profileText.getVisibility() == View.VISIBLE ? holder.profileText : holder.defaultAvatar;

        if (com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable()) {
            avatar.setAlpha(1.0f);
        } else {
            avatar.setAlpha(0.4f);
        }
    }

    /**
     * Swipe is on only when the service is connectable, the comment's author equals the active
     * user, the app is not in offline mode and the global swipe switch is on.
     */
    private void updateSwipeState(int position, SwipeLayout layout) {
        if (layout == null) return;

        // Assumes a real comment at this position; it is called only for comment rows.
        String commentUserId = comments.get(position).getUserDssId();
        User user = SessionUtils.getActiveUser();
        String userId = user == null ? null : user.getUserId();

        boolean canSwipe = false;
        if (com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable() && commentUserId != null && userId != null && commentUserId.equals(userId)) {//if user is the comment author
            canSwipe = true;
        }
        canSwipe = canSwipe & !MstrApplication.getInstance().getAppConfig().getGeneralSettings().isInOfflineMode();
        canSwipe = canSwipe & swipeEnabled;

        layout.setSwipeEnabled(canSwipe);
    }

    /**
     * First strips a trailing placeholder. A null anchor then replaces the whole list; otherwise
     * the anchor is located with indexOf in both lists.
     */
    public void applyComments(List<Comment> newComments, Comment anchorComment, int location) {
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }

        // After the removal getItemCount() equals the old last index. With 11 entries and the
        // placeholder at 10, the list drops to 10 and index 10 is reported removed.
        if (getItemCount() > 0 && comments.get(getItemCount() - 1) == null) {
            comments.remove(getItemCount() - 1);
            notifyItemRemoved(getItemCount());
        }

        // The placeholder goes even when the page is empty, so an empty load still clears the
        // spinner.
        if (newComments == null || newComments.size() < 1) return;

        if (anchorComment == null) {//no anchor, replace the whole list
            this.comments.clear();
            this.comments.addAll(newComments);
            notifyDataSetChanged();
        } else {
            //anchor positions in the new and the current list
            int anchorIndex = newComments.indexOf(anchorComment);
            int insertIndex = comments.indexOf(anchorComment);

            //if contains, then remove it from newComments
            if ((location == CollaborationPanelController.LOAD_NEWER
                    || location == CollaborationPanelController.LOAD_OLDER)
                    && anchorIndex > -1 && insertIndex > -1) {
                newComments.remove(anchorIndex);
            }

            // Newer comments are prepended as a block, so a ranged insert is enough.
            if (location == CollaborationPanelController.LOAD_NEWER) {
                comments.addAll(0, newComments);
                notifyItemRangeInserted(0, newComments.size());

            } else if (location == CollaborationPanelController.LOAD_AROUND) {
                if (anchorComment != null) {
                    if (insertIndex > -1) {
                        // frontAppend holds when the new list has more items before the anchor;
                        // the extra anchorIndex - insertIndex items are prepended. backAppend is
                        // computed before that prepend changes the sizes.
                        boolean frontAppend = insertIndex < anchorIndex;
                        boolean backAppend = comments.size() - (insertIndex + 1) < newComments.size() - (anchorIndex + 1);
                        if (frontAppend) {
                            List<Comment> head = newComments.subList(0, anchorIndex - insertIndex);
                            comments.addAll(0, head);
                        }
                        if (backAppend) {
                            int size1 = newComments.size();
                            int size2 = comments.size();
                            // The start index is computed after the prepend. With current
                            // [a,b,X,c] and X at 5 of 9 new items, 3 items are prepended, X moves
                            // to 5 of 7, and the tail starts at 5 + (7 - 5) = 7, adding new items
                            // 7 and 8.
                            List<Comment> tail = newComments.subList(anchorIndex + (comments.size() - comments.indexOf(anchorComment)), newComments.size());
                            comments.addAll(tail);

                        }
                        notifyDataSetChanged();
                    } else {
                        // When the anchor is not shown at all, the whole batch goes on top.
                        comments.addAll(0, newComments);
                        notifyDataSetChanged();
                    }
                }

            } else if (location == CollaborationPanelController.LOAD_OLDER) {
                // Older comments are appended at the bottom.
                comments.addAll(newComments);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A null entry stands for the loading row; getItemViewType(int) reports it as type 1.
     */
    private void addLoadingPlaceholder(Comment ignore) {
        if (comments == null) {
            comments = new ArrayList<>();
        }

        comments.add(null);
    }

    /**
     * Finds the comment with indexOf, so matching uses Comment.equals. A delete removes a match if
     * there is one. An update swaps in the passed object at the same index, or puts an unmatched
     * comment with a non-empty id on top; an unmatched comment without an id is ignored.
     */
    public void updateComment(Comment comment, boolean toDelete) {
        if (comment == null) return;
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }

        int position = comments.indexOf(comment);
        if (toDelete) {
            if (position > -1) {
                comments.remove(position);
                notifyItemRemoved(position);
            }
        } else {
            if (position > -1) {
                comments.remove(position);

                // The passed instance replaces the old one, so the row shows its newer fields.
                comments.add(position, comment);
                notifyItemChanged(position);
            } else {//new comment
                if (!TextUtils.isEmpty(comment.getCommentId())) {
                    comments.add(0, comment);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Takes the first non-null entry whose id equals the key. If none matches, comment stays null
     * and updateComment returns at once.
     */
    public void updateCommentByKey(String commentKey, boolean toDelete) {
        if (commentKey == null) return;
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }

        Comment comment = null;
        for (int i = 0; i < comments.size(); i++) {
            Comment temp = comments.get(i);
            if (temp == null) continue;

            if (temp.getCommentId() != null && commentKey.equals(temp.getCommentId())) {
                comment = temp;
                break;
            }
        }
        updateComment(comment, toDelete);
    }

    /**
     * Copies the entries into the existing list and sends no notify, so the caller must refresh
     * the view. A null argument just empties the list.
     */
    public void setComments(ArrayList<Comment> comments) {
        if (this.comments == null) {
            this.comments = new ArrayList<>();
        }
        this.comments.clear();
        if (comments != null) {
            this.comments.addAll(comments);
        }
    }

    /**
     * Returns the first index where comment.compareTo(entry) >= 0, or the current size when no
     * entry qualifies; with 3 entries and no match the result is 3, an append.
     */
    protected int findInsertIndex(Comment comment) {
        if (comment == null) return -1;

        int position = -1;
        int i = 0;
        for (; i < getItemCount(); i++) {
            if (comment.compareTo(comments.get(i)) >= 0) {
                position = i;
                break;
            }
        }
        if (i == getItemCount()) {
            position = getItemCount();
        }

        return position;
    }

    /**
     * If the name or initials are missing and the network is reachable, the user is looked up off
     * the UI thread. The names are then written to the comment and the cache, and the views are
     * filled on the UI thread if the holder still shows this comment. Offline, the missing values
     * are shown as they are and the default avatar appears.
     */
    private void bindCommentDetails(final Comment comment, final CommentViewHolder holder) {
        String userNameText = comment.getAuthorName();
        String shortNameText = comment.getShortName();
        boolean isNetworkReachable = MstrApplication.getInstance().isNetworkReachable();

        if ((TextUtils.isEmpty(userNameText) || TextUtils.isEmpty(shortNameText)) && isNetworkReachable) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    // The user lookup runs off the UI thread.
                    final User user = LibraryCache.getInstance().getCurrentState().getUser(comment.getUserDssId());

                    UiThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // By the time the lookup returns, the holder may have been recycled
                            // for another comment, so the views are touched only if it still sits
                            // at this comment's index.
                            int position = holder.getAdapterPosition();
                            boolean shown = position != RecyclerView.NO_POSITION && position == comments.indexOf(comment);
                            if (user != null) {
                                String userNameText = user.getDisplayName();
                                String shortNameText = user.getInitials();
                                // The names go into the comment even when it is not shown, so its
                                // next bind has them and takes the direct path.
                                comment.setAuthorName(userNameText);
                                comment.setShortName(shortNameText);
                                if (!shown) return;
                                holder.defaultAvatar.setVisibility(TextUtils.isEmpty(shortNameText) ? View.VISIBLE : View.GONE);
                                holder.profileText.setVisibility(TextUtils.isEmpty(shortNameText) ? View.GONE : View.VISIBLE);
                                holder.authorNameText.setText(userNameText);
                                holder.profileText.setText(shortNameText);
                            } else if (shown) {
                                holder.defaultAvatar.setVisibility(View.VISIBLE);
                                holder.profileText.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The names are also stored under these keys and the comment is saved for the
                    // current server's key.
                    if (user != null) {
                        comment.putValue("commentAuthorName", user.getDisplayName());
                        comment.putValue("commentShortName", user.getInitials());
                        CollaborationCacheHelper.saveComment(MstrApplication.getInstance().getAppConfig().getCurrentServer().computeKey(), comment);
                    }
                }
            });

        } else {
            // Both names are already known, or the network is down: the views are filled directly.
            holder.authorNameText.setText(userNameText);
            holder.profileText.setText(shortNameText);
            holder.defaultAvatar.setVisibility(TextUtils.isEmpty(shortNameText) ? View.VISIBLE : View.GONE);
            holder.profileText.setVisibility(TextUtils.isEmpty(shortNameText) ? View.GONE : View.VISIBLE);
        }

        // Runs at once on both paths, before any background lookup has finished.
        updateAvatar(holder);


    }

    /**
     * Draws a 1 dp line below each visible row except the last adapter item. The line starts after
     * the padding, avatar width and gap so it lines up with the text, and its opacity follows the
     * row's alpha.
     */
    public static class CommentDividerDecoration extends RecyclerView.ItemDecoration {
        private Paint paint;
        private int strokeWidth;
        private Context context;
        private int lineAlpha;
        private Paint linePaint;

        public CommentDividerDecoration(Context context) {
            this.context = context;
            paint = new Paint();
            strokeWidth = StyleUtils.roundDpToPx(1.f, context);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(context.getResources().getColor(ColorRes.color_secondary_text_20percent));
            // Saves the colour's own alpha so that scaling it per row does not build up from one
            // row to the next.
            lineAlpha = paint.getAlpha();

            linePaint = new Paint();
            linePaint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) view.getLayoutParams();

            // Reserves one stroke width below each row whose layout position is inside the item
            // count.
            if (params.getViewLayoutPosition() < state.getItemCount()) {
                outRect.set(0, 0, 0, (int) paint.getStrokeWidth());
            } else {
                outRect.setEmpty();
            }
        }

        private void drawDividerAt(Canvas c, RecyclerView parent, int index, RecyclerView.State state) {
            View view = parent.getChildAt(index);

            if (view != null) {
                int start = (int) (view.getLeft() + context.getResources().getDimension(DimenRes.dossier_collaboration_list_item_horizontal_padding_new)
                        + context.getResources().getDimension(DimenRes.dossier_collaboration_list_item_image_width_new)
                        + context.getResources().getDimension(DimenRes.dossier_collaboration_list_item_padding_between_image_and_right_text_info_new));
                int end = (int) (view.getRight() - view.getLeft() + context.getResources().getDimension(DimenRes.dossier_collaboration_list_item_horizontal_padding_new));
                // Half the stroke is added below the row's bottom so the line sits centred in the
                // reserved gap.
                int adjustment = (int) (paint.getStrokeWidth() / 2);
                // Scales the base alpha by the row's alpha, so a fading row fades its divider too.
                paint.setAlpha((int) (view.getAlpha() * lineAlpha));

                // The translations are added so the line moves with an animated row.
                float y = view.getBottom() + adjustment + view.getTranslationY();
                c.drawLine(start + view.getTranslationX(), y, end + view.getTranslationX(), y, paint);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            int itemCount = parent.getAdapter().getItemCount();

            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();

            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                // The last adapter item gets no divider.
                if (i == itemCount - 1) {
                    continue;
                }

                // Turns the adapter position into a child index by subtracting the first visible
                // position.
                drawDividerAt(c, parent, i - firstVisibleIndex, state);
            }
        }
    }

    /**
     * Holds only the progress bar of the loading row.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(ViewIds.dossier_notification_laoding_progressbar);
        }
    }

    /**
     * Looks up each view of a comment row once, when the holder is created.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView authorNameText, defaultAvatar, profileText, timeText;
        public SwipeLayout swipeLayout;
        public ExpandTextView detailText;
        public Button deleteButton;
        public RightVerticalLineLinearLayout surfaceView;
        public View maskView;

        public CommentViewHolder(View itemView) {
            super(itemView);

            surfaceView = (RightVerticalLineLinearLayout) itemView.findViewById(ViewIds.dossier_collaboration_surface_view);
            swipeLayout = (SwipeLayout) itemView.findViewById(ViewIds.dossier_collaboration_item_swipe);
            LinearLayout bottomView = (LinearLayout) itemView.findViewById(ViewIds.dossier_collaboration_bottom_view);
            deleteButton = (Button) itemView.findViewById(ViewIds.dossier_collaboration_item_delete_button);

            ImageView image = (ImageView) itemView.findViewById(ViewIds.dossier_collaboration_author_image);
            defaultAvatar = (TextView) itemView.findViewById(ViewIds.dossier_collaboration_user_default_image);
            profileText = (TextView) itemView.findViewById(ViewIds.dossier_collaboration_user_profile_text);
            authorNameText = (TextView) itemView.findViewById(ViewIds.dossier_collaboration_comment_author_name);
            timeText = (TextView) itemView.findViewById(ViewIds.dossier_collaboration_commnet_time);
            detailText = (ExpandTextView) itemView.findViewById(ViewIds.dossier_collaboration_commnet_detail_text);

            // Setting a listener, even an empty one, marks the surface as clickable.
            surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // The overlay that animateHighlight shows and fades.
            maskView = itemView.findViewById(ViewIds.collaboration_comment_mask_when_jumping_from_notification);
        }
    }
}
