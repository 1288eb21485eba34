package com.ralrerix.android.infrastructure;

import java.util.Map;

/**
 * Receives authentication results.
 */
public interface ResultCallback {


    /**
     * Sends authentication data back to the caller.
     *
     * @param data authentication data
     */
	public void onData(Map data);

    /**
     * Reports an error message.
     * @param message error message
     */
    public void onMessage(String message);

}
