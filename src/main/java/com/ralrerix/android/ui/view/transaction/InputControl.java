/*
 * Abstract base for a selectable list input. A subclass builds the container view group through
 * createContainer, and measure, layout and the measured sizes are forwarded to that container.
 * Subclasses fill items and adapter in setItems, keep the chosen position in selectedIndex and
 * report picks through the SelectionListener.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.adapter.PairListAdapter;

import java.util.List;

public abstract class InputControl {
    public static interface SelectionListener {
        void onSelected(Pair<String, String> item);
    }
    protected PairListAdapter adapter;
    protected Context context;
    protected ViewGroup container;
    protected ListDelegate host;
    protected List<Pair<String, String>> items;
    protected SelectionListener listener;
    protected float scale = 1.0f;
    /**
     * -1 means no position is chosen.
     */
    protected int selectedIndex = -1;

    public InputControl(Context context, ListDelegate host) {
        this.context = context;
        // createContainer runs before host is assigned and before any subclass field initializers,
        // so an override must not read host or depend on initialized subclass fields.
        container = createContainer();
        this.host = host;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        container.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public Context getContext() {
        return context;
    }

    public ListDelegate getHost() {
        return host;
    }

    public int getMeasuredHeight() {
        return container.getMeasuredHeight();
    }

    public int getMeasuredWidth() {
        return container.getMeasuredWidth();
    }

    public void layout(int left, int top, int right, int bottom) {
        container.layout(left, top, right, bottom);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    protected View getView() {
        return container;
    }

    public abstract void applyScale(float f);

    public abstract ViewGroup createContainer();

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public abstract void setItems(List<Pair<String, String>> list);

    public abstract void setSelectedIndex(int i);
}
