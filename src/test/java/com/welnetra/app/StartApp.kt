package com.welnetra.app

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: opens the launcher screen (MainActivity) in Robolectric, the app's host here,
 * and prints what it shows. Run with `mvn -q test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(main.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is ListView -> for (i in 0 until v.adapter.count) {
                println("  ---"); show(v.adapter.getView(i, null, v))
            }
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
