package com.ralrerix.android.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.ui.view.CircleImageView;

/**
 * Class for holding the view for a user or group item.
 */
class UserItemHolder extends RecyclerView.ViewHolder
        implements SessionUtils.ProfileImageListener {
    /**
     * Holds the user object that the current view is related to.
     */
    public User user;

    /**
     * Holds the user profile image view object.
     */
    public CircleImageView profileImage;

    /**
     * Holds the user group profile image view object.
     */
    public IconFontTextView groupProfileImage;

    /**
     * Holds the user name text view object.
     */
    public TextView userName;

    /**
     * Holds the user full name text object.
     */
    public TextView fullName;

    /**
     * Holds the number of users in the group.
     */
    public TextView numInGroup;

    /**
     * Holds whether the user is selected.
     */
    public CheckBox selectedCheckBox;

    /**
     * Holds the user profile text view object.
     */
    public TextView profileText;

    /**
     * Holds the user view.
     */
    public View rootView;

    /**
     * Holds the indeterminate view.
     */
    public View indeterminateView;

    /**
     * Holds the user mark icon view object.
     */
    public TextView markIcon;

    /**
     * The constructor, which looks up all child views of the item.
     * @param itemView the rootview of UserItemHolder
     */
    public UserItemHolder(View itemView) {
        // rootView keeps the same view that the superclass stores as itemView.
        super(itemView);

        rootView = itemView;
        profileImage = (CircleImageView) itemView
                .findViewById(R.id.user_profile_image);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        fullName = (TextView) itemView.findViewById(R.id.user_full_name);
        numInGroup = (TextView) itemView.findViewById(R.id.user_num_in_group);
        selectedCheckBox = (CheckBox) itemView.findViewById(R.id.user_selected);
        groupProfileImage = (IconFontTextView)
                itemView.findViewById(R.id.group_profile_image);
        profileText = (TextView) itemView.findViewById(R.id.user_profile_text);
        // This field is kept as a plain View, so any view type in the layout fits here.
        indeterminateView = itemView.findViewById(R.id.user_indeterminate);
        markIcon = (TextView) itemView.findViewById(R.id.user_mark_icon);
    }

    /**
     * Implementation of ProfileImageListener.onImageReady, This method will be called when the
     * image is ready.
     *
     * @param userProfileImage the profile image that we need to update to
     */
    @Override
    public void onImageReady(Bitmap userProfileImage) {
        // A null bitmap changes nothing. The image and text views keep whatever state the last
        // bind or callback left them in.
        if (userProfileImage != null) {
            // The application's resources are used rather than the item view's context. This works
            // even if the holder is no longer attached.
            BitmapDrawable image = new BitmapDrawable(
                    MstrApplication.getInstance().getResources(), userProfileImage);
            Drawable bg = MstrApplication.getInstance().getResources()
                    .getDrawable(R.drawable.profile_transparent_background);
            // LayerDrawable draws its layers in array order. The transparent background sits
            // underneath and the bitmap is drawn on top of it.
            LayerDrawable dr = new LayerDrawable(new Drawable[] { bg, image });
            profileImage.setImageDrawable(dr);
            // The image and the fallback text are shown one at a time. onImageFailed reverses
            // these two visibility states.
            profileImage.setVisibility(View.VISIBLE);
            profileText.setVisibility(View.GONE);
        }
    }

    /**
     * Implementation of ProfileImageListener.onImageFailed, This method will be called when failed
     * to get the image.
     *
     * @param displayText the text we need to display
     */
    @Override
    public void onImageFailed(String displayText) {
        // INVISIBLE keeps the image's space in the layout, unlike GONE, so the row keeps its size
        // while the text shows.
        profileImage.setVisibility(View.INVISIBLE);
        profileText.setText(displayText);
        profileText.setVisibility(View.VISIBLE);
    }
}
