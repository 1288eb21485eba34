package com.ralrerix.android.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of MstrActivity and OnboardingGettingStartedActivity: an AppCompatActivity that
 * handles a rotation through onConfigurationChanged, which its subclasses override to lay their
 * views out again for the new orientation.
 */
public class RotationRestartActivity extends AppCompatActivity {
}
