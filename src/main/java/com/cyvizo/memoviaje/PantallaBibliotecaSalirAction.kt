/*
 * Suspend lambda that logs out via Api.salir, then runs alSalir only if that call returns.
 */
package com.cyvizo.memoviaje

private fun pantallaBibliotecaSalirAction(alSalir: () -> Unit) = (suspend {
    Api.salir(); alSalir()
})
