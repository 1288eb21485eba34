/*
 * Builds the About screen. The build line is a localized label followed by the app's version name.
 * Taps on the legal row are forwarded to the host activity through ActivityCallback. The email row
 * opens a send intent only when the process mode enables the Email feature, and shows a short
 * toast otherwise. onAttach stores the host as the callback, so the host must implement
 * ActivityCallback before any legal tap can be handled.
 */
package com.ralrerix.android.ui.fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.toast.SafeToast;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.ToastUtils;
import com.ralrerix.android.utils.logging.MstrLog;

public class AboutFragment extends Fragment {

	public interface ActivityCallback {
		public void onLegalClicked();
	}

	/**
	 * Assigned in onAttach and dereferenced by the legal row's click handler, so that click relies
	 * on onAttach having run.
	 */
	private ActivityCallback activityCallback;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Casts the result of getActivity() to SettingActivity, so this fragment works only under that
		// activity.
		super.onActivityCreated(savedInstanceState);

		((SettingActivity) getActivity()).setActionBarTitle(R.string.ABOUT);
	}

	/**
	 * Reads versionName for this package with flags 0. If the package lookup throws
	 * NameNotFoundException, the error is logged and ignored and an empty string is returned, so
	 * the build line ends with the label and a trailing space.
	 */
	private String getAppVersion() {
		Context context = getActivity().getApplicationContext();
		PackageManager pmInfo = context.getPackageManager();
		try {
			PackageInfo info = pmInfo.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			MstrLog.ignoreThrowable(e);
		}
		return "";
	}

	@Override
	@SuppressLint("SetTextI18n")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.about, container, false);
		TextView buildNumber = (TextView) view.findViewById(R.id.build_number);
		// For example, version name "1.2" produces the BUILD string, a space, then "1.2".
		buildNumber.setText(getString(R.string.BUILD) + " " + getAppVersion());

		SettingTwoLineText legal = (SettingTwoLineText) view.findViewById(R.id.legal);
		legal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				activityCallback.onLegalClicked();
			}
		});

		SettingTwoLineText email = (SettingTwoLineText) view.findViewById(R.id.email);
		// Inside the anonymous listener, `this` is the listener, so the fragment is captured here
		// for startFragmentIfResolvable.
		final AboutFragment fragment = this;
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The feature is checked on every tap, so a change in process mode takes effect
				// without rebuilding the view.
				if (MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.Email)) {

					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@examplecorp.example" });
					i.putExtra(Intent.EXTRA_SUBJECT, "Request information about ExampleCorp App");
					// The "message/rfc822" type limits the resolvable targets to email-capable
					// apps.
					i.setType("message/rfc822");
					IntentUtils.startFragmentIfResolvable(fragment, i);
				} else {
					SafeToast.makeText(requireContext(), R.string.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
				}



			}
		});

		return view;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host context does not implement ActivityCallback.
		activityCallback = (ActivityCallback) context;
	}

}
