package com.zenvator.faibo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/**
 * Real-time face mesh (MediaPipe FaceLandmarker) + full tessellation.
 * Landmarks are normalized MediaPipe output.
 *
 * Visual: clipped to the face oval (everything outside the oval hidden),
 * drawn with semi-transparent white — no dots, uniform line width.
 */
class FaceMeshOverlayView(context: Context) : View(context) {

    /**
     * Capacity caps how many landmarks are copied per frame; any beyond 478 are dropped.
     */
    private val xs = FloatArray(478)
    private val ys = FloatArray(478)
    private var count = 0
    private var imageAspect = 3f / 4f

    /** Oval boundary path in view space. The mesh is clipped to this. */
    private val ovalPath = Path()
    /** All tessellation edges in view space; rebuilt each frame. */
    private val meshPath = Path()

    private val density = resources.displayMetrics.density

    // Single color (white at 60% alpha), single line width.
    private val meshPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = density * 0.45f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    fun setLandmarks(landmarks: List<NormalizedLandmark>, imageWidth: Int, imageHeight: Int) {
        val n = minOf(478, landmarks.size)
        for (i in 0 until n) {
            xs[i] = landmarks[i].x()
            ys[i] = landmarks[i].y()
        }
        count = n
        // A non-positive size keeps the previous aspect instead of dividing by zero.
        if (imageWidth > 0 && imageHeight > 0) {
            imageAspect = imageWidth.toFloat() / imageHeight.toFloat()
        }
        postInvalidateOnAnimation()
    }

    fun clearMesh() {
        // Already empty, so skip a redundant redraw.
        if (count == 0) return
        count = 0
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Frames with fewer than 468 landmarks are not drawn at all.
        if (count < 468) return

        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 1f || vh <= 1f) return

        // Replicate CENTER_CROP scaling of the image into the view so the
        // mesh lands on top of the face.
        var drawW = vw
        var drawH = vh
        var ox = 0f
        var oy = 0f
        // View wider than image: fit width and crop top and bottom. Else fit height: a 1080x1920
        // view with aspect 0.75 gives drawW = 1440 and ox = -180, so 180 px are cropped on each
        // side.
        if (vw / vh > imageAspect) {
            drawH = vw / imageAspect
            oy = (vh - drawH) * 0.5f
        } else {
            drawW = vh * imageAspect
            ox = (vw - drawW) * 0.5f
        }

        // Build the oval boundary clip.
        buildOval(ox, oy, drawW, drawH)
        // Build full tessellation.
        buildMesh(ox, oy, drawW, drawH)

        // Saving and restoring keeps the oval clip from affecting later drawing on this canvas.
        val save = canvas.save()
        canvas.clipPath(ovalPath)
        canvas.drawPath(meshPath, meshPaint)
        canvas.restoreToCount(save)
    }

    // ---------- internals ----------

    private fun buildOval(ox: Float, oy: Float, drawW: Float, drawH: Float) {
        ovalPath.reset()
        var started = false
        for (i in FaceMeshContours.OVAL_LOOP) {
            // Skips contour indices that this frame's landmarks don't cover.
            if (i < 0 || i >= count) continue
            val px = mapX(xs[i], ox, drawW)
            val py = mapY(ys[i], oy, drawH)
            if (!started) {
                ovalPath.moveTo(px, py); started = true
            } else {
                ovalPath.lineTo(px, py)
            }
        }
        // Closed only when a point was added; otherwise the path stays empty and clipping to it
        // hides the whole mesh.
        if (started) ovalPath.close()
    }

    private fun buildMesh(ox: Float, oy: Float, drawW: Float, drawH: Float) {
        meshPath.reset()
        val edges = FaceMeshTesselation.EDGES
        var e = 0
        // EDGES is a flat list of index pairs; a trailing unpaired entry is ignored.
        while (e + 1 < edges.size) {
            val a = edges[e]
            val b = edges[e + 1]
            e += 2
            if (a < 0 || b < 0 || a >= count || b >= count) continue
            val ax = mapX(xs[a], ox, drawW); val ay = mapY(ys[a], oy, drawH)
            val bx = mapX(xs[b], ox, drawW); val by = mapY(ys[b], oy, drawH)
            // A separate moveTo for each edge keeps edges from joining into one polyline.
            meshPath.moveTo(ax, ay); meshPath.lineTo(bx, by)
        }
    }

    // Mirror X so the mesh moves naturally with the selfie preview.
    private fun mapX(nx: Float, ox: Float, drawW: Float) = ox + (1f - nx) * drawW
    /**
     * Y is not mirrored, only X.
     */
    private fun mapY(ny: Float, oy: Float, drawH: Float) = oy + ny * drawH
}
