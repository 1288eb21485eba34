package com.ralrerix.android.dossier.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout
import com.ralrerix.android.dossier.ui.activity.LibraryDrawerManager

/**
 * The library's drawer layout: a swipe opens the drawer only while its manager allows it.
 */
class LibraryDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DrawerLayout(context, attrs) {

    var drawerMgr: LibraryDrawerManager? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return drawerMgr?.isDrawerEnabled() != false && super.onInterceptTouchEvent(ev)
    }
}
