package id.soltarex.diamondra_controller

internal object MainActivityShowConnectPcDialog3 : () -> Unit {
    /**
     * Invoking this has no effect.
     */
    override fun invoke() {}
}
