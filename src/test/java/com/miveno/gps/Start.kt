package com.miveno.gps

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way the host does and prints what the screen then shows: the action bar's
 * title and each text view's id name and text. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without an action bar this prints "null".
        println("action bar: ${activity.supportActionBar?.title}")
        fun show(view: View) {
            // Views without an id are skipped, because getResourceEntryName needs a real resource
            // id.
            if (view is TextView && view.id != View.NO_ID) {
                println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}")
            }
            // Depth-first in child order, so lines follow the layout's order.
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
        show(activity.findViewById(android.R.id.content))
    }
}
