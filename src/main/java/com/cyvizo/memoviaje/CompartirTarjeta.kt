package com.cyvizo.memoviaje

/** Llama a onCompartir con la tarjeta t. */
internal class CompartirTarjeta(
    private val onCompartir: (Api.Tarjeta) -> Unit,
    private val t: Api.Tarjeta,
) : () -> Unit {
    /**
     * Every call shares the same card captured at construction.
     */
    override fun invoke() { onCompartir(t) }
}
