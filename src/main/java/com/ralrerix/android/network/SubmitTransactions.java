package com.ralrerix.android.network;

/**
 * types for submitting transactions
 * 
 */
public interface SubmitTransactions {

	/**
	 * result of submitting a single transaction
	 * 
	 */
	class SubmitResult {

		public boolean success; // transaction result - success/fail
		public String message; // message for submit result
	}

	/**
	 * listener interface for receiving single transaction feedback
	 * 
	 */
	public interface SubmitTransactionListener extends ResponseListener {
		public void onSubmitSingleTransactionStart(String uid, String staticUrl, String appId,
				int projectId, String projectName, String objectId, String objectName);

		public void onSubmitSingleTransactionFinish(boolean success, String uid,
				String staticUrl, String appId, int projectId, String projectName,
				String objectId, String objectName);
	}

	/**
	 * listener interface for receiving response feedback
	 */
	public interface ResponseListener {

		/**
		 * report progress
		 * 
		 * @param percent
		 *            an integer indicating what percent of the
		 *            transaction is complete
		 */
		void reportProgress(int percent);

		/**
		 * return response from server
		 * 
		 * @param response
		 *            a string containing server's response
		 * @param isLastPart
		 *            a boolean indicating whether or not this message is the
		 *            last part in the response string
		 */
		void returnResponse(String response, boolean isLastPart);
	}
}
