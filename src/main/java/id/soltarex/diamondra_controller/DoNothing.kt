/*
 * A no-op callback; connectPc installs it on a retiring client's onDisconnected.
 */
package id.soltarex.diamondra_controller

internal object DoNothing : () -> Unit {
    /**
     * Invoking this has no effect.
     */
    override fun invoke() {}
}
