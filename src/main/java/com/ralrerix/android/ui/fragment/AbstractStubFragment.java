package com.ralrerix.android.ui.fragment;

import androidx.fragment.app.Fragment;

public class AbstractStubFragment extends Fragment {

	/**
	 * Always ends in a NullPointerException, because throwing null raises one. It never returns.
	 */
	public boolean isAvailable() {
		throw null;
	}
}
