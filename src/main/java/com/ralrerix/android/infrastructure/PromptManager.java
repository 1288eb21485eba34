/*
 * Shows login prompts by starting LoginActivity and blocking the calling thread until the prompt
 * reports a result. It also builds the fragment, view and controller used for each prompt type. On
 * first use the single instance reads the authentication_customization raw resource and records
 * class names per prompt type. The create methods build those classes by reflection and fall back
 * to built-in classes. activityLock lets one showPrompt run at a time, and the prompt handler
 * calls setPromptResult and then signalPromptDone once to release resultReady. Because showPrompt
 * blocks, it must run on a thread other than the one that will signal.
 */
package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.controller.login.BaseController;
import com.ralrerix.android.ui.controller.login.LoginController;
import com.ralrerix.android.ui.controller.login.PasswordChangeController;
import com.ralrerix.android.ui.fragment.AuthenticationFragment;
import com.ralrerix.android.ui.fragment.LoginFragment;
import com.ralrerix.android.ui.fragment.PasswordChangeFragment;
import com.ralrerix.android.ui.fragment.WebPromptFragment;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormBase;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormView;
import com.ralrerix.android.ui.view.authentication.OAuthLoginView;
import com.ralrerix.android.utils.AssetReader;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromptManager {
	private static final String TAG = "MobileLoginManager";
	
	/**
	 * volatile so that the double-checked locking in getInstance reads a fully published
	 * reference.
	 */
	private static volatile PromptManager instance = null;

	/**
	 * Holds one permit, so only one showPrompt runs at a time and at most one LoginActivity prompt
	 * is pending.
	 */
	Semaphore activityLock;
	/**
	 * Starts with no permits. Each signalPromptDone adds one permit, which the waiting showPrompt
	 * takes.
	 */
	Semaphore resultReady;

	/**
	 * The semaphore release and acquire make the write in setPromptResult visible to the read in
	 * showPrompt.
	 */
	private int promptResult;
	/**
	 * Class names keyed by prompt type. registerComponent fills the three arrays together.
	 */
	private SparseArray<String> viewNames;
	private SparseArray<String> fragmentNames;
	private SparseArray<String> controllerNames;

	private PromptManager() {
		new SessionManager();
		resultReady = new Semaphore(0);
		activityLock = new Semaphore(1);
		viewNames = new SparseArray<String>();
		fragmentNames = new SparseArray<String>();
		controllerNames = new SparseArray<String>();
	}

	/**
	 * Returns "" when the application is not available or the resource is missing.
	 * loadUserComponents treats "" as no customization.
	 */
	private static String loadAuthenticationConfig() {
		if (MstrApplication.getInstance() != null) {
			try {
				Resources resources = MstrApplication.getInstance().getResources();
				InputStream inputStream = resources.openRawResource(R.raw.authentication_customization);
				return AssetReader.readStream(inputStream);
			} catch (Resources.NotFoundException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	public static PromptManager getInstance() {
		if (instance == null) {
			synchronized (PromptManager.class) {
				if (instance == null) {
					instance = new PromptManager();
					// Runs inside the lock, so the resource is read only once.
					instance.loadUserComponents();
				}
			}
		}
		return instance;
	}

	/**
	 * Call once per showPrompt. It wakes the waiting caller, which then frees the next prompt.
	 */
	public void signalPromptDone() {
		resultReady.release();
	}

	public int getPromptResult() {
		return promptResult;
	}

	/**
	 * Load user-defined login components from the JSON in the authentication_customization raw resource.
	 */
	void loadUserComponents() {
		// if not customize, do nothing.
		String strJSON = loadAuthenticationConfig();
		// Expects
		// {"UserDefinedComponent":[{"PromptType":0,"View":...,"Fragment":...,"Module":...}]}. A
		// missing key throws JSONException, which ends the loop but keeps the entries registered
		// before it.
		if (!strJSON.isEmpty()) {
			try {
				JSONObject configObj = new JSONObject(strJSON);
				JSONArray array = configObj.getJSONArray("UserDefinedComponent");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject comObj = (JSONObject) array.get(i);
					int promptType = comObj.getInt("PromptType");
					String view = comObj.getString("View");
					String fragment = comObj.getString("Fragment");
					String controller = comObj.getString("Module");
					registerComponent(view, fragment, controller, promptType);
				}
			} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}
		}
	}

	public void setPromptResult(int ret) {
		promptResult = ret;
	}

	/**
	 * show prompt
	 * 
	 * @param promptInfo the prompt information
	 * @return a prompt result
	 */
	public int showPrompt(Map promptInfo) {
		Log.i(TAG, "show prompt");

		// promptInfo must map "projectInfo" to a non-null Project. "context" is optional and
		// defaults to the application.
		final Project project = (Project) promptInfo.get("projectInfo");
		Context context = (Context)promptInfo.get("context");
		if (context == null) {
			context = MstrApplication.getInstance();
		}
		Intent loginIntent = new Intent(context, LoginActivity.class);
		// The server and project indices tell LoginActivity which project to authenticate.
		loginIntent.putExtra("com.ralrerix.android.webapp.serverIndex", project.getServer().getIndex());
		loginIntent.putExtra("com.ralrerix.android.webapp.projectIndex", project.getIndex());

		// Without an Activity context, start the activity in a new, cleared task
		if (!(context instanceof Activity)) {
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
			// non-Activity context.
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		try {
			// If interrupted while waiting for its turn, it holds no permit, so it only restores
			// the interrupt flag and returns 0 without showing a prompt.
			activityLock.acquire();
		} catch (InterruptedException e) {
			MstrLog.ignoreThrowable(e);
			Thread.currentThread().interrupt();
			return 0;
		}
		// Clean prompt result before showing prompt activity.
		promptResult = 0;

		context.startActivity(loginIntent);
		try {
			// Wait for activity response
			resultReady.acquire();
		} catch (InterruptedException e) {
			MstrLog.ignoreThrowable(e);
			// Still waits for the signal so that the permit from signalPromptDone is used up here.
			// Returning early would leave a spare permit, and the next prompt would return at once
			// with a stale result.
			resultReady.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
		// Read before activityLock is released, because the next prompt resets promptResult to 0
		// as soon as it gets the lock.
		int result = promptResult;
		activityLock.release();
		return result;
	}

	/**
	 * Uses the registered class when it is an AuthenticationFragment with a public no-argument
	 * constructor. Otherwise types 0, 1 and 2 get built-in fragments, and any other type gets
	 * null.
	 */
	private AuthenticationFragment createFragment(int authenticationType) {
		AuthenticationFragment fragment = null;
		String fragmentName = fragmentNames.get(authenticationType);
		Object object = instantiate(fragmentName, null, null);
		if (object instanceof AuthenticationFragment) {
			fragment = (AuthenticationFragment) object;
		}

		if (fragment == null) {
			switch (authenticationType) {
				case 0:
					fragment = new LoginFragment();
					break;
				case 1:
					fragment = new PasswordChangeFragment();
					break;
				case 2:
					fragment = new WebPromptFragment();
					break;
			}
		}
		return fragment;
	}

	/**
	 * Factory method for create a fragment instance according the authenticationType
	 *
	 * @param authenticationType 0 for login, 1 for password change, 2 for federation
	 *
	 * @return fragment instance
	 */
	public AuthenticationFragment getFragment(int authenticationType, HashMap<String, Object> parameters) {
		// For an unregistered type other than 0, 1 or 2, createFragment returns null, and this
		// call then throws NullPointerException.
		AuthenticationFragment fragment = createFragment(authenticationType);
		fragment.launchWithParameters(parameters);
		return fragment;
	}

	/**
	 * Registering the same prompt type again replaces all three names.
	 */
	public void registerComponent(String view, String fragment, String module, int promptType) {
		viewNames.put(promptType, view);
		fragmentNames.put(promptType, fragment);
		controllerNames.put(promptType, module);
	}

	/**
	 * Custom views need a public constructor that takes a Context. The fallback is OAuthLoginView
	 * for type 2 and AuthenticationFormView for any other type, so the result is never null.
	 */
	public AuthenticationFormBase createAuthView(Activity activity, int authenticationType) {
		String clzName = viewNames.get(authenticationType);
		Class<?>[] argsType = new Class<?>[1];
		argsType[0] = Context.class;
		Object[] args = new Object[1];
		args[0] = activity;

		Object viewObj = instantiate(clzName, argsType, args);
		AuthenticationFormBase view = null;
		if (viewObj instanceof AuthenticationFormBase) {
			view = (AuthenticationFormBase) viewObj;
		}
		if (view == null) {
			if (authenticationType == 2) {
				view = new OAuthLoginView(activity);
			} else {
				view = new AuthenticationFormView(activity);
			}
		}
		return view;
	}

	/**
	 * Fallbacks cover only types 0 and 1. Type 2, or any other type without a registered
	 * controller, gets null.
	 */
	public BaseController createController(int authenticationType) {
		String clzName = controllerNames.get(authenticationType);

		Object object = instantiate(clzName, null, null);
		BaseController controller = null;
		if (object instanceof BaseController) {
			controller = (BaseController) object;
		}
		if (controller == null) {
			switch (authenticationType) {
				case 0:
					controller = new LoginController();
					break;
				case 1:
					controller = new PasswordChangeController();
					break;
			}
		}
		return controller;
	}

	/**
	 * Returns null for a null name, a missing class or constructor, or a constructor that throws.
	 * Failures are logged and never rethrown, so callers use their fallbacks. Null argument arrays
	 * select the no-argument constructor.
	 */
	private Object instantiate(String className, Class<?>[] argsType, Object[] args) {
		if (className != null) {
			try {
				return Class.forName(className).getConstructor(argsType).newInstance(args);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "className:" + className + " Not Found.");
			} catch (Exception e) {
				Log.e(TAG, "className:" + className + " constructor called failed");
			}
		}

		return null;
	}
}
