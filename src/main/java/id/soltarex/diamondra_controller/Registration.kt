/*
 * Holds a named registration with upper and lower arrays; equality and hashing compare the name
 * only, ignoring the arrays.
 */
package id.soltarex.diamondra_controller

data class Registration(
    val name: String,
    val upper: IntArray,
    val lower: IntArray
) {
    override fun equals(other: Any?): Boolean {
        if (other !is Registration) return false
        return name == other.name
    }
    override fun hashCode(): Int = name.hashCode()
}
