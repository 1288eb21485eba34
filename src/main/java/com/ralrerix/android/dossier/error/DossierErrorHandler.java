/*
 * Turns ErrorMessage values into on-screen error UI for one activity. Dialog types go through a
 * single BaseDialogFragment, and full-screen types replace one view added to the activity's
 * content frame. handleServerError maps an ErrorServer through ErrorMapper and hands the result to
 * handleError, which stores the caller's listener and switches on the message type. Dialogs are
 * shown at once only while the activity is resumed; otherwise a pending flag defers them to the
 * next ON_RESUME, which arrives through the lifecycle observer. Button and dialog callbacks read
 * the listener field when they fire, so the listener from the latest handleError call receives
 * them, along with the ErrorAction of the message that built the UI.
 */
package com.ralrerix.android.dossier.error;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleEventObserver;

import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle1;
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle2_1;
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle3;
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle4;
import com.ralrerix.android.dossier.ui.view.ImageButtonView;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.dialog.BaseDialogFragment;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.ui.dialog.ImageDialogFragment;
import com.ralrerix.android.ui.dialog.TextDialogFragment;

public class DossierErrorHandler implements LifecycleEventObserver {
    /**
     * Set when a dialog was prepared while the activity was not resumed. onStateChanged clears it
     * and acts on it at ON_RESUME.
     */
    private boolean pendingShow;
    /**
     * The latest dialog built by showDialog. Each new one dismisses the previous one, and a
     * deferred show uses whichever dialog is stored at resume time.
     */
    private BaseDialogFragment dialog;
    /**
     * The activity's content frame, looked up only in the constructor; clear() sets it to null.
     */
    private ViewGroup container;
    /**
     * The one full-screen error view currently added to the container, or null. Each show method
     * removes it before creating a replacement, so at most one is attached.
     */
    private View currentView;
    private AppCompatActivity activity;
    /**
     * Replaced on every handleError call, including with null.
     */
    private ErrorActionListener listener;

    public DossierErrorHandler(AppCompatActivity activity) {
        this.activity = activity;
        // Registration lets ON_RESUME and ON_DESTROY reach onStateChanged; ON_DESTROY removes it
        // again.
        this.activity.getLifecycle().addObserver(this);
        // android.R.id.content is the frame that holds the activity's layout, so views added here
        // sit on top of that layout.
        container = activity.findViewById(android.R.id.content);
    }

    private void showStyle1View(final ErrorMessage message) {
        if (null != container)
            container.removeView(currentView);
        currentView = new DefaultImageKitStyle1(activity);
        // Only the no-connection title gets a tag. isNoConnectionShown checks that tag, which lets
        // handleConnectionChange remove just this view later.
        if (message.title.equals(activity.getString(StringResourceIds.NO_CONNECTION))) {
            currentView.setTag(message.title);
        }
        ((DefaultImageKitStyle1) currentView).setTextForTitle(message.title);
        ((DefaultImageKitStyle1) currentView).setImageResourceForImageView(message.imageRes);
        ((DefaultImageKitStyle1) currentView).setTextForDescription(message.desc);
        attachView();
    }

    private void showStyle2View(final ErrorMessage message) {
        if(null != container)
            container.removeView(currentView);
        currentView = new DefaultImageKitStyle2_1(activity);
        ((DefaultImageKitStyle2_1) currentView).setTextForTitle(message.title);
        ((DefaultImageKitStyle2_1) currentView).setTextForDescription(message.desc);
        ((DefaultImageKitStyle2_1) currentView).setImageResourceForImageView(message.imageRes);

        ((DefaultImageKitStyle2_1) currentView).setTextForButton(message.main);
        ((DefaultImageKitStyle2_1) currentView).setTextForButton2(message.second);

        ((DefaultImageKitStyle2_1) currentView).setOnButtonClickListener(new ImageButtonView.OnButtonClickListener() {
            @Override
            public void onClick(View v) {
                // The main button maps to onPrimaryAction and the second button to
                // onSecondaryAction; both pass the same message.action.
                if (listener != null) {
                    listener.onPrimaryAction(message.action);
                }
            }
        });

        ((DefaultImageKitStyle2_1) currentView).setOnButton2ClickListener(new ImageButtonView.OnButtonClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(message.action);
                }
            }
        });
        attachView();
    }

    private void showStyle3View(final ErrorMessage message) {
        if(null != container)
            container.removeView(currentView);
        // Style 3 takes a single button, so message.second is not used here.
        currentView = new DefaultImageKitStyle3(activity);
        ((DefaultImageKitStyle3) currentView).setTextForTitle(message.title);
        ((DefaultImageKitStyle3) currentView).setTextForDescription(message.desc);
        ((DefaultImageKitStyle3) currentView).setImageResourceForImageView(message.imageRes);
        ((DefaultImageKitStyle3) currentView).setTextForButton(message.main);

        ((DefaultImageKitStyle3) currentView).setOnButtonClickListener(new ImageButtonView.OnButtonClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrimaryAction(message.action);
                }
            }
        });
        attachView();
    }

    private void showStyle4View(final ErrorMessage message) {
        if(null != container)
            container.removeView(currentView);
        // Style 4 has no title or buttons: only the description and image are set, and no click
        // reaches the listener.
        currentView = new DefaultImageKitStyle4(activity);
        ((DefaultImageKitStyle4) currentView).setTextForDescription(message.desc);
        ((DefaultImageKitStyle4) currentView).setImageResourceForImageView(message.imageRes);
        attachView();
    }

    /**
     * Common tail of every show*View method. currentView must already be the new view, and
     * container must be non-null here.
     */
    private void attachView() {
        applyTopMargin();
        container.addView(currentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The previous dialog gets dismissAllowingStateLoss() before its reference is replaced.
     */
    private void showDialog(final ErrorMessage message) {
        if (null != dialog)
            dialog.dismissAllowingStateLoss();
        // An ImageDialogFragment is the starting choice. Type 2 keeps it and sets its image, type
        // 1 swaps in a TextDialogFragment with message.details, and any other type keeps an image
        // dialog with no image set.
        dialog = new ImageDialogFragment();
        // type 1: text dialog with details, type 2: image dialog
        if (message.type == 1) {
            dialog = new TextDialogFragment();
            ((TextDialogFragment) dialog).setDetails(message.details);
        } else if (message.type == 2) {
            ((ImageDialogFragment) dialog).setImageDrawable(activity.getDrawable(message.imageRes));
        }
        dialog.setTitle(message.title);
        dialog.setDescription(message.desc);

        dialog.setDefaultButtonText(message.main);
        dialog.setDismissButtonText(message.second);

        // The dismiss, confirm and close callbacks map to onRetryAction, onPrimaryAction and
        // onSecondaryAction respectively, each with message.action.
        dialog.setDismissListener(new DialogFactory.DismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onRetryAction(message.action);
                }
            }
        });

        dialog.setConfirmListener(new DialogFactory.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onPrimaryAction(message.action);
                }
            }
        });

        dialog.setCloseListener(new DialogFactory.CloseListener() {
            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onSecondaryAction(message.action);
                }
            }
        });
        // The listeners are set before this call, so a dialog is already wired whether it shows
        // right away or later on resume.
        showPendingDialog();
    }

    private void showPendingDialog() {
        // A missing or finishing activity gets neither a show nor a pending flag, so that dialog
        // is never shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            // Showing only in RESUMED keeps the fragment transaction away from the point after
            // state is saved, which FragmentManager rejects.
            dialog.show(activity.getSupportFragmentManager(), "BaseDialogFragment");
        } else {
            // shown on the next ON_RESUME
            pendingShow = true;
        }
    }

    public void handleServerError(ErrorServer serverError,
                                  ErrorActionListener listener) {
        // map starts a new builder on each call, so the returned message does not share fields
        // with later mappings.
        ErrorMessage message = ErrorMapper.INSTANCE.map(serverError);
        handleError(message, listener);
    }

    public void handleError(final ErrorMessage message, ErrorActionListener listener) {
        // Stored before dispatch, even for types that show nothing, so a call with null also
        // detaches the listener from UI already on screen.
        this.listener = listener;
        int type = message.type;
        // Example: a socket timeout mapped with rendered false arrives as type 6 and becomes a
        // style-3 view with one button; with rendered true it arrives as type 2 and opens an image
        // dialog.
        switch (type) {
            case 1:
            case 2:
                showDialog(message);
                break;
            case 3:
                showStyle1View(message);
                break;
            case 4:
            case 8:
            case 9:
                break;
            case 5:
                showStyle2View(message);
                break;
            case 6:
                showStyle3View(message);
                break;
            case 7:
                showStyle4View(message);
                break;
            default:
                // Any other value, including type 0 from a message built with no type, falls back
                // to a plain error dialog given only message.desc.
                ErrorDialogs.showErrorDialog(activity, message.desc, null, null);
                break;
        }
    }

    public void handleConnectionChange(boolean isConnected, DismissListener dismissListener) {
        // A true flag builds a type 3 message titled with the no-connection string and passes it
        // with a null listener, so showStyle1View tags the view. A false flag removes that view
        // only when a dismissListener is given and the tagged view is current, and it calls the
        // listener first.
        if (isConnected) {
            ErrorMessage.Builder builder = ErrorMessage.newBuilder();
            builder.setTitle(activity.getString(StringResourceIds.NO_CONNECTION));
            builder.setDesc(activity.getString(StringResourceIds.CHECK_NETWORK_AND_REFRESH));
            builder.setImageRes(DrawableIds.no_connection);
            builder.setType(3);
            handleError(builder.build(), null);
        } else {
            if (null != dismissListener && isNoConnectionShown()) {
                dismissListener.onDismiss();
                removeCurrentView();
            }
        }
    }

    public boolean isNoConnectionShown() {
        // Compares the tag to the current text of the no-connection string, so it matches only a
        // view made by showStyle1View with that exact title.
        return currentView != null && activity.getString(StringResourceIds.NO_CONNECTION).equals(currentView.getTag());
    }

    public void removeCurrentView() {
        if(null != currentView) {
            container.removeView(currentView);
            currentView = null;
        }
    }

    /**
     * Sets the new view's top margin to the support action bar's height. It acts only when the
     * view's layout params are non-null and a support action bar exists.
     */
    private void applyTopMargin()
    {
        if (null != currentView) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
            if (null != lp && activity.getSupportActionBar() != null) {
                lp.topMargin = activity.getSupportActionBar().getHeight();
                currentView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Run by handleConnectionChange just before it removes the no-connection view.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Receives the user's choices on the error UI. Each method gets the ErrorAction of the message
     * that produced the dialog or view.
     */
    public interface ErrorActionListener {
        void onPrimaryAction(ErrorAction action);

        void onSecondaryAction(ErrorAction action);

        void onRetryAction(ErrorAction action);
    }

    /**
     * Removes the current view and releases the container, dialog reference and listener.
     */
    public void clear() {
        if (null != container) {
            container.removeView(currentView);
            container = null;
            currentView = null;
        }
        if (null != dialog) {
            dialog = null;
        }
        listener = null;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_RESUME:
                // The flag is cleared before the show, so each deferral produces one show; later
                // resumes show nothing until showPendingDialog defers again.
                if (pendingShow) {
                    pendingShow = false;
                    if (null != dialog) {
                        dialog.show(activity.getSupportFragmentManager(), "BaseDialogFragment");
                    }
                }
                break;
            case ON_DESTROY:
                // Unregistering on destroy stops the lifecycle from holding this handler after the
                // activity ends.
                activity.getLifecycle().removeObserver(this);
                break;
        }
    }
}
