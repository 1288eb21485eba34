/*
 * Lays out an image and a description inside a RelativeLayout and gives setters that show, hide or
 * fill each one. Only the constructor that takes a layout id inflates content and finds the child
 * views. The static setTextOrHide helpers are also used by subclasses for their own text views.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.R;

public class ImageDescriptionView extends RelativeLayout {
  protected ImageView image;
  private TextView description;

  public ImageDescriptionView(Context context) {
    this(context, null);
  }

  /**
   * Resource id 0 means no text. It hides the view and leaves the old text in place; any other id
   * shows the view and sets the string. A null view is ignored.
   */
  protected static void setTextOrHide(TextView textView, int stringResId) {
    if ((textView != null)) {
      textView.setVisibility(stringResId != 0 ? VISIBLE : GONE);
      if (stringResId != 0) {
        textView.setText(stringResId);
      }
    }
  }

  /**
   * A null or empty caption hides the view, but the caption is still written. Hidden views
   * therefore never keep stale text.
   */
  protected static void setTextOrHide(TextView textView, String caption) {
    if ((textView != null)) {
      textView.setVisibility(!TextUtils.isEmpty(caption) ? VISIBLE : GONE);
      textView.setText(caption);
    }
  }

  public ImageDescriptionView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setImageDrawableForImageView(Drawable drawable) {
    image.setImageDrawable(drawable);
  }

  public void setImageResourceForImageView(int imageResId) {
    image.setImageResource(imageResId);
  }

  public void setTextForDescription(String caption) {
    setTextOrHide(description, caption);
  }

  /**
   * Unlike the other overloads, this one sets the text without changing visibility.
   */
  public void setTextForDescription(Spannable caption) {
    description.setText(caption);
  }


  public void setTextForDescription(int stringResId) {
    setTextOrHide(description, stringResId);
  }

  public void setVisibilityForDescription(int visibility) {
    description.setVisibility(visibility);
  }

  public void setVisibilityForImage(int visibility) {
    image.setVisibility(visibility);
  }

  /**
   * Inflates layoutId into this view with the activity's inflater, so the context must be an
   * Activity or the cast fails. Only this constructor assigns image and description, and the
   * setters rely on them.
   */
  public ImageDescriptionView(final Context context, final AttributeSet attrs,
                              int defStyleAttr, int layoutId) {
    this(context, attrs, defStyleAttr);
    Activity activity = (Activity) getContext();
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    layoutInflater.inflate(layoutId, this, true);

    image = (ImageView) findViewById(R.id.default_imagekit_image);
    description = (TextView) findViewById(R.id.default_imagekit_description);
  }
}
