/*
 * Turns a tempo spinner choice into MainActivity.playbackSpeedMultiplier, which is 120 divided by
 * the BPM; playDemo multiplies it into its 500 ms note step, so 60 BPM gives 2 and 1000 ms notes.
 */
package id.soltarex.diamondra_controller

import android.view.View
import android.widget.AdapterView

class TempoSpinnerListener(
    private val tempos: List<String>,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Takes the first space-separated token. "90 BPM" gives 120/90 ≈ 1.33, and a non-numeric
        // entry falls back to 120, giving 1.0.
        val selectedBPM = tempos[position].split(" ")[0].toIntOrNull() ?: 120
        activity.playbackSpeedMultiplier = 120f / selectedBPM
    }
    /**
     * Leaves playbackSpeedMultiplier unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
