/*
 * Builds a bottom-anchored dialog that lists the installed apps accepting the given files through
 * a send intent and, when open-in is off, the other apps that can view them, then launches the
 * chosen app with URIs to the files. showShareDialog queries the package manager and stores each
 * app's package, activity class and intent action in a DisplayItem. shareWith reads these back to
 * build an explicit intent, turns each ShareItem path into a file or content URI, and checks the
 * process mode's restrictions before starting the activity. setItems must be given a non-empty
 * list before showShareDialog, which otherwise shows nothing.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.adapters.ShareCardAdapter;
import com.ralrerix.android.adapters.ShareChooserAdapter;
import com.ralrerix.android.dossier.model.DisplayItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.OptionsPopupActivity;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.toast.SafeToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    private LinearLayout openWithLayout;
    private Activity activity;
    private Dialog dialog;
    private View contentView;
    private ShareChooserAdapter appAdapter;
    private ShareCardAdapter openAppAdapter;
    /**
     * Files to share; only the first item's content type sets the MIME type.
     */
    private List<ShareItem> items = new ArrayList<>();
    /**
     * True hides the open-with section and skips the view-intent query.
     */
    private boolean openInEnabled;
    private View separator;

    /**
     * The flag works inverted: true hides the open-with section and its separator, false shows
     * them, matching showShareDialog building the open-with list only when openInEnabled is false.
     * Nothing changes unless initViews found both views.
     */
    private void setOpenWithVisible(boolean visible) {
        if (openWithLayout != null && separator != null) {
            if (visible) {
                openWithLayout.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            } else {
                openWithLayout.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            }
        }

    }

    private void initViews() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.mstr_custom_share_view, null);
        openWithLayout = (LinearLayout) contentView.findViewById(R.id.open_with);
        separator = contentView.findViewById(R.id.open_with_share_separator);
        dialog = new Dialog(activity);
        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

    }

    /**
     * On phones, closes the host activity's own share UI before another app is launched; tablets
     * keep it.
     */
    private void refreshHostActivity() {
        if (!ScreenUtils.isTablet((Context) activity)) {
            if (activity instanceof DossierLibraryActivity) {
                ((DossierLibraryActivity) activity).dismissWebDialog();
            } else if (activity instanceof DocumentViewerActivity) {
                ((DocumentViewerActivity) activity).dismissSharePopup();
            }
        }
    }

    public void setOpenInEnabled(boolean b) {
        openInEnabled = b;
    }

    public void setItems(List<ShareItem> items) {
        this.items = items;
    }

    /**
     * Also closes the whole options popup when the host is an OptionsPopupActivity with a
     * presenter.
     */
    public void dismissShareDialog() {
        dialog.dismiss();
        //dismiss the whole popup menu
        if (activity instanceof OptionsPopupActivity) {
            if (((OptionsPopupActivity) activity).getPresenter() != null) {
                ((OptionsPopupActivity) activity).getPresenter().dismissPopup();
            }
        }
    }

    public void showShareDialog() {
        // A null or empty list shows nothing.
        if (null == items || items.size() == 0) {
            return;
        }
        setOpenWithVisible(openInEnabled);


        String contentType = items.get(0).contentType;

        Intent shareIntent = new Intent();
        if (items.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
        }
        // A null content type yields application/null, since string concatenation writes null as
        // text.
        shareIntent.setType("application/"
                + (contentType != null ? contentType.toLowerCase() : contentType));

        PackageManager packageManager = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities whose filters support the default category.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(shareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        final ArrayList<DisplayItem> appItems = new ArrayList<>();

        for (ResolveInfo info : resolveInfos) {
            // Subtitle holds the package, description the activity class, and url the action;
            // buildIntent and shareWith rely on this mapping.
            DisplayItem item = new DisplayItem();

            item.setIcon(info.loadIcon(activity.getPackageManager()));
            item.setName(String.valueOf(info.loadLabel(activity.getPackageManager())));
            item.setSubtitle(info.activityInfo.packageName);
            item.setDescription(info.activityInfo.name);
            item.setUrl(shareIntent.getAction());
            appItems.add(item);
        }

        final ArrayList<DisplayItem> openAppItems = new ArrayList<>();

        if (!openInEnabled) {
            //change the action to open
            shareIntent.setAction(Intent.ACTION_VIEW);
            List<ResolveInfo> openInfos = packageManager.queryIntentActivities(shareIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : openInfos) {
                if (containsActivity(resolveInfos, info)) {
                    continue;
                }
                DisplayItem item = new DisplayItem();

                item.setIcon(info.loadIcon(activity.getPackageManager()));
                item.setName(String.valueOf(info.loadLabel(activity.getPackageManager())));
                item.setSubtitle(info.activityInfo.packageName);
                item.setDescription(info.activityInfo.name);
                item.setUrl(shareIntent.getAction());
                openAppItems.add(item);
            }
        }

        ListView appList = (ListView) contentView.findViewById(R.id.share_app_list);
        appAdapter = new ShareChooserAdapter(activity, appItems);
        appList.setAdapter(appAdapter);

        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog closes before launching, so it is gone even if the launch is then
                // refused.
                dialog.dismiss();
                shareWith(appItems.get(position));
            }
        });


        LinearLayout noAppIndicator = (LinearLayout) contentView.findViewById(
                R.id.no_open_app_indicator);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.open_app_list);

        // With no open-with apps, an indicator replaces the horizontal list.
        if (openAppItems.size() == 0) {
            noAppIndicator.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noAppIndicator.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayout.HORIZONTAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            openAppAdapter = new ShareCardAdapter(openAppItems, this);
            recyclerView.setAdapter(openAppAdapter);
        }



        // On tablets the height is the screen height less 200, capped at 480 and passed to dpToPx
        // as dp: a height of 1600 gives 480 dp, 600 gives 400 dp. Phones get a fixed 350 by 480
        // dp.
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        if (ScreenUtils.isTablet((Context) activity)) {
            screenHeight -= 200;
            int height = screenHeight > 480 ? 480 : screenHeight;
            dialog.getWindow().setLayout(StyleUtils.dpToPx(activity, 480),
                    StyleUtils.dpToPx(activity, height));
        } else {
            dialog.getWindow().setLayout(StyleUtils.dpToPx(activity, 350),
                    StyleUtils.dpToPx(activity, 480));
        }

        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // runOnUiThread runs the show immediately on the UI thread and otherwise posts it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Inflates the views right away, so the dialog exists before any show or dismiss call.
     */
    public ShareDialog(Activity activity, boolean isOpenInEnabled) {
        this.activity = activity;
        this.openInEnabled = isOpenInEnabled;
        initViews();
    }


    /**
     * Expects a DisplayItem made by showShareDialog: a null url throws in the string switch, and
     * any value other than the three actions leaves the explicit intent without action or stream.
     */
    public void shareWith(DisplayItem selectedItem) {

        Intent shareIntent = buildIntent(selectedItem);

        ArrayList<Uri> uris = new ArrayList<>();

        for (ShareItem item : items) {

            File file = toFile(item);

            // Paths FileUtils cannot resolve are skipped, so uris may be shorter than items or
            // empty.
            if (file == null) {
                continue;
            }

            // Before API 24 plain file URIs are passed; from API 24 a FileProvider content URI is
            // used, whose authority is the package name and must match the provider declared for
            // this app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uris.add(Uri.fromFile(file));
                continue;
            }
            Uri uri = FileProvider.getUriForFile(activity, MstrApplication.getInstance().getApplicationInfo().packageName, file);

            uris.add(uri);
        }
//        add permissions for receivers
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The host UI is closed here, before the restriction check, so it closes even when the
        // launch is refused.
        refreshHostActivity();

        //set uris and action for the shared intent
        switch (selectedItem.getUrl()) {
            case Intent.ACTION_SEND_MULTIPLE:
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //use parcelable arrayList as the extra
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                break;

            // Only the first URI is sent, or null when none resolved.
            case Intent.ACTION_SEND:
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //use parcelable as the extra
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.size() > 0 ? uris.get(0) : null);
                break;

            case Intent.ACTION_VIEW:
                shareIntent.setAction(Intent.ACTION_VIEW);
                shareIntent.setData(uris.size() > 0 ? uris.get(0) : null);
                // addFlags keeps the read grant set earlier by setFlags; setData also clears the
                // application/mstr type, so the viewer resolves by the URI alone.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                break;
        }

//        launch the file checking whether restricted
        boolean intentRestricted = false;
        // Checks apply only when the process mode has restrictions: sending needs the Email
        // feature, and viewing needs OpenIn unless the target is this app's own package.
        if (MstrApplication.getInstance().getProcessMode().hasRestrictions()) {
            if ((selectedItem.getUrl().equals(Intent.ACTION_SEND_MULTIPLE)) || (selectedItem.getUrl().equals(Intent.ACTION_SEND))) {
                intentRestricted = !MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email);
            } else if (selectedItem.getUrl().equals(Intent.ACTION_VIEW)) {
                // getComponent is non-null because buildIntent set an explicit class name.
                boolean isShareCurrentDossierApp = activity.getPackageName().equals(shareIntent.getComponent().getPackageName());
                if (isShareCurrentDossierApp) {
                    intentRestricted = false;
                } else {
                    intentRestricted = !MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.OpenIn);
                }
            }
        }

        if (!intentRestricted) {
            activity.startActivity(shareIntent);
        } else {
            // A refused launch shows a short toast instead.
            SafeToast.makeText(activity, R.string.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Two entries match when both package and activity class names are equal.
     */
    private static boolean containsActivity(List<ResolveInfo> infos, ResolveInfo target) {
        for (ResolveInfo info : infos) {
            if (info.activityInfo.packageName.equals(target.activityInfo.packageName)
                    && info.activityInfo.name.equals(target.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    private File toFile(ShareItem item) {
        return FileUtils.getValidFile(item.filePath);
    }

    /**
     * setClassName makes the intent explicit so only the chosen activity receives it; the
     * application/mstr type stays for the send actions.
     */
    private Intent buildIntent(DisplayItem selectedItem) {
        final Intent shareItent = new Intent();
        shareItent.setType("application/mstr");
        shareItent.setClassName(selectedItem.getSubtitle(), selectedItem.getDescription());
        return shareItent;
    }

    /**
     * filePath is resolved through FileUtils; contentType becomes the lowercased MIME subtype.
     */
    public static class ShareItem {
        public String filePath;
        public String contentType;
    }
}
