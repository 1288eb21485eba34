package com.ralrerix.android.ui;

/**
 * Told when a {@link CountdownTimer} runs out. Called on the timer's own thread.
 */
public interface CountdownCallback {
    void onFinish();
}
