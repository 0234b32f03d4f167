/*
 * Maps a list index to the key of the card at that index.
 */
package com.cyvizo.memoviaje

class TiraTarjetasKey(
    private val key: (Api.Tarjeta) -> Any,
    private val items: List<Api.Tarjeta>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
