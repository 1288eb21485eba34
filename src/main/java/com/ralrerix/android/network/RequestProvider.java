package com.ralrerix.android.network;

public interface RequestProvider {
	/**
	 * Returns the request to process.
	 */
	ServerRequest getRequest();

	/**
	 * Receives a status code.
	 */
	void onStatus(int code);
}
