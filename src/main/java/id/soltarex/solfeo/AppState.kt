/*
 * Holds mutable process-wide values shared across the app, with no synchronisation.
 */
package id.soltarex.solfeo

object AppState {
    /**
     * Row n holds n+1 entries, and every row reads the same forwards and backwards.
     */
    var colors: ArrayList<ArrayList<Int>> = arrayListOf(
        arrayListOf(2),
        arrayListOf(0,0),
        arrayListOf(0,2,0),

        arrayListOf(0,1,1,0),
        arrayListOf(0,1,2,1,0),
        arrayListOf(0,1,0,0,1,0),
        arrayListOf(0,1,0,2,0,1,0),

        arrayListOf(0,1,1,0,0,1,1,0),
        arrayListOf(0,1,1,0,2,0,1,1,0)
    )
    var keyCount = 4
    var whiteColor = 0xFF0000FF.toInt()
    var magentaColor = 0xFFFF00FF.toInt()
    var yellowColor = 0xFFFFFF00.toInt()
}
