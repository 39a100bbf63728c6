package id.soltarex.diamondra_controller

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A vertical-drag rotary control: the knob sweeps a 270° arc, and the
 * value follows a vertical drag. No twisting is required.
 */
class RotaryKnobView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The value is clamped to 0..127 and redrawn. Assigning it here never calls onValueChanged;
     * only a drag does.
     */
    var value: Int = 0
        set(v) { field = v.coerceIn(0, 127); invalidate() }

    /** Optional: show a named string instead of the raw number. */
    var valueLabels: Array<String>? = null
        set(v) { field = v; invalidate() }
    var label: String = ""
        set(v) { field = v; invalidate() }
    var onValueChanged: ((Int) -> Unit)? = null
    var onLongPress: (() -> Unit)? = null

    private val gestureDetector = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                // The label is needed because a bare onLongPress inside this listener would
                // resolve to the overriding method, not the view's callback property. Haptic
                // feedback fires even when no callback is set.
                this@RotaryKnobView.onLongPress?.invoke()
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        })

    // Rotary range: lowest position (0) at the bottom-left, sweeping
    // clockwise up and over the top, down to the highest position (127)
    // at the bottom-right — like a physical knob pointer.
    private val START_ANGLE = 135f      // degrees, 0 = 3 o'clock, clockwise
    private val SWEEP       = 270f

    private val paintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF333333.toInt()
    }
    private val paintArc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF1565C0.toInt(); strokeCap = Paint.Cap.ROUND
    }
    private val paintDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.WHITE
    }
    private val paintLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCCCCCC.toInt(); textAlign = Paint.Align.CENTER
    }
    private val paintValue = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF90CAF9.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.MONOSPACE
    }

    private var cx = 0f; private var cy = 0f; private var radius = 0f
    private val arcRect = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Proportional layout: the label zone and value zone scale with h.
        val labelZone = h * 0.18f
        val valueZone = h * 0.16f
        val usable    = h - labelZone - valueZone
        // The 0.78 factor leaves room for the stroke. Half the stroke width is 0.11r, so the arc's
        // outer edge reaches about 0.87 of the half-size. Example: w=150 and h=200 give zones of
        // 36 and 32, usable 132, r≈51.5 and a stroke of about 11.3.
        val r         = minOf(w.toFloat(), usable) / 2f * 0.78f
        radius = r
        cx     = w / 2f
        cy     = usable / 2f

        val sw = r * 0.22f
        paintBg.strokeWidth  = sw
        paintArc.strokeWidth = sw
        arcRect.set(cx - r, cy - r, cx + r, cy + r)

        paintLabel.textSize = (labelZone * 0.55f).coerceAtLeast(10f)
        paintValue.textSize = (valueZone * 0.55f).coerceAtLeast(10f)
    }

    override fun onDraw(canvas: Canvas) {
        // Background track
        canvas.drawArc(arcRect, START_ANGLE, SWEEP, false, paintBg)

        // Filled arc
        val filled = (value / 127f) * SWEEP
        if (filled > 0f) {
            canvas.drawArc(arcRect, START_ANGLE, filled, false, paintArc)
        }

        // Position dot
        val dotAngle = Math.toRadians((START_ANGLE + filled).toDouble())
        val dx = (radius * cos(dotAngle)).toFloat()
        val dy = (radius * sin(dotAngle)).toFloat()
        canvas.drawCircle(cx + dx, cy + dy, radius * 0.09f, paintDot)

        val labels = valueLabels
        val valueY = arcRect.bottom + paintValue.textSize * 1.2f
        if (labels != null && labels.isNotEmpty()) {
            // This spreads 0..127 evenly across the labels. With three labels, 32 gives 0.50,
            // rounded to 1, and 96 gives 1.51, rounded to 2.
            val idx = (value / 127f * (labels.size - 1)).roundToInt().coerceIn(0, labels.size - 1)
            // Draw the named value in a larger font than the plain number.
            val baseSize = paintValue.textSize
            // paintValue is shared, so the restore below stops baseSize from doubling on every
            // redraw.
            paintValue.textSize = baseSize * 2f
            canvas.drawText(labels[idx], cx, valueY + baseSize * 0.5f, paintValue)
            paintValue.textSize = baseSize
        } else {
            canvas.drawText("$value", cx, valueY, paintValue)
        }
        canvas.drawText(label, cx, valueY + paintLabel.textSize * 1.3f, paintLabel)
    }

    private var lastY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event reaches the detector first, so its long-press timing starts from the same
        // DOWN.
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                // Returning true claims the gesture so that the following MOVE events arrive here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Value follows vertical drag:
                // drag up → higher value, drag down → lower value.
                val dy = lastY - event.y
                // A drag across the full view height covers the whole range; with a height of 254,
                // every 2 px is one step. lastY moves only by the whole steps taken, so a slow
                // drag adds up its moves in either direction.
                val steps = (dy / height * 127f).toInt()
                lastY -= steps * height / 127f
                val newValue = (value + steps).coerceIn(0, 127)
                if (newValue != value) {
                    value = newValue
                    onValueChanged?.invoke(newValue)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
