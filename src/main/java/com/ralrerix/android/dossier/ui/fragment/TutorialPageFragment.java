/*
 * One tutorial page whose image, title and description come from a map of resource ids.
 * newInstance stores the map in the fragment arguments under "section_number", and onCreateView
 * reads it back to fill the views.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;

import java.util.HashMap;

public class TutorialPageFragment extends Fragment
{
    /**
     * Static, so every instance shares it; the constructor resets it to an empty map and
     * newInstance then replaces it.
     */
    private static HashMap<String, ?> pageData;

    public TutorialPageFragment()
    {
        pageData = new HashMap<>();
    }

    public static TutorialPageFragment newInstance(HashMap<String, ?> tutorialPageData)
    {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        pageData = tutorialPageData;
        args.putSerializable("section_number", pageData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            // Reading the arguments lets each page show its own map rather than the shared field's
            // last value; the keys image, title and description must hold Integer resource ids,
            // and a missing key fails on unboxing.
            pageData = (HashMap<String, ?>) getArguments().getSerializable("section_number");
        }
        View view = inflater.inflate(R.layout.dossier_tutorial_view_pager, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.dossier_tutorials_pic);
        imageView.setImageResource(((Integer) pageData.get("image")));

        TextView titleTextView = (TextView) view.findViewById(R.id.dossier_tutorials_title);
        titleTextView.setText(getActivity().getResources().getText((Integer) pageData.get("title")));

        TextView descriptionTextView = (TextView) view.findViewById(R.id.dossier_tutorials_description);
        descriptionTextView.setText(getActivity().getResources().getText((Integer) pageData.get("description")));

        return view;
    }
}
