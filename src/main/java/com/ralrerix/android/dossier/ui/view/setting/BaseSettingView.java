/*
 * Abstract FrameLayout base for setting pages: the constructor chain ends in the three-argument
 * form, which stores the context, inflates the subclass's layout into this view and then calls
 * initView.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base class for setting page
 */
public abstract class BaseSettingView extends FrameLayout {

  protected Context context;
  protected View rootView;
  
  public BaseSettingView(Context context) {
    this(context, null);
  }

  public BaseSettingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseSettingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    // With attachToRoot true, inflate returns this view itself, so rootView is the FrameLayout and
    // not the layout's top element. getLayoutId and initView run inside the superclass
    // constructor, before any subclass field initializers, so they cannot depend on those fields.
    rootView = LayoutInflater.from(context).inflate(getLayoutId(), this, true);
    
    initView(context);
  }
  
  public abstract int getLayoutId();
  
  public abstract void initView(Context context);
}
