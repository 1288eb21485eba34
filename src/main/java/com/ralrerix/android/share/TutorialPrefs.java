package com.ralrerix.android.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrerix.android.MstrApplication;

/**
 * This class controls the tutorial state of the application.
 */
public class TutorialPrefs {
	
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	
	/**
	 * Writing this field triggers class initialization first, so the static block always sees
	 * false. Setting the field afterwards affects only the accessors.
	 */
	public static boolean disabled = false;
	
	static {
		// An old key stored as false means the step has already been done. The old key is removed
		// so that this migration runs only once.
		if (!disabled) {
			prefs = MstrApplication.getInstance().getSharedPreferences("dossier-welcome", Context.MODE_PRIVATE);
			editor = prefs.edit();
			// Compatibility with the old preference keys.
			// If an old key exists, mark the related actions as completed.
			if (!prefs.getBoolean("IsFirstTimeLaunch", true)) {
				editor.remove("IsFirstTimeLaunch");
				editor.putBoolean("on_boarding_shown", true);
				editor.putBoolean("library_tutorial_shown", true);
				editor.putBoolean("tutorial_prompt_shown", true);
				editor.apply();
			}
			
			// Same one-time migration for the shared-link key, which maps to the dossier tutorial.
			if (!prefs.getBoolean("IsFirstTimeSharedLink", true)) {
				editor.remove("IsFirstTimeSharedLink");
				editor.putBoolean("dossier_tutorial_shown", true);
				editor.apply();
			}
		}
	}
	
	/**
	 * 
	 * Check if the tutorial is shown once.
	 * 
	 * If the tutorial is never shown, the returned value should be <b>false</b>.
	 * 
	 * @return If the tutorial has been shown once.
	 */
	public static boolean isDossierTutorialShown() {
		// While disabled, every tutorial reports as already shown, so none is displayed.
		if (disabled) return true;
		return prefs.getBoolean("dossier_tutorial_shown", false);
	}
	
	/**
	 * 
	 * check if on boarding message is shown
	 * 
	 * @return If the on boarding message has shown
	 */
	public static boolean isOnBoardingShown() {
		if (disabled) return true;
		return prefs.getBoolean("on_boarding_shown", false);
	}
	
	/**
	 * 
	 * Check if the library tutorial is shown once.
	 * 
	 * If the tutorial is never shown, the returned value should be <b>false</b>.
	 * 
	 * @return If the tutorial has been shown once.
	 */
	public static boolean isLibraryTutorialShown() {
		if (disabled) return true;
		return prefs.getBoolean("three_page_library_tutorial_shown", false);
	}
	
	/**
	 * 
	 * Mark on boarding message has been shown
	 * 
	 */
	public static void setOnBoardingShown() {
		// All setters share one editor. apply() writes asynchronously, but getters read the new
		// value at once.
		if (!disabled) {
			editor.putBoolean("on_boarding_shown", true);
			editor.apply();
		}
	}
	
	/**
	 * 
	 * Set dossier tutorial shown status.
	 * @param shown If the tutorial shown.
	 */
	public static void setDossierTutorialShown(boolean shown) {
		if (!disabled) {
			editor.putBoolean("dossier_tutorial_shown", shown);
			editor.apply();
		}
	}
	
	/**
	 * 
	 * Set library tutorial shown status.
	 * @param shown If the tutorial has been shown.
	 */
	public static void setLibraryTutorialShown(boolean shown) {
		if (!disabled) {
			editor.putBoolean("three_page_library_tutorial_shown", shown);
			editor.apply();
		}
	}
	
}
