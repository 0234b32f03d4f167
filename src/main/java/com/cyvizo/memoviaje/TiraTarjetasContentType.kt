/*
 * Adapts a per-card content-type function to index-based lookup into items.
 */
package com.cyvizo.memoviaje

class TiraTarjetasContentType(
    private val contentType: (Api.Tarjeta) -> Any?,
    private val items: List<Api.Tarjeta>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
