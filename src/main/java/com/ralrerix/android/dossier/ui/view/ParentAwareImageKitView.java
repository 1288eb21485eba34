/*
 * Base for message panels whose two buttons act according to the state currently shown. Subclasses
 * call showType, which makes the view visible and records the type. The view registers itself for
 * both buttons, and onClick forwards the recorded type and the clicked view id to onButtonAction.
 * The parent is held through a WeakReference, so the view does not keep it alive, and
 * getParentView returns null once it is gone or if none was set.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ParentAwareImageKitView<T> extends DefaultImageKitStyle2_1 implements ImageButtonView.OnButtonClickListener {

    protected abstract void onButtonAction(int type, int buttonId);

    private WeakReference<T> parentRef;
    private int currentType;


    public ParentAwareImageKitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParentAwareImageKitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both buttons share this instance as listener; the final onClick tells them apart only by
        // view id.
        setOnButtonClickListener(this);
        setOnButton2ClickListener(this);

        // Start with empty button texts.
        setTextForButton(null);
        setTextForButton2(null);
    }

    public final void setParentView(T view) {
        // A null argument is ignored, so an earlier parent stays set rather than being cleared.
        if (view != null) {
            this.parentRef = new WeakReference<T>(view);
        }
    }

    public final T getParentView() {
        return parentRef != null ? parentRef.get() : null;
    }


    @Override
    public final void onClick(View view) {
        onButtonAction(currentType, view.getId());
    }


    protected void showType(int type) {
        setVisibility(View.VISIBLE);
        currentType = type;
    }



}
