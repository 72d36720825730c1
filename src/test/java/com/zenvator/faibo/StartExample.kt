/*
 * Prints a sample session through the login channel: init, prefetch, a login finished on its page,
 * then quit and share. It then renders the fake face mesh on a dark grey background into a PNG.
 */
package com.zenvator.faibo

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The README's start: the app launched as Android would, its channel called as Flutter's Dart side would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (method in listOf("init", "prefetch")) println("$method -> ${activity.send(method).value}")
        val login = activity.send("login", agreements)
        // Pressing the page's login button gives the token that answers the pending login.
        ShadowDialog.getLatestDialog().click(android.R.id.button1)
        println("login -> ${login.value}")
        for (method in listOf("quit", "share")) println("$method -> ${activity.send(method).value}")

        val view = FaceMeshOverlayView(activity)
        view.setBackgroundColor(Color.DKGRAY)
        // Image and view are both 480 by 640, so there is nothing to crop.
        view.setLandmarks(faceLandmarks(), 480, 640)
        // The path is relative to the working directory, and opening it throws if target does not
        // exist.
        File("target/face-mesh.png").outputStream().use { view.drawn(480, 640).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("face mesh -> target/face-mesh.png")
    }
}
