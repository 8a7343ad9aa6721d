package io.ionic.libs.ionnativeislandslib

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Island container clipped to the shape given by [setRadii]. When the shape fits a view outline,
 * the outline does the clipping, so the elevation shadow follows the same edge; otherwise the
 * children are clipped to a path.
 */
@SuppressLint("ViewConstructor")
internal class NIIslandBody(context: Context) : FrameLayout(context) {
  private val shapePath = Path()
  private var shape: NICornerRadii? = null
  private var outlineShape: NIOutlineShape? = null
  private var outlined = false

  init {
    clipToOutline = true
  }

  /** No-op whenever the shape is unchanged. */
  fun setRadii(radii: NICornerRadii) {
    val outline = NIOutlineShape.of(radii)
    // When an outline can express the shape, no path is kept and dispatchDraw skips path clipping.
    val folded: NICornerRadii? = if (outline != null) null else radii
    if (shape != folded) {
      shape = folded
      invalidate()
    }
    // The outlined flag makes the first call always install a provider, even when the outline is
    // null.
    if (outlined && outlineShape == outline) return
    outlined = true
    outlineShape = outline
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, target: Outline) {
        // A shape that needs path clipping still gets a square outline, so the view keeps an
        // outline for its shadow.
        val o = outline ?: NIOutlineShape.SQUARE
        target.setRoundRect(
          -o.left,
          -o.top,
          view.width + o.right,
          view.height + o.bottom,
          o.radius,
        )
      }
    }
    invalidateOutline()
  }

  override fun dispatchDraw(canvas: Canvas) {
    // With no path shape, the outline already clips the children.
    val s = shape ?: return super.dispatchDraw(canvas)
    val w = width.toFloat()
    val h = height.toFloat()
    val p = shapePath
    p.reset()
    p.addRoundRect(0f, 0f, w, h, s.fitted(w, h).pathRadii(), Path.Direction.CW)
    val save = canvas.save()
    canvas.clipPath(p)
    // The finally block restores the canvas even if drawing a child throws.
    try {
      super.dispatchDraw(canvas)
    } finally {
      canvas.restoreToCount(save)
    }
  }

}
