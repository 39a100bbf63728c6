/*
 * Draws a piano keyboard of visibleOctaves × 7 white keys starting at startNote, turns touches
 * into onNoteOn/onNoteOff callbacks, and shades keys from three note sources. onSizeChanged
 * derives keyW and keyH, which the key rectangles, hit-testing and drawing all depend on; while
 * keyW is 0, onDraw and noteAt do nothing. Each pointer id holds at most one sounding note in
 * touchNotes, so sliding a finger releases the old note before starting the new one. External and
 * pedal highlights are sets changed by callers, each change requesting a redraw through
 * postInvalidate.
 */
package id.soltarex.diamondra_controller

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Piano keyboard — nota dilacak per jari (MotionEvent.getPointerId).
 * Mendukung sorotan nota dari sumber eksternal dan dari pedal.
 */
class PianoKeyboardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    var onNoteOn:  ((note: Int, velocity: Int) -> Unit)? = null
    var onNoteOff: ((note: Int) -> Unit)? = null
    var startNote: Int = 48
        set(value) { field = value; invalidate() }
    /**
     * The setter calls onSizeChanged directly so keyW matches the new key count before the next
     * draw, then requestLayout lets onMeasure choose a new height.
     */
    var visibleOctaves: Int = 2
        set(value) { field = value; onSizeChanged(width, height, width, height); requestLayout(); invalidate() }
    /**
     * Height-to-width ratio of one white key, read only by onMeasure; changing it does not
     * remeasure by itself.
     */
    var keyAspectRatio: Float = 6f

    /**
     * Keyed by pointer id, so two fingers on one key make two entries with the same note; onDraw
     * collapses them with toSet.
     */
    private val touchNotes    = mutableMapOf<Int, Int>()   // pointerId → note
    private val externalNotes = mutableSetOf<Int>()        // MIDI IN / remote
    private val pedalNotes    = mutableSetOf<Int>()

    private val whiteSemi = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    /**
     * Black-key semitone to the right of each white key in the octave, with -1 after E and B where
     * there is none; for example index 3 (F) gives 6.
     */
    private val blackSemi = intArrayOf(1, 3, -1, 6, 8, 10, -1)

    private val pWhite      = Paint().apply { color = 0xFFEEEEEE.toInt(); style = Paint.Style.FILL }
    private val pWhiteHL    = Paint().apply { color = 0xFF90CAF9.toInt(); style = Paint.Style.FILL }
    private val pWhiteExt   = Paint().apply { color = 0xFFFFCC80.toInt(); style = Paint.Style.FILL }
    private val pWhitePedal = Paint().apply { color = 0xFF1E88E5.toInt(); style = Paint.Style.FILL } // Biru pedal
    private val pBlack      = Paint().apply { color = 0xFF1A1A1A.toInt(); style = Paint.Style.FILL }
    private val pBlackHL    = Paint().apply { color = 0xFF0D47A1.toInt(); style = Paint.Style.FILL }
    private val pBlackExt   = Paint().apply { color = 0xFFE65100.toInt(); style = Paint.Style.FILL }
    private val pBlackPedal = Paint().apply { color = 0xFF1565C0.toInt(); style = Paint.Style.FILL } // Biru pedal
    private val pBorder     = Paint().apply { color = 0xFF616161.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f; isAntiAlias = true }
    private val pText       = Paint().apply { color = 0xFF9E9E9E.toInt(); textAlign = Paint.Align.CENTER; isAntiAlias = true }
    private val pTextBk     = Paint().apply { color = 0xFF78909C.toInt(); textAlign = Paint.Align.CENTER; isAntiAlias = true }

    /**
     * Adding a note already present or removing one that is absent has no effect beyond the
     * redraw.
     */
    fun highlightNote(note: Int, on: Boolean) {
        if (on) externalNotes.add(note) else externalNotes.remove(note)
        postInvalidate()
    }

    fun clearExternalHighlights() { externalNotes.clear(); postInvalidate() }

    fun highlightPedalNote(note: Int, on: Boolean) {
        if (on) pedalNotes.add(note) else pedalNotes.remove(note)
        postInvalidate()
    }

    fun clearPedalHighlights() { pedalNotes.clear(); postInvalidate() }

    private fun getTotalWhiteKeys(): Int = visibleOctaves * 7

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // Height is derived only when width is fixed and height is not: width 700 with 2 octaves
        // gives keyW 50 and a desired height of 300 at ratio 6, capped by any AT_MOST limit.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && width > 0) {
            val keyW = width.toFloat() / getTotalWhiteKeys()
            val desiredH = (keyW * keyAspectRatio).toInt()
            val finalHeight = if (heightMode == MeasureSpec.AT_MOST) {
                minOf(desiredH, MeasureSpec.getSize(heightMeasureSpec))
            } else {
                desiredH
            }
            setMeasuredDimension(width, finalHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private var keyW = 0f; private var keyH = 0f

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // keyH is the full view height; black keys and black-key velocity use the top 62% of it.
        keyW = w.toFloat() / getTotalWhiteKeys(); keyH = h.toFloat()
        pText.textSize   = keyW * 0.22f
        pTextBk.textSize = keyW * 0.18f
    }

    private fun whiteRect(i: Int): RectF =
        RectF(i * keyW + 1f, 0f, (i + 1) * keyW - 1f, keyH - 1f)

    private fun blackRect(i: Int): RectF? {
        if (blackSemi[i % 7] < 0) return null
        // The black key is centred on the boundary between white keys i and i+1 and is 58% of a
        // white key wide.
        val cx = (i + 1) * keyW; val bw = keyW * 0.58f
        return RectF(cx - bw / 2f, 0f, cx + bw / 2f, keyH * 0.62f)
    }

    /**
     * Example: startNote 48 and i = 9 give octave 1 and whiteSemi[2] = 4, so 48 + 12 + 4 = 64.
     */
    private fun whiteNote(i: Int) = startNote + (i / 7) * 12 + whiteSemi[i % 7]
    private fun blackNote(i: Int): Int? {
        val s = blackSemi[i % 7]; return if (s < 0) null else startNote + (i / 7) * 12 + s
    }
    private fun isBlack(note: Int) = (note % 12) in intArrayOf(1, 3, 6, 8, 10)

    override fun onDraw(canvas: Canvas) {
        if (keyW == 0f) return
        // The order of each when sets priority: touch over pedal, pedal over external.
        val allTouch = touchNotes.values.toSet()

        // Putih dulu, loop 0 sampai getTotalWhiteKeys()
        for (i in 0 until getTotalWhiteKeys()) {
            val note = whiteNote(i); val r = whiteRect(i)
            canvas.drawRect(r, when {
                note in allTouch     -> pWhiteHL
                note in pedalNotes   -> pWhitePedal
                note in externalNotes -> pWhiteExt
                else                  -> pWhite
            })
            canvas.drawRect(r, pBorder)
            // Labels only C keys, with octave note / 12 - 1, so note 60 is drawn as "C4".
            if (whiteSemi[i % 7] == 0) canvas.drawText("C${note / 12 - 1}", r.centerX(), keyH - keyW * 0.08f, pText)
        }

        // Hitam di atas, loop 0 sampai getTotalWhiteKeys()
        for (i in 0 until getTotalWhiteKeys()) {
            val r    = blackRect(i) ?: continue
            // The !! holds because blackRect returned non-null for the same blackSemi entry that
            // blackNote tests.
            val note = blackNote(i)!!
            canvas.drawRoundRect(r, 6f, 6f, when {
                note in allTouch      -> pBlackHL
                note in pedalNotes    -> pBlackPedal
                note in externalNotes -> pBlackExt
                else                  -> pBlack
            })
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx  = event.actionIndex
                val ptrId = event.getPointerId(idx)
                // noteAt returns -1 only before sizing, so presses then are ignored.
                val note = noteAt(event.getX(idx), event.getY(idx))
                if (note >= 0) {
                    touchNotes[ptrId] = note
                    onNoteOn?.invoke(note, velocityAt(event.getY(idx), isBlack(note)))
                    invalidate()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Setiap pointer bergerak secara independen ke arah mana pun
                for (idx in 0 until event.pointerCount) {
                    val ptrId = event.getPointerId(idx)
                    val note = noteAt(event.getX(idx), event.getY(idx))
                    val curNote = touchNotes[ptrId]
                    // Staying on the same key changes nothing; a pointer with no entry starts a
                    // note with no note-off first.
                    if (note >= 0 && note != curNote) {
                        if (curNote != null) onNoteOff?.invoke(curNote)
                        touchNotes[ptrId] = note
                        onNoteOn?.invoke(note, velocityAt(event.getY(idx), isBlack(note)))
                        invalidate()
                    }
                }
            }

            // remove returns null for a pointer that never got a note, so no callback or redraw
            // happens for it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val ptrId = event.getPointerId(event.actionIndex)
                touchNotes.remove(ptrId)?.let {
                    onNoteOff?.invoke(it)
                    invalidate()
                }
            }

            // Cancel releases every sounding note so none is left on after the gesture is taken
            // away.
            MotionEvent.ACTION_CANCEL -> {
                touchNotes.values.forEach { onNoteOff?.invoke(it) }
                touchNotes.clear(); invalidate()
            }
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true
    }

    // Cari nota di posisi (x, y) — hitam dulu karena di depan
    private fun noteAt(x: Float, y: Float): Int {
        if (keyW == 0f) return -1
        // Only the top 62% can hold a black key, and black keys are tested first because they are
        // drawn over the white ones.
        if (y <= keyH * 0.62f) {
            for (i in 0 until getTotalWhiteKeys()) { val r = blackRect(i) ?: continue; if (r.contains(x, y)) return blackNote(i)!! }
        }
        // Clamping maps touches dragged past either edge to the first or last white key.
        return whiteNote((x / keyW).toInt().coerceIn(0, getTotalWhiteKeys() - 1))
    }

    private fun velocityAt(y: Float, isBlackKey: Boolean): Int {
        // Velocity runs from 20 at the top of the key to 127 at its bottom: y 150 on a white key
        // 300 high gives 20 + 0.5 × 107 = 73.
        val ratio = (y / (if (isBlackKey) keyH * 0.62f else keyH)).coerceIn(0f, 1f)
        return (20 + ratio * (127 - 20)).toInt().coerceIn(1, 127)
    }
}
