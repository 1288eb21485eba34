/*
 * Base fragment that loads the application config into settingsRepository during onCreate;
 * subclasses call super.onCreate first and check isRepositoryMissing before using the repository.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConfig;

public class MstrBaseFragment extends Fragment {
    protected ServerConfig settingsRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an attached activity whose application is an MstrApplication.
        MstrApplication appInstance = (MstrApplication) getActivity().getApplication();
        settingsRepository = appInstance.getAppConfig();
    }

    protected boolean isRepositoryMissing() {
        return settingsRepository == null;
    }
}
