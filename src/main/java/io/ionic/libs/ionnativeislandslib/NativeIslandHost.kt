/*
 * Hosts one view inside a body container, positions the host by translation and size, and maps the
 * body through a plane matrix, using the animation matrix on Q and later or a scale, rotation and
 * translation split on older releases. Callers size the body with layOutBody, position it with
 * place, and set its regions with clip, while stow resets it and cull parks it off screen. Drawing
 * intersects scrollports, subtracts cutouts, paints tints source-atop in one layer and overlays
 * blurred copies recorded into RenderNodes. Touches are mapped through the inverse of the
 * effective body matrix. For protected surfaces, a visible rect is computed in body coordinates
 * and set as clip bounds on the content and on each SurfaceView below it.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Translation that moves a culled view off screen. */
private const val CULLED_TRANSLATION_PX = -100_000f

// Hosts one island body: places it with a plane matrix and clips it with cutouts,
// scrollports, tints and blurs. Protected surfaces are additionally clipped to their visible rect.
internal class NativeIslandHost(
    context: Context,
    view: View,
    accessibility: NativeIslandAccessibility,
    private var protectedSurface: Boolean,
) : FrameLayout(context), NIPlacementHost {
    /**
     * Only stow sets this to true and only layOutBody clears it; a new host starts stowed.
     */
    override var isStowed = true
        private set
    /**
     * Only cull sets this and only place clears it.
     */
    override var isCulled = false
        private set
    override var hostTransitionName: String?
        get() = transitionName
        set(value) {
            transitionName = value
        }
    /**
     * Reads and writes the body's alpha, so host-level effects such as the clips are not faded;
     * stow resets it to 1.
     */
    override var islandAlpha: Float
        get() = body.alpha
        set(value) {
            body.alpha = value
        }

    /** Swap the body content without animation. */
    fun replace(view: View, protectedSurface: Boolean) {
        // protectedSurface is assigned before the send because sendVisibleRect returns early for
        // unprotected hosts.
        body.removeAllViews()
        body.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        this.protectedSurface = protectedSurface
        // Clearing the last sent rect makes the empty rect below count as new, so fresh protected
        // content starts fully clipped until the stored viewport, if any, recomputes its visible
        // part.
        sentVisibleRect = null
        sendVisibleRect(Rect())
        viewport?.let(::setProtectedClip)
    }

    /**
     * The only child of the host; the hosted content is its child 0, which clipProtectedSurface
     * relies on.
     */
    private val body = NIIslandBody(context)
    private val bodyAnimationMatrix = Matrix()
    /**
     * Scratch array refilled by values on every call, so each result must be consumed before the
     * next call.
     */
    private val matrixValues = FloatArray(9)
    /**
     * The last matrix passed to place, kept only to skip repeated work; bodyMatrix is the matrix
     * actually applied and drives touch mapping and the protected clip.
     */
    private var givenBodyMatrix: NIPlaneMap? = null
    private var bodyMatrix = NIPlaneMap.IDENTITY
    private var cutouts = emptyList<NIVisualCutout>()
    private var tints = emptyList<NITint>()
    /**
     * Parallel to tints index for index, with null where a tint has no alpha stops and is drawn as
     * a flat color.
     */
    private var tintShaders = emptyList<TintShader?>()
    private val tintMatrix = Matrix()
    private val tintPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private var blurs = emptyList<NIBlur>()
    /**
     * Grown to the largest blur count seen and never shrunk, so nodes are reused across frames.
     */
    private val blurNodes = ArrayList<RenderNode>()
    private var scrollports = emptyList<NIVisualCutout>()
    /**
     * The unfiltered list, kept so the containment filter can rerun when the host size changes.
     */
    private var givenScrollports = emptyList<NIVisualCutout>()
    private var viewport: NIVisualCutout? = null
    private val shapePath = Path()
    private val clipPath = Path()
    private val visibleRect = Rect()
    /**
     * Null means no rect has been applied yet, so any rect, even an empty one, is treated as new.
     */
    private var sentVisibleRect: Rect? = null

    /**
     * The host starts GONE, and stow only turns a shown host INVISIBLE, so a host never laid out
     * stays GONE.
     */
    init {
        visibility = GONE
        // Any mode other than NATIVE hides the body and its descendants from accessibility.
        importantForAccessibility = if (accessibility == NativeIslandAccessibility.NATIVE) {
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        body.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The body starts at 1 by 1 pixel until layOutBody gives it its real size.
        addView(body, LayoutParams(1, 1))
        // Runs after the content is added because clipProtectedSurface needs body child 0;
        // protected content starts fully clipped.
        sendVisibleRect(Rect())
    }

    /**
     * Tints, blurs and the viewport are left in place; only cutouts and scrollports are cleared.
     */
    override fun stow() {
        isStowed = true
        hostTransitionName = null
        if (visibility != GONE) {
            visibility = INVISIBLE
        }
        body.alpha = 1f
        setCutouts(emptyList())
        setScrollports(emptyList())
    }

    override fun layOutBody(width: Int, height: Int, radii: NICornerRadii) {
        isStowed = false
        visibility = VISIBLE
        val layout = body.layoutParams
        // Layout params are reassigned only on a real size change, since assigning them requests a
        // new layout.
        if (layout.width != width || layout.height != height) {
            layout.width = width
            layout.height = height
            body.layoutParams = layout
        }
        body.setRadii(radii)
    }

    override fun place(
        left: Float,
        top: Float,
        width: Int,
        height: Int,
        matrix: NIPlaneMap,
    ) {
        // The host itself moves by translation and is resized by cover; the body matrix handles
        // any transform inside it.
        isCulled = false
        translationX = left
        translationY = top
        cover(width, height)
        // Repeated calls with an equal matrix only update position and size.
        if (givenBodyMatrix == matrix) return
        givenBodyMatrix = matrix
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The values include the g and h perspective terms, so perspective is applied only on
            // this path.
            bodyAnimationMatrix.setValues(values(matrix))
            body.animationMatrix = bodyAnimationMatrix
            bodyMatrix = matrix
            return
        }
        // Older releases have no animation matrix, so decompose it into scale, rotation and translation.
        val scale = hypot(matrix.a, matrix.b)
        // The determinant divided by the x scale; when a and b are both zero the division would be
        // by zero, so the y scale is taken as 0. For a 90 degree rotation a=0, b=1, c=-1, d=0 this
        // gives scale 1, scaleY 1 and 90 degrees.
        val scaleY = if (scale == 0f) 0f else (matrix.a * matrix.d - matrix.b * matrix.c) / scale
        val radians = atan2(matrix.b, matrix.a)
        // A pivot at the origin makes scale and rotation act about the body's top left, as the
        // matrix form does.
        body.pivotX = 0f
        body.pivotY = 0f
        body.scaleX = scale
        body.scaleY = scaleY
        body.rotation = Math.toDegrees(radians.toDouble()).toFloat()
        body.translationX = matrix.e
        body.translationY = matrix.f
        // Rebuilt from the split parts, which drop shear and perspective, so touch mapping and
        // clips match what is drawn rather than the matrix given.
        bodyMatrix = NIPlaneMap(
            a = scale * cos(radians),
            b = scale * sin(radians),
            c = -scaleY * sin(radians),
            d = scaleY * cos(radians),
            e = matrix.e,
            f = matrix.f,
        )
    }

    /**
     * Moves the host far off screen without changing visibility or size, so the next place
     * restores it by translation alone.
     */
    override fun cull() {
        if (isCulled) return
        isCulled = true
        translationX = CULLED_TRANSLATION_PX
        translationY = CULLED_TRANSLATION_PX
    }

    private fun cover(width: Int, height: Int) {
        val layout = layoutParams
        if (layout.width == width && layout.height == height) return
        layout.width = width
        layout.height = height
        // A laid-out view with no pending layout is resized in place by setting right and bottom,
        // which avoids a layout pass; otherwise new layout params request one.
        if (isLaidOut && !isLayoutRequested) {
            right = left + width
            bottom = top + height
        } else {
            layoutParams = layout
        }
    }

    /**
     * Fills Android's row-major 3 by 3 order, so x' = a*x + c*y + e and y' = b*x + d*y + f, with g
     * and h in the perspective row and the last entry fixed at 1.
     */
    private fun values(matrix: NIPlaneMap): FloatArray {
        matrixValues[0] = matrix.a
        matrixValues[1] = matrix.c
        matrixValues[2] = matrix.e
        matrixValues[3] = matrix.b
        matrixValues[4] = matrix.d
        matrixValues[5] = matrix.f
        matrixValues[6] = matrix.g
        matrixValues[7] = matrix.h
        matrixValues[8] = 1f
        return matrixValues
    }

    override fun clip(
        cutouts: List<NIVisualCutout>,
        tints: List<NITint>,
        scrollports: List<NIVisualCutout>,
        viewport: NIVisualCutout,
        blurs: List<NIBlur>,
    ) {
        // Cutouts and scrollports are stored before setProtectedClip because the visible rect is
        // computed from them; tints and blurs only affect drawing.
        setCutouts(cutouts)
        setTints(tints)
        setBlurs(blurs)
        setScrollports(scrollports)
        setProtectedClip(viewport)
    }

    // Maps the touch into body coordinates before handing it to the body.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Bypasses FrameLayout dispatch and sends the event straight to the body. With scale 2 and
        // e=10, a touch at x=30 reaches the body at x=10.
        val matrix = Matrix().apply { setValues(values(bodyMatrix)) }
        val inverse = Matrix()
        // A singular matrix, such as one with zero scale, cannot be inverted, so the event is
        // reported unconsumed.
        if (!matrix.invert(inverse)) return false
        val bodyEvent = MotionEvent.obtain(event)
        bodyEvent.transform(inverse)
        val consumed = body.dispatchTouchEvent(bodyEvent)
        bodyEvent.recycle()
        return consumed
    }

    private fun setProtectedClip(viewport: NIVisualCutout) {
        // The viewport is stored even for unprotected hosts so replace and onSizeChanged can apply
        // it later.
        this.viewport = viewport
        if (!protectedSurface) return
        val visible = NIProtectedClipGeometry.visibleRect(width, height, viewport, scrollports, cutouts)
        // The geometry gives the visible part in host coordinates, or null when nothing is
        // visible; it is then mapped into body coordinates.
        if (visible == null) visibleRect.setEmpty() else inBody(visible, visibleRect)
        sendVisibleRect(visibleRect)
    }

    private fun sendVisibleRect(rect: Rect) {
        if (!protectedSurface || rect == sentVisibleRect) return
        // Copied because visibleRect is a reused buffer that later calls overwrite.
        sentVisibleRect = Rect(rect)
        clipProtectedSurface()
    }

    private fun clipProtectedSurface() {
        val rect = sentVisibleRect ?: return
        val content = body.getChildAt(0) ?: return
        // Clip bounds are compared first so an unchanged clip does not trigger a redraw.
        if (content.clipBounds != rect) content.clipBounds = rect
        clipSurfaceViews(content, rect, 0, 0)
    }

    private fun clipSurfaceViews(
        view: View,
        rect: Rect,
        rootLeft: Int,
        rootTop: Int,
    ) {
        // rootLeft and rootTop are the view's offset from the content origin, less any parent
        // scroll. A SurfaceView at left 20 inside a child at left 30 whose scrollX is 10 sits at
        // 40, so a clip from 0 to 100 becomes -40 to 60.
        if (view is SurfaceView) {
            val local = Rect(rect)
            local.offset(-rootLeft, -rootTop)
            // SurfaceViews get the clip in their own coordinates.
            if (view.clipBounds != local) view.clipBounds = local
        }
        if (view !is ViewGroup) return
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            clipSurfaceViews(
                child,
                rect,
                rootLeft + child.left - view.scrollX,
                rootTop + child.top - view.scrollY,
            )
        }
    }

    /**
     * Child positions may have changed, so the clip is reapplied with fresh SurfaceView offsets.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (protectedSurface) clipProtectedSurface()
    }

    private fun inBody(visible: NIViewRect, into: Rect) {
        val inverse = bodyMatrix.inverted() ?: run {
            into.setEmpty()
            return
        }
        // Without rotation or shear each edge maps on its own. With scale 2 and e=10, host edges
        // 15 and 55 map to 2.5 and 22.5, and ceil and floor shrink them to 3 and 22 so only whole
        // pixels inside stay visible.
        if (bodyMatrix.b == 0f && bodyMatrix.c == 0f) {
            val left = inverse.mapX(visible.left, 0f)
            val right = inverse.mapX(visible.right, 0f)
            val top = inverse.mapY(0f, visible.top)
            val bottom = inverse.mapY(0f, visible.bottom)
            into.set(
                ceil(min(left, right)).toInt(),
                ceil(min(top, bottom)).toInt(),
                floor(max(left, right)).toInt(),
                floor(max(top, bottom)).toInt(),
            )
            return
        }
        // Under rotation or shear the result is all or nothing: the whole body when the visible
        // rect covers the whole host, otherwise empty.
        if (visible.left <= 0f && visible.top <= 0f && visible.right >= width && visible.bottom >= height) {
            into.set(0, 0, body.layoutParams.width, body.layoutParams.height)
        } else {
            into.setEmpty()
        }
    }

    /**
     * Caches a gradient together with the color and stops it was built from, so setTints can tell
     * when it is still valid.
     */
    private class TintShader(
        val color: Int,
        val stops: List<Pair<Float, Double>>,
        val shader: Shader,
    )

    private fun setCutouts(value: List<NIVisualCutout>) {
        /**
         * Equal lists skip the redraw; the same check guards tints, blurs and scrollports.
         */
        if (cutouts == value) return
        cutouts = value
        invalidate()
    }

    private fun setTints(value: List<NITint>) {
        if (tints == value) return
        val previous = tintShaders
        tints = value
        // Each stop pairs a position with an alpha factor. A stop's color keeps the tint's RGB
        // with alpha equal to the tint alpha times the factor, so alpha 200 with factor 0.5 gives
        // 100. The gradient runs from y 0 to 1 and is stretched to the region when drawn.
        tintShaders = value.mapIndexed { index, tint ->
            val stops = tint.alphaStops ?: return@mapIndexed null
            // Reuse the previous gradient while its color and stops are unchanged.
            previous.getOrNull(index)?.takeIf { it.color == tint.color && it.stops == stops }
                ?: TintShader(
                    tint.color,
                    stops,
                    LinearGradient(
                        0f,
                        0f,
                        0f,
                        1f,
                        stops.map { (_, alpha) ->
                            (tint.color and 0x00_ffffff) or (((Color.alpha(tint.color) * alpha).roundToInt()) shl 24)
                        }.toIntArray(),
                        stops.map { it.first }.toFloatArray(),
                        Shader.TileMode.CLAMP,
                    ),
                )
        }
        invalidate()
    }

    private fun setBlurs(value: List<NIBlur>) {
        if (blurs == value) return
        blurs = value
        invalidate()
    }

    private fun setScrollports(value: List<NIVisualCutout>) {
        givenScrollports = value
        // Scrollports without inner clips that contain the whole host would clip nothing, so they are dropped.
        val active = value.filterNot { it.clips.isEmpty() && it.containsBox(width.toFloat(), height.toFloat()) }
        if (scrollports == active) return
        scrollports = active
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Both the scrollport filter and the visible rect depend on the host size, so both are
        // recomputed.
        setScrollports(givenScrollports)
        viewport?.let(::setProtectedClip)
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (cutouts.isEmpty() && scrollports.isEmpty()) {
            drawTinted(canvas)
            return
        }
        val save = canvas.save()
        try {
            // Scrollports and their inner clips narrow the canvas clip, while a cutout removes its
            // own shape, or only the part of it that lies inside all its inner clips.
            scrollports.forEach { scrollport ->
                clipShape(canvas, scrollport, out = false)
                scrollport.clips.forEach { clipShape(canvas, it, out = false) }
            }
            cutouts.forEach { cutout ->
                if (cutout.clips.isEmpty()) clipShape(canvas, cutout, out = true) else {
                    regionPath(cutout, into = shapePath)
                    clipOut(canvas, shapePath)
                }
            }
            drawTinted(canvas)
        } finally {
            // Restored in finally so an exception while drawing does not leave clips on the shared
            // canvas.
            canvas.restoreToCount(save)
        }
    }

    private fun clipShape(canvas: Canvas, region: NIVisualCutout, out: Boolean) {
        // Square corners use rect clips, which avoids building a path.
        if (region.cornerRadii.isSquare) {
            if (!out) canvas.clipRect(region.left, region.top, region.right, region.bottom)
            else canvas.clipOutRect(region.left, region.top, region.right, region.bottom)
            return
        }
        roundRectPath(region, into = shapePath)
        if (out) clipOut(canvas, shapePath) else canvas.clipPath(shapePath)
    }

    private fun clipOut(canvas: Canvas, path: Path) {
        canvas.clipOutPath(path)
    }

    private fun drawTinted(canvas: Canvas) {
        if (tints.isEmpty()) {
            drawBlurred(canvas)
            return
        }
        // Tints are drawn source-atop in one layer so they only cover the drawn content.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        drawBlurred(canvas)
        tints.forEachIndexed { index, tint ->
            regionPath(tint.region, into = shapePath)
            val resolved = tintShaders[index]?.shader
            if (resolved != null) {
                // Scales the unit gradient to the region height and moves it to the region top, so
                // for a region from 100 to 300, y=200 reads the stop at 0.5.
                tintMatrix.setScale(1f, tint.region.bottom - tint.region.top)
                tintMatrix.postTranslate(0f, tint.region.top)
                resolved.setLocalMatrix(tintMatrix)
            }
            tintPaint.shader = resolved
            // With a shader the paint color is opaque white so the gradient's own alpha is not
            // reduced further.
            tintPaint.color = if (resolved == null) tint.color else Color.WHITE
            canvas.drawPath(shapePath, tintPaint)
        }
        canvas.restoreToCount(layer)
    }

    private fun drawBlurred(canvas: Canvas) {
        // Children are always drawn unblurred first; blurs are overlays, skipped below S or on a
        // software canvas.
        super.dispatchDraw(canvas)
        if (blurs.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !canvas.isHardwareAccelerated) return
        while (blurNodes.size < blurs.size) blurNodes += RenderNode("NativeIslandBlur")
        blurs.forEachIndexed { index, blur ->
            val node = blurNodes[index]
            node.setPosition(0, 0, width, height)
            // Each blur records the children again into its own node, because each node carries
            // its own blur effect.
            val surface = node.beginRecording()
            super.dispatchDraw(surface)
            node.endRecording()
            // Inverse of Skia's radius-to-sigma conversion (sigma = 0.57735 * radius + 0.5).
            val rendered = ((blur.radius - 0.5f) / 0.57735f).coerceAtLeast(0f)
            // For radius 10 this is about 16.45, and radii of 0.5 or less give 0. DECAL leaves
            // pixels outside the node transparent instead of stretching its edges.
            node.setRenderEffect(RenderEffect.createBlurEffect(rendered, rendered, Shader.TileMode.DECAL))
            regionPath(blur.region, into = shapePath)
            val save = canvas.save()
            canvas.clipPath(shapePath)
            try {
                canvas.drawRenderNode(node)
            } finally {
                canvas.restoreToCount(save)
            }
        }
    }

    /**
     * Builds a rounded rect intersected with each inner clip. shapePath and clipPath are shared
     * scratch paths, so each result must be used before the next region is built.
     */
    private fun regionPath(region: NIVisualCutout, into: Path) {
        roundRectPath(region, into)
        region.clips.forEach { clip ->
            roundRectPath(clip, into = clipPath)
            into.op(clipPath, Path.Op.INTERSECT)
        }
    }

    private fun roundRectPath(region: NIVisualCutout, into: Path) {
        // Reset first because the target is a reused path.
        into.reset()
        into.addRoundRect(
            region.left,
            region.top,
            region.right,
            region.bottom,
            region.cornerRadii.pathRadii(),
            Path.Direction.CW,
        )
    }
}
