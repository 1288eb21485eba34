package com.ralrerix.android.ui.fragment;

import androidx.fragment.app.Fragment;

public class AbstractStubFragment extends Fragment {

	/**
	 * True while the fragment is added and shown.
	 */
	public boolean isAvailable() {
		return isAdded() && isVisible();
	}
}
