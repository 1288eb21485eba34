package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

import java.util.Calendar;

public class LegalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.legal, container, false);
        String curYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        TextView copyright = (TextView) v.findViewById(ViewIds.copyright);
        // Every occurrence of the fixed year in the resource is replaced with the year from the
        // device clock; if the string does not contain it, the text is left as is.
        copyright.setText(getString(StringResourceIds.SPLASH_COPYRIGHT).replace("2015", curYear));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here rather than in onCreateView because the title bar comes from the host activity.
        ScreenUtils.getTitleBar(getActivity()).setTitle("Legal");
    }
}
