/*
 * Builds a full-size container holding an inflated info-window layout, and exposes its head and
 * body groups so callers can fill them with content.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class InfoWindowFragment extends Fragment {
    ViewGroup headView;
    ViewGroup bodyView ;

    /**
     * Stores i in the arguments under the num key.
     */
    public static InfoWindowFragment newInstance(int i) {
        InfoWindowFragment f = new InfoWindowFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", i);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout= new RelativeLayout(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);


        // attachToRoot is true, so inflate returns the RelativeLayout itself, and the two lookups
        // search the content inflated inside it.
        View view = inflater.inflate(LayoutRes.custom_info_window,layout, true);
        headView = (ViewGroup) view.findViewById(ViewIds.info_content_head);
        bodyView = (ViewGroup) view.findViewById(ViewIds.info_content_body);


        return layout;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (getArguments() != null) {
            getArguments().getInt("num");
        }
    }

    /**
     * Null until onCreateView has run; the same holds for the head view.
     */
    public View getBodyView(){
        return bodyView;
    }
    public View getHeadView(){
        return headView;
    }
}
