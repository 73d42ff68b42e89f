/*
 * Launches whatever activity the manifest's launcher entry names, lets 5 s of main-looper time
 * pass, then prints every visible non-empty text in the view tree and saves a picture of the
 * screen.
 */
package com.ralmetor.cpufrequency.batteryhealth

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The start (see the README): the app in Robolectric as Android starts it, its first 5 s, and what it shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup().get().window.decorView
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        println("${app.javaClass.simpleName} started ${type.simpleName}, which shows:")
        print(screen)
        // The decor view already has its size from setup's layout pass, and NATIVE graphics mode
        // makes the drawing real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // FileOutputStream fails if the target folder does not exist; use closes the stream even
        // when compress throws.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/home.png")
    }

    private fun print(view: View) {
        // A view that is not VISIBLE is skipped with its whole subtree; the rest prints
        // depth-first in child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
