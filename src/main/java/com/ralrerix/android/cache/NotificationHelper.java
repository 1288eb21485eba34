/*
 * Turns push payloads, offline transactions and data maps into system notifications, posting each
 * id or title at most once while it sits in shownIds. Every entry point builds DossierNames and
 * goes through notifyOnce, which records the id and posts what buildNotifications returns. From
 * API 24 up this is one notification keyed by the id's hash plus a group summary under id 100;
 * below that, all names gathered in pending feed one inbox-style notification under id 100 until
 * clearPending. createBuilder wires a one-shot broadcast to NotificationClickedReceiver, and
 * applyIconAndChannel sets icon, tint and channel.
 */
package com.ralrerix.android.cache;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.ralrerix.android.R;
import com.ralrerix.android.dossier.model.DossierNames;
import com.ralrerix.android.infrastructure.gcm.NotificationClickedReceiver;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationHelper {
    private static NotificationHelper instance;
    /**
     * Filled only on API levels up to M and emptied only by clearPending, so the inbox keeps
     * growing until then.
     */
    private List<DossierNames> pending = new ArrayList<DossierNames>(1);
    /**
     * Entries leave this set only through the type 4 push path.
     */
    private Set<String> shownIds = new HashSet<>();

    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    private void notifyOnce(Context ctx, DossierNames names) {
        if (names == null || shownIds.contains(names.getIdOrTitle())) {
            return;
        }

        // Type 2 also calls ScreenUtils.keepScreenOn before posting.
        if (names.getType() == 2) {
            ScreenUtils.keepScreenOn(ctx);
        }

        // Recorded before posting, so a second call with the same id posts nothing.
        shownIds.add(names.getIdOrTitle());

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        for (Pair<Integer, Notification> info : buildNotifications(ctx, names)) {
            notificationManager.notify(info.first, info.second);
        }
    }

    public void showFromPush(Context ctx, Notification2 notification) {
        if (ctx == null || notification == null) {
            return;
        }

        DossierNames names = DossierNames.fromNotification(notification);

        notifyOnce(ctx, names);

        if (notification.getType() == 4) {
            // Removing the topic's short name lets a later notification whose id equals that name
            // be shown again.
            String id = notification.getTopic().getShortName();
            shownIds.remove(id);
        }
    }

    public void showFromMessage(Context ctx, OfflineTransaction transaction) {
        if (ctx == null || transaction == null) {
            return;
        }

        DossierNames names = DossierNames.fromTransaction(transaction);

        notifyOnce(ctx, names);
    }

    private Notification.Builder buildNotification(Context ctx, DossierNames names) {
        return createBuilder(ctx, names.getText(), names.getDescription(), names.getUrl(), names.getType(), names.getIdOrTitle(), true);
    }

    public void showFromMap(Context ctx, Map<String, String> data) {
        if (ctx == null || data == null) {
            return;
        }

        DossierNames names = DossierNames.fromMap(data);

        // Unsupported maps are dropped only after DossierNames is built, so nothing is recorded in
        // shownIds for them.
        boolean isSupported = PrivilegeManager.getInstance().checkMapPrivilege(data);

        if (!isSupported) {
            return;
        }

        notifyOnce(ctx, names);
    }

    public void clearPending() {
        this.pending.clear();
    }

    public List<Pair<Integer, Notification>> buildNotifications(Context ctx, DossierNames names) {
        List<Pair<Integer, Notification>> notifications = new ArrayList<>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Notification.Builder builder = buildNotification(ctx, names);

            builder.setGroup("dossier_group_key_notify");

            // The id's hash is the notification id, so different ids stack while a repeated id
            // replaces its earlier one.
            notifications.add(Pair.create(names.getIdOrTitle().hashCode(), builder.build()));

            Notification.Builder summaryBuilder = createBuilder(ctx, ctx.getString(R.string.app_name),
                    ctx.getString(R.string.YOU_HAVE_NEW_MESSAGE), names.getUrl(), names.getType(), names.getIdOrTitle(), false);

            summaryBuilder.setGroup("dossier_group_key_notify")
                    .setGroupSummary(true);

            // The summary always uses id 100 and replaces the previous summary; notified false
            // puts it on the default channel without max priority.
            notifications.add(Pair.create(100, summaryBuilder.build()));
        } else {

            pending.add(names);

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            for (DossierNames info : pending) {
                inboxStyle.addLine(info.getDisplayText());
            }

            // Example: three pending names give X_NEW_NOTIFICATIONS formatted with 3, while the
            // inbox lists all three lines.
            String text = pending.size() == 1 ? names.getDisplayText() : String.format(ctx.getString(R.string.X_NEW_NOTIFICATIONS), pending.size());

            Notification.Builder builder = createBuilder(ctx, text, names.getDescription(), names.getUrl(), names.getType(), names.getIdOrTitle(), true);

            builder.setStyle(inboxStyle);

            notifications.add(Pair.create(100, builder.build()));
        }

        return notifications;
    }

    private Notification.Builder createBuilder(Context ctx, String text, String description, String detailsId, int type, String id, boolean notified) {
        Intent intent = new Intent(ctx, NotificationClickedReceiver.class);
        // The URL is attached only when detailsId is non-null, and id and type only when id is
        // also non-empty.
        if (detailsId != null) {
            intent.putExtra("url", detailsId);

            if (id != null && id.length() > 0) {
                intent.putExtra("notificationId", id);
                intent.putExtra("notificationType", type);
            }
        }

        // Distinct ids give distinct request codes, so their PendingIntents do not overwrite each
        // other; FLAG_ONE_SHOT makes each usable once.
        int requestCode = id != null ? id.hashCode() : 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notBuilder = new Notification.Builder(ctx).setContentTitle(text)
                .setAutoCancel(true).setSound(alarmSound).setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !StringUtils.isNullOrBlank(description)) {
            notBuilder.setContentText(description);
        }

        // Below API 26 priority comes from the builder; from 26 up the channel chosen in
        // applyIconAndChannel governs it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notified) {
            notBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        applyIconAndChannel(ctx, notBuilder, notified);

        return notBuilder;
    }

    /**
     * The builder null check guards only the icon step.
     */
    public static Notification.Builder applyIconAndChannel(Context ctx, Notification.Builder builder, boolean notified) {
        if (builder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.library_notification).setColor(ctx.getResources().getColor(R.color.dossier_notification_tint_color));
            } else {
                builder.setSmallIcon(R.drawable.dossier_icon);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notified picks ScreenUtils.getChannelId, otherwise the default channel; a null id
            // leaves the channel unset.
            String channelId = notified ? ScreenUtils.getChannelId() : ScreenUtils.getDefaultChannelId();
            if (channelId != null) {
                builder.setChannelId(channelId);
            }
        }
        return builder;
    }
}
