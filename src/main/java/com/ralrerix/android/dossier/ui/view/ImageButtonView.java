/*
 * Combines an image, a description and one button in a single view, and forwards button clicks to
 * a listener set by the caller. Only the constructor that takes a layout id inflates content and
 * wires the button.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ralrerix.android.R;

public class ImageButtonView extends ImageDescriptionView {
  public interface OnButtonClickListener {
    void onClick(View v);
  }

  private OnButtonClickListener buttonClickListener;
  private Button button;

  public OnButtonClickListener getOnButtonClickListener() {
    return buttonClickListener;
  }

  public void setOnButtonClickListener(OnButtonClickListener listener) {
    buttonClickListener = listener;
  }

  /**
   * The button keeps this one fixed listener and reads the field on each click. A caller can
   * therefore set, replace or clear the listener at any time. With no listener set, a click does
   * nothing.
   */
  private OnClickListener internalClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (buttonClickListener != null) {
        buttonClickListener.onClick(v);
      }
    }
  };

  public ImageButtonView(Context context) {
    this(context, null);
  }

  public ImageButtonView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    buttonClickListener = null;
  }

  public void setTextForButton(String caption) {
    setTextOrHide(button, caption);
  }

  public void setTextForButton(int stringResId) {
    setTextOrHide(button, stringResId);
  }

  public void setVisibilityForButton(int visibility) {
    button.setVisibility(visibility);
  }

  /**
   * Only this constructor looks up the button, so the button setters depend on it. The lookup
   * works only after super has inflated layoutId into this view.
   */
  public ImageButtonView(Context context, AttributeSet attrs, int defStyleAttr, int layoutId) {
    super(context, attrs, defStyleAttr, layoutId);

    button = (Button) findViewById(R.id.default_imagekit_button);
    button.setClickable(true);
    button.setOnClickListener(internalClickListener);
  }
}
