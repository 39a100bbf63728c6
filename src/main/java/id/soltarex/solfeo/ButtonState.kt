/*
 * Mutable data class holding one pointer ID; equality compares only that ID.
 */
package id.soltarex.solfeo

data class ButtonState(var pointerId: Int)
