/*
 * Draws a nine-column organ control surface in a fixed logical design space (1080×2340 in
 * portrait, swapped in landscape) and turns touches into control-change callbacks. onSizeChanged
 * must run before drawing or touch handling, since it builds the design-to-pixel matrix, its
 * inverse and every column rectangle that onDraw and onTouchEvent read. In slider mode each column
 * holds a value 0..8, except that while MainActivity.currentPage is 2 columns 3..8 become rotary
 * knobs holding 0..127 with an animated angle. In button mode eight toggles replace the columns.
 * Each value change updates drawbarValues or buttonStates, then calls invalidate, then
 * notifyCurrentValues, which reports the whole state as one space-separated string.
 */
package id.soltarex.solfeo

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import id.soltarex.diamondra_controller.MainActivity
import id.soltarex.diamondra_controller.R

import kotlin.math.abs
import kotlin.math.pow

class MidiSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private companion object {
        // Sudut knob: nilai 0 = KNOB_MIN_ANGLE, nilai 127 = KNOB_MAX_ANGLE
        const val KNOB_MAX_ANGLE = 270f
        const val KNOB_MIN_ANGLE = 0f
        /**
         * Of the angle constants only the sweep is read: valueToAngle spreads 0..127 over it,
         * about 2.13° per step.
         */
        const val KNOB_SWEEP = 270f
        // Resolusi potensiometer: nilai dibulatkan ke kelipatan 4
        private const val POT_QUANT_STEP = 4
        // Delta minimum dalam satuan nilai DAW untuk kirim CC — filter jitter hardware
        private const val POT_MIN_DELTA = 3
        // Gamma kurva potensiometer: sedikit kurang dari 1
        private const val POT_GAMMA = 0.80f
    }

    /**
     * Receives the toggled button index 0..7 and its new state; it is invoked only from a
     * button-mode touch, never from setButtonStates.
     */
    var onButtonChange: ((Int, Boolean) -> Unit)? = null

    // State tombol: 8 toggle terpisah — tap pada kolom tombol men-toggle masing-masing
    private val buttonLabels = listOf(
        "VIB UPP", "VIB LOW",
        "PERC ON", "PERC VOL", "PERC DECAY", "PERC HARM",
        "LESLIE ON", "LESLIE SPEED"
    )
    /**
     * Indexed in parallel with buttonLabels and buttonRects.
     */
    private val buttonStates = BooleanArray(8) { false } // semua OFF default

    // Lebar kolom tombol — dihitung di onSizeChanged
    private var buttonWidth: Float = 0f

    private val buttonRects = Array(8) { RectF() }

    private val buttonPaint: Paint =
        Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val strokePaint: Paint =
        Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = Color.DKGRAY
            isAntiAlias = true
        }
    private val buttonTextPaint: TextPaint =
        TextPaint().apply {
            color = Color.BLACK
            textSize = 12f.sp(context)
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

    // PORTRAIT_W/H: ukuran layout logis portrait (lebar < tinggi)
    private val PORTRAIT_W = 1080f  // dimensi pendek  → horizontal
    private val PORTRAIT_H = 2340f  // dimensi panjang → vertikal
    /**
     * designW/H change with orientation in onSizeChanged; every layout, drawing and touch
     * coordinate is in these units, not in pixels.
     */
    private var designW = PORTRAIT_W
    private var designH = PORTRAIT_H

    private val designRect = RectF(0f, 0f, designW, designH)

    // Matrix scale+translate dihitung sekali di onSizeChanged
    private val drawMatrix = Matrix()
    /**
     * Inverse of drawMatrix, used by mapToDesign so that touch pixels land in the same space the
     * columns were laid out in.
     */
    private val invMatrix = Matrix()

    private data class DrawbarConfig(val label: String, val drawableRes: Int)

    /**
     * Slots 0..8 are the column sliders; slots 9..14 are the knob faces drawn for columns 3..8 on
     * page 2 (column i uses slot i + 6). drawbarBitmaps uses the same indices.
     */
    private val drawbarConfigs = listOf(
        DrawbarConfig("16'",    R.drawable.drawbar_brown),
        DrawbarConfig("5' 1/3", R.drawable.drawbar_brown),
        DrawbarConfig("8'",     R.drawable.drawbar_white),
        DrawbarConfig("4'",     R.drawable.drawbar_white),
        DrawbarConfig("2' 2/3", R.drawable.drawbar_black),
        DrawbarConfig("2'",     R.drawable.drawbar_white),
        DrawbarConfig("1' 3/5", R.drawable.drawbar_black),
        DrawbarConfig("1' 1/3", R.drawable.drawbar_black),
        DrawbarConfig("1'",     R.drawable.drawbar_white),
        DrawbarConfig("Vibrato",R.drawable.pota_rot),
        DrawbarConfig("Reverb", R.drawable.pota_rot),
        DrawbarConfig("Volume", R.drawable.pota_rot),
        DrawbarConfig("Click",  R.drawable.pota_rot),
        DrawbarConfig("Treeble", R.drawable.pota_rot),
        DrawbarConfig("Bass",   R.drawable.pota_rot)
    )

    // Multitouch: peta manual pointer ↔ index slider
    private val pointerToIndex = SparseIntArray()
    /**
     * pointerToIndex and indexToPointer are kept as mirror images, so each column is owned by at
     * most one finger and each finger by one column; -1 marks a free column.
     */
    private val indexToPointer = IntArray(9) { -1 }

    // Pastikan index selalu di dalam batas array 0..8
    private fun claimIndexForPointer(pid: Int, index: Int): Boolean {
        // A pointer landing on a column that another pointer already owns is refused, so it
        // changes nothing until it is lifted and pressed again.
        if (index !in 0..8) return false
        if (indexToPointer[index] != -1) return false

        indexToPointer[index] = pid
        pointerToIndex.put(pid, index)
        return true
    }

    private fun releasePointer(pid: Int) {
        // Pointers that never claimed a column, such as button-mode taps or refused claims, map to
        // -1 and are ignored.
        val index = pointerToIndex.get(pid, -1)
        if (index != -1) {
            indexToPointer[index] = -1
            pointerToIndex.delete(pid)
        }
    }

    /**
     * Used on ACTION_CANCEL, when no UP events will arrive for the active pointers.
     */
    private fun clearAllPointers() {
        pointerToIndex.clear()
        for (i in 0 until 9) indexToPointer[i] = -1
    }

    /**
     * Holds 0..8 for sliders and 0..127 for knobs; isPot decides which range applies at the moment
     * a value is written.
     */
    private val drawbarValues = IntArray(9) { 0 }
    var isButtonMode = false
        set(value) {
            // Switching mode changes what notifyCurrentValues encodes, so listeners get the new
            // mode's full state at once.
            field = value; invalidate()
            notifyCurrentValues()
        }

    /**
     * Fraction of a column's width taken by a drawbar or knob image, clamped to 0.6..1.0.
     */
    var scaleFactor = 0.87f
        set(value) { field = value.coerceIn(0.6f, 1.0f); invalidate() }

    // Array bitmap dialokasikan sekali
    private val drawbarBitmaps = arrayOfNulls<Bitmap?>(15)

    // Margin & tinggi area — dihitung di onSizeChanged
    private var topMargin = 0f
    private var valuesTextHeight = 0f
    private var usableHeight = 0f

    private var drawbarWidth = 0f
    private val drawbarRects = Array(9) { RectF() }

    private val valuePaint: TextPaint =
        TextPaint().apply {
            color = Color.YELLOW
            textSize = 18f.sp(context)
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
        }

    private val labelPaint: TextPaint =
        TextPaint().apply {
            color = Color.WHITE
            textSize = 16f.sp(context)
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

    private fun Float.sp(context: Context): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, this, context.resources.displayMetrics
    )

    // ==========================================
    // STATE ROTARY KNOB
    // ==========================================
    // Sudut knob: nilai 0 = 0°, nilai 127 = 270° (sweep 270°)
    private val knobAngles = FloatArray(9) { 0f }
    /**
     * One animator per column, though only indices 3..8 are reached through animateKnobTo.
     */
    private val knobAnimators = arrayOfNulls<ValueAnimator>(9)

    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Deteksi long press pada drawbar/knob
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // Guards against a long press that arrives before onSizeChanged has set the column
            // width.
            if (drawbarWidth <= 0f) return
            val (dx, _) = mapToDesign(e.x, e.y)
            // Only the x position matters: the column is dx divided by drawbarWidth, clamped to
            // 0..8, so a press in the label band still selects a column.
            val index = (dx / drawbarWidth).toInt().coerceIn(0, 8)
            onDrawbarLongPress?.invoke(index)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    })

    init {
        // Bitmaps are rasterized once here, before any drawing.
        loadDrawbarBitmaps()
        // Inisialisasi knob angle dari nilai awal
        for (i in 3 until 9) knobAngles[i] = valueToAngle(drawbarValues[i])

        notifyCurrentValues()
    }

    var onControlChange: ((Int, Int) -> Unit)? = null

    // Callback yang dipanggil saat long press pada drawbar/knob
    var onDrawbarLongPress: ((Int) -> Unit)? = null

    // Callback yang dikembalikan ketika nilai drawbar/switch berubah
    var onCurrentValuesChanged: ((String) -> Unit)? = null

    private fun loadDrawbarBitmaps() {
        drawbarConfigs.indices.forEach { index ->
            try {
                val res = drawbarConfigs[index].drawableRes
                // Each config is rasterized at its intrinsic size. A missing drawable leaves its
                // slot null, and so does a drawable without an intrinsic size, because
                // createBitmap then throws and the catch absorbs it. drawDrawbars and drawKnobs
                // skip null slots.
                val drawable = ContextCompat.getDrawable(context, res) ?: return@forEach
                val w = drawable.intrinsicWidth
                val h = drawable.intrinsicHeight
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                drawbarBitmaps[index] = bitmap
                val tmpCanvas = Canvas(bitmap)
                drawable.setBounds(0, 0, tmpCanvas.width, tmpCanvas.height)
                drawable.draw(tmpCanvas)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Knob columns exist only while MainActivity.currentPage is 2, and then only for indices 3..8;
     * on any other page the same column is a 0..8 slider.
     */
    private fun isPot(index: Int) = MainActivity.currentPage == 2 && index > 2

    // Konversi nilai drawbar 0..127 ke sudut knob
    private fun valueToAngle(value: Int) =
        KNOB_MIN_ANGLE + value.coerceIn(0, 127) * (KNOB_SWEEP / 127f)

    // Animasi sudut knob ke target
    private fun animateKnobTo(index: Int, targetAngle: Float, durationMs: Long = 120) {
        val currentAngle = knobAngles[index]
        // Returning early when the knob is already at the target avoids starting an animator for a
        // no-op, such as a repeated setDrawbarValue.
        if (currentAngle == targetAngle) return

        // Cancelling first and starting from the current, possibly mid-animation, angle keeps the
        // knob from jumping when values arrive less than 120 ms apart.
        knobAnimators[index]?.cancel()
        knobAnimators[index] = ValueAnimator
            .ofFloat(currentAngle, targetAngle).apply {
                duration = durationMs
                addUpdateListener { anim ->
                    knobAngles[index] = anim.animatedValue as Float
                    invalidate()
                }
            }
            .apply { start() }
    }

    // Konversi Y-axis ke nilai potensiometer
    // - Kurva gamma: pangkat POT_GAMMA sebelum quantisasi
    // - Quantisasi ke kelipatan POT_QUANT_STEP
    // - Clamp 0..127 eksplisit sebagai pengaman
    private fun potTouchToValue(usableY: Float): Int {
        // Maps a design-space y inside the usable area to 0..127 through a gamma curve and a step
        // of 4. Example: halfway down, ratio 0.5 gives 0.5^0.8 ≈ 0.574; times 127 plus 0.5 is
        // 73.4, truncated to 73 and floored to a multiple of 4, which gives 72. The bottom edge
        // gives 127.5 → 127 → 124 and the top edge gives 0, so touch values stay within 0..124.
        val ratio = (usableY / usableHeight).coerceIn(0f, 1f)
        val gammaRatio = ratio.pow(POT_GAMMA)              // kurva gamma INSIDE
        val raw = (gammaRatio * 127f + 0.5f).toInt()       // round ke nilai 0..127
        return ((raw / POT_QUANT_STEP) * POT_QUANT_STEP).coerceIn(0, 127)
    }

    /**
     * An out-of-range index reads as 0 instead of throwing.
     */
    fun getDrawbarValue(index: Int) = drawbarValues.getOrElse(index) { 0 }

    // Set nilai drawbar/knob; knob dianimasikan ke sudut baru
    fun setDrawbarValue(index: Int, value: Int) {
        if (index !in 0..8) return
        // The allowed range follows the current page: on page 2 columns 3..8 accept 0..127, and
        // otherwise everything is clamped to 0..8. No onControlChange is sent from here; only
        // touches send control changes.
        val maxVal = if (isPot(index)) 127 else 8
        val v = value.coerceIn(0, maxVal)
        drawbarValues[index] = v
        if (isPot(index)) {
            // Example: value 64 maps to 64 × 270/127 ≈ 136° of the 270° sweep.
            animateKnobTo(index, valueToAngle(v))
        }
        invalidate();
        notifyCurrentValues()
    }

    fun setButtonStates(states: BooleanArray) {
        // Entries beyond eight are ignored, and buttons not covered by a shorter array keep their
        // previous state.
        val count = kotlin.math.min(8, states.size)
        for (i in 0 until count) buttonStates[i] = states[i]
        invalidate();
        notifyCurrentValues()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Swap ukuran design berdasarkan orientasi layar
        // Portrait (w < h): lebar logis = PORTRAIT_W, tinggi logis = PORTRAIT_H (normal)
        // Landscape (w >= h): lebar logis = PORTRAIT_H, tinggi logis = PORTRAIT_W (swapped)
        if (w >= h) { designW = PORTRAIT_H; designH = PORTRAIT_W }
        else        { designW = PORTRAIT_W; designH = PORTRAIT_H }
        designRect.set(0f, 0f, designW, designH)

        // Hitung transform scale+translate sekali: design → pixel (center, uniform scale)
        val scaleW = w.toFloat() / designW
        val scaleH = h.toFloat() / designH
        // A uniform scale keeps the design aspect ratio, and tx/ty split the leftover space on the
        // other axis evenly. Example: a 1080×2400 portrait view gives scaleW 1 and scaleH ≈ 1.026,
        // so scale is 1, tx is 0 and ty leaves 30 pixels of letterbox at top and bottom.
        val scale = minOf(scaleW, scaleH)
        val tx = (w.toFloat() - designW * scale) / 2f
        val ty = (h.toFloat() - designH * scale) / 2f
        drawMatrix.reset()
        drawMatrix.postScale(scale, scale)
        drawMatrix.postTranslate(tx, ty)
        // invert returns false for a non-invertible matrix, such as scale 0 from a zero-sized
        // view, and invMatrix then keeps its previous contents.
        drawMatrix.invert(invMatrix)   // untuk touch: pixel → design

        valuesTextHeight = designH * 0.10f
        topMargin = designH * 0.15f
        // In portrait this gives a value band of 234, a top margin of 351 and a usable height of
        // 1755 design units; in landscape it gives 108, 162 and 810.
        usableHeight = designH - topMargin - valuesTextHeight

        // Update layout sliders — kalkulasi relatif terhadap designW/H, bukan pixel
        drawbarWidth = designW / 9f
        // Nine equal columns, 120 units wide in portrait and 260 in landscape, each spanning from
        // the top margin down to the value band.
        for (i in 0 until 9) {
            drawbarRects[i].set(
                i * drawbarWidth,
                topMargin,
                (i + 1) * drawbarWidth,
                designH - valuesTextHeight
            )
        }

        // Update layout tombol — lebar designW/8
        buttonWidth = designW / 8f
        // Buttons divide the same vertical area into eight columns, so button and slider
        // boundaries do not line up.
        for (i in 0 until 8) {
            buttonRects[i].set(
                i * buttonWidth,
                topMargin,
                (i + 1) * buttonWidth,
                designH - valuesTextHeight
            )
        }

        invalidate()
    }

    // Helper: konversi koordinat pixel (touch/event) ke koordinat design logis
    private fun mapToDesign(x: Float, y: Float): Pair<Float, Float> {
        // Points in the letterbox margins map outside 0..designW and 0..designH, and callers clamp
        // the results.
        val pts = floatArrayOf(x, y)
        invMatrix.mapPoints(pts)
        return pts[0] to pts[1]
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The long-press detector sees every event before the switch, moves included, so a drag
        // cancels a pending long press.
        if (!isButtonMode) gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val pointerIndex = event.actionIndex
                val pid = event.getPointerId(pointerIndex)

                if (isButtonMode) {
                    // Hitung index tombol dari posisi touch
                    val (dx, _) = mapToDesign(event.getX(pointerIndex), event.getY(pointerIndex))
                    // Each new finger toggles one button at once on down. No pointer is claimed,
                    // so up events have nothing to release.
                    val index = (dx / buttonWidth).toInt().coerceIn(0, 7)

                    // Toggle state per tombol
                    buttonStates[index] = !buttonStates[index]
                    onButtonChange?.invoke(index, buttonStates[index])
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    invalidate()
                    notifyCurrentValues()
                    return true
                }

                val (dx, dy) = mapToDesign(event.getX(pointerIndex), event.getY(pointerIndex))
                val index = (dx / drawbarWidth).toInt().coerceIn(0, 8)
                // Only a pointer that wins the column can change it. The claim happens before the
                // value checks, so a finger that lands without changing the value still owns the
                // column for later moves.
                if (claimIndexForPointer(pid, index)) {
                    // usableY runs from 0 at the top of the usable area to usableHeight at its
                    // bottom.
                    val usableY = (dy - topMargin).coerceIn(0f, usableHeight)

                    if (isPot(index)) {
                        val newValue = potTouchToValue(usableY)  // pakai nonlinear mapping
                        // Abaikan perubahan di bawah POT_MIN_DELTA untuk filter jitter
                        if (abs(newValue - drawbarValues[index]) < POT_MIN_DELTA) return true
                        drawbarValues[index] = newValue
                        animateKnobTo(index, valueToAngle(newValue))
                        // Knob CC numbers are index + 70 (columns 3..8 → 73..78), and the value is
                        // inverted, so the bottom of the touch area sends 127 − 124 = 3 and the
                        // top sends 127.
                        onControlChange?.invoke(index + 70, 127 - newValue)
                    } else {
                        // Eight equal bands, with truncation, so only the exact bottom edge
                        // reaches 8; halfway gives 4.
                        val newValue = (usableY / usableHeight * 8f).toInt().coerceIn(0, 8)
                        if (drawbarValues[index] == newValue) return true
                        drawbarValues[index] = newValue
                        // The value is inverted and scaled: 0 → 127, 4 → 127 − 63.5 = 63.5 → 63,
                        // and 8 → 0. The CC number is index + 70, so columns 0..8 send 70..78.
                        val cc = (127f - newValue * (127f / 8f)).toInt().coerceIn(0, 127)
                        onControlChange?.invoke(index + 70, cc)
                    }
                    invalidate();
                    notifyCurrentValues()
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isButtonMode) return true
                var changed = false
                // One MOVE event carries positions for all pointers, so each one is checked
                // against its claimed column.
                for (i in 0 until event.pointerCount) {
                    val pid = event.getPointerId(i)
                    val index = pointerToIndex.get(pid, -1)
                    if (index == -1) continue

                    // x is ignored after down, so a finger keeps controlling its claimed column
                    // even when it slides sideways into another.
                    val (_, dy) = mapToDesign(event.getX(i), event.getY(i))
                    val usableY = (dy - topMargin).coerceIn(0f, usableHeight)

                    if (isPot(index)) {
                        val newValue = potTouchToValue(usableY)  // konsisten dengan DOWN
                        // Sama dengan DOWN: filter jitter
                        if (abs(newValue - drawbarValues[index]) < POT_MIN_DELTA) continue
                        drawbarValues[index] = newValue
                        animateKnobTo(index, valueToAngle(newValue))
                        changed = true
                        onControlChange?.invoke(index + 70, 127 - newValue)
                    } else {
                        val newValue = (usableY / usableHeight * 8f).toInt().coerceIn(0, 8)
                        if (drawbarValues[index] == newValue) continue
                        drawbarValues[index] = newValue
                        changed = true
                        val cc = (127f - newValue * (127f / 8f)).toInt().coerceIn(0, 127)
                        onControlChange?.invoke(index + 70, cc)
                    }
                }
                // Redraw and notification happen once per event, not once per changed pointer.
                if (changed) {
                    invalidate();
                    notifyCurrentValues()
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Frees only the lifting pointer's column; other fingers keep theirs.
                releasePointer(event.getPointerId(event.actionIndex))
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                clearAllPointers(); return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.BLACK)

        // Gambar semua elemen dalam design canvas
        canvas.save()
        // All drawing below uses design units, and drawMatrix maps them to pixels with the
        // letterbox offset.
        canvas.concat(drawMatrix)  // pre-computed scale+translate — tanpa alokasi baru di onDraw

        if (isButtonMode) {
            drawButtons(canvas)
        } else {
            drawDrawbars(canvas)
            drawLabels(canvas)
            // On page 2 only drawbars 0..2 and their labels are drawn, and knobs fill columns
            // 3..8.
            if (MainActivity.currentPage == 2) drawKnobs(canvas)
        }
        canvas.restore()
    }

    private fun notifyCurrentValues() {
        val encoded = if (isButtonMode) {
            // Button mode yields eight 0/1 digits such as "1 0 0 0 1 0 0 0". Slider mode yields
            // nine numbers such as "8 0 4 0 0 0 0 0 0", each in whatever range its column holds.
            buttonStates.joinToString(" ") { if (it) "1" else "0" }
        } else {
            drawbarValues.joinToString(" ") { it.toString() }
        }
        onCurrentValuesChanged?.invoke(encoded)
    }

    private fun drawButtons(canvas: Canvas) {
        for (i in 0 until 8) {
            val rect = buttonRects[i]

            buttonPaint.color = if (buttonStates[i]) Color.GRAY else Color.WHITE
            canvas.drawRect(rect, buttonPaint)
            canvas.drawRect(rect, strokePaint)

            val label = buttonLabels[i]
            // A label is split at its last space into two lines, so "PERC DECAY" becomes "PERC"
            // over "DECAY"; a label without a space is drawn on one line.
            val lines = if (label.contains(' ')) {
                val idx = label.lastIndexOf(' ')
                arrayOf(label.substring(0, idx), label.substring(idx + 1))
            } else {
                arrayOf(label, "")
            }
            val cx = rect.centerX()
            val cy = rect.centerY()
            // The first line sits slightly above the rectangle's center, and the second sits about
            // one text height below it.
            canvas.drawText(lines[0], cx, cy - buttonTextPaint.textSize * 0.3f, buttonTextPaint)
            if (lines[1].isNotEmpty()) canvas.drawText(lines[1], cx, cy + buttonTextPaint.textSize * 1.1f, buttonTextPaint)
        }
    }

    // Slider index > 2 tidak digambar di halaman 2
    private fun drawDrawbars(canvas: Canvas) {
        for (i in 0 until 9) {
            if (MainActivity.currentPage == 2 && i > 2) continue
            val bitmap = drawbarBitmaps[i] ?: continue

            val scaledWidth = drawbarWidth * scaleFactor
            // The height follows the bitmap's aspect ratio at the scaled width.
            val scaledHeight = bitmap.height * (scaledWidth / bitmap.width)

            val halfUsable = usableHeight * 0.5f
            // valueOffset grows with the value and is subtracted from the half-height term, so
            // each value step moves the image down by usableHeight/12 (146.25 units in portrait).
            val valueOffset = (drawbarValues[i] / 6f) * halfUsable
            val finalTop = topMargin + (usableHeight - scaledHeight) - (halfUsable - valueOffset) - 150f

            // The image is centered horizontally in its column.
            val dst = RectF(
                drawbarRects[i].left + (drawbarWidth - scaledWidth) / 2f,
                finalTop,
                drawbarRects[i].right - (drawbarWidth - scaledWidth) / 2f,
                finalTop + scaledHeight
            )

            // A null source rectangle draws the whole bitmap, stretched into dst.
            canvas.drawBitmap(bitmap, null, dst, null)
        }
    }

    private fun drawLabels(canvas: Canvas) {
        val bgPaint = Paint().apply { color = Color.BLACK }
        val labelTop = topMargin - 20f
        // The label band ends 20 units above the top margin and is 180 units tall, which puts it
        // at 151..331 in portrait.
        val labelBottom = labelTop - 180f
        canvas.drawRect(0f, labelBottom, designW, labelTop, bgPaint)  // latar hitam seluas design

        for (i in 0 until 9) {
            if (MainActivity.currentPage == 2 && i > 2) continue
            val label = drawbarConfigs[i].label
            val cx = drawbarRects[i].centerX()
            // Hitung baseline optik
            val fontMetrics = labelPaint.fontMetrics
            // ascent is negative, so subtracting half of ascent + descent centers the glyphs'
            // vertical extent on the middle of the band.
            val baseline = labelBottom + ((labelTop - labelBottom) / 2f) - ((fontMetrics.ascent + fontMetrics.descent) / 2f)

            canvas.drawText(label, cx, baseline, labelPaint)
        }
    }

    // Knob halaman 2: index 3..8, bitmap pota_rot diputar sebesar knobAngles, label dari drawbarConfigs 9..14
    private fun drawKnobs(canvas: Canvas) {
        val size = drawbarWidth * scaleFactor
        // Knobs are squares with side drawbarWidth × scaleFactor, centered at mid-height of the
        // usable area.
        val cy = topMargin + usableHeight * 0.5f
        for (i in 3 until 9) {
            val bitmap = drawbarBitmaps[i + 6] ?: continue
            val cx = drawbarRects[i].centerX()
            canvas.save()
            // Rotation is about the knob center, inside save/restore so that the label below is
            // drawn unrotated; angle 0 draws the bitmap as stored.
            canvas.rotate(knobAngles[i], cx, cy)
            canvas.drawBitmap(bitmap, null, RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f), bmpPaint)
            canvas.restore()
            // The label baseline sits one and a half text heights below the bottom of the knob.
            canvas.drawText(drawbarConfigs[i + 6].label, cx, cy + size / 2f + labelPaint.textSize * 1.5f, labelPaint)
        }
    }

    // Hentikan animator saat view dilepas dari window
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the update listeners from calling invalidate on a detached view.
        knobAnimators.forEach { it?.cancel() }
    }
}
