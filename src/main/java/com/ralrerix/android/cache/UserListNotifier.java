/*
 * Run on the UI thread to give the waiting listener the callback's group, with whatever members it
 * holds.
 */
package com.ralrerix.android.cache;

class UserListNotifier implements Runnable {
    final FlattenedUserListCallback callback;

    UserListNotifier(FlattenedUserListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onUserLoaded(callback.group);
        }
    }
}
