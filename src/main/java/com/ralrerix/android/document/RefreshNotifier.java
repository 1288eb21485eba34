/*
 * Lazily creates one shared notifier holding a single listener; setListener replaces any earlier
 * one, and refresh calls its onRefresh only when one is set.
 */
package com.ralrerix.android.document;

public class RefreshNotifier {

	private static RefreshNotifier instance;
	private RefreshListener listener;
	
	public interface RefreshListener {
		void onRefresh();
	}
	
	private RefreshNotifier() {
		
	}
	
	public static RefreshNotifier getInstance() {
		if (instance == null) {
			instance = new RefreshNotifier();
		}
		return instance;
	}
	
	private void notifyListener() {
		listener.onRefresh();
	}
	
	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	public void refresh() {
		
		if (listener != null) {
			notifyListener();
		} 
	}
}
