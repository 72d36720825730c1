/*
 * Builds repeatable fake face landmarks and checks, pixel by pixel, how FaceMeshOverlayView draws
 * them with Robolectric's native graphics. faceLandmarks spaces the oval loop's indices evenly
 * around an ellipse and scatters the rest from a fixed seed. drawn lays the view out at a given
 * size and renders it into a new bitmap. The test then checks colour and position of every drawn
 * pixel, and that a short landmark list or clearMesh leaves the view blank.
 */
package com.zenvator.faibo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** 478 landmarks: the oval's on an ellipse at (0.4, 0.5), radii 0.3 and 0.35; some outside it, the rest inside. */
fun faceLandmarks(): List<NormalizedLandmark> {
    val random = Random(7)
    return List(478) { i ->
        val k = FaceMeshContours.OVAL_LOOP.indexOf(i)
        // Oval entry k takes the k-th of 36 equal steps; for example, k = 9 gives 2π·9/36 = π/2.
        val angle = if (k >= 0) 2 * PI * k / FaceMeshContours.OVAL_LOOP.size else random.nextDouble(2 * PI)
        // Other indices with i % 40 == 7 land outside the oval at 1.4 times its radii, and the
        // rest fall inside, below 0.9.
        val r = if (k >= 0) 1.0 else if (i % 40 == 7) 1.4 else random.nextDouble(0.9)
        // Angle 0 is the ellipse's top at y = 0.5 − 0.35 = 0.15, and π/2 is its right end at x =
        // 0.7; z is 0.
        NormalizedLandmark.create((0.4 + 0.3 * r * sin(angle)).toFloat(), (0.5 - 0.35 * r * cos(angle)).toFloat(), 0f)
    }
}

/**
 * Layout gives the view the bitmap's width and height before it draws into it.
 */
fun FaceMeshOverlayView.drawn(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
    layout(0, 0, width, height)
    draw(Canvas(it))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceMeshOverlayViewTest {
    private val view = FaceMeshOverlayView(RuntimeEnvironment.getApplication())
    /**
     * Fully transparent reference at the view's size, which stands for nothing drawn.
     */
    private val empty = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)

    @Test
    fun drawsAWhiteMeshMirroredAndCenterCroppedInsideTheOvalOnlyFrom468LandmarksUntilCleared() {
        // A 3:4 image in a square view is cropped top and bottom: the oval lands mirrored at (240, 200), radii 120 and 187.
        view.setLandmarks(faceLandmarks(), 300, 400)
        val bitmap = view.drawn(400, 400)
        // Row-major indices of non-transparent pixels, where index = y * 400 + x.
        val drawn = (0 until 400 * 400).filter { bitmap.getPixel(it % 400, it / 400) != 0 }
        // The first drawn pixel must lie in the top 30 rows, near the oval's top at 200 − 187 =
        // 13.
        assertTrue(drawn.size > 2000 && drawn.first() < 400 * 30)
        for (i in drawn) {
            // OR with opaque black forces alpha to full, so edge pixels pass whatever their alpha
            // if their RGB is white.
            assertTrue(bitmap.getPixel(i % 400, i / 400) or Color.BLACK == Color.WHITE)
            // Radii of 122 and 189 leave a two-pixel margin around the expected 120 and 187.
            val dx = (i % 400 + 0.5f - 240) / 122
            val dy = (i / 400 + 0.5f - 200) / 189
            assertTrue(dx * dx + dy * dy <= 1)
        }
        // With 467 landmarks, one short of 468, nothing may be drawn.
        view.setLandmarks(faceLandmarks().take(467), 300, 400)
        assertTrue(view.drawn(400, 400).sameAs(empty))
        view.setLandmarks(faceLandmarks(), 300, 400)
        view.clearMesh()
        assertTrue(view.drawn(400, 400).sameAs(empty))
    }
}
