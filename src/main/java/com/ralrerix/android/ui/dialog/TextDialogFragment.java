/*
 * Dialog that uses the style-1 layout with an extra scrollable details text. It follows the base
 * pattern: setDetails stores the text, and onCreateView applies it after binding the view, so
 * details can be set before the dialog is shown.
 */
package com.ralrerix.android.ui.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class TextDialogFragment extends BaseDialogFragment {
    private TextView detailsView;
    private String details;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, LayoutRes.dialog_library_style1);
        this.detailsView = (TextView) view.findViewById(ViewIds.details);
        setDetails(this.details);
        this.detailsView.setMovementMethod(new ScrollingMovementMethod());
        return view;
    }

    /**
     * Before onCreateView has run, only the field changes.
     */
    public void setDetails(String details) {
        this.details = details;
        if (this.detailsView != null) {
            this.detailsView.setText(details);
        }
    }
}
