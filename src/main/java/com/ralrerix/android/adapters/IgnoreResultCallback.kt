package com.ralrerix.android.adapters

// The result of the group dialog is not needed.
internal object IgnoreResultCallback : (Boolean) -> Unit {
    /**
     * One shared stateless instance that discards the Boolean it is given.
     */
    override fun invoke(result: Boolean) {
    }
}
