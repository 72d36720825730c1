// Stand-in for MediaPipe's NormalizedLandmark (not served here): a point in normalized image space.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y

    companion object {
        fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y)
    }
}
