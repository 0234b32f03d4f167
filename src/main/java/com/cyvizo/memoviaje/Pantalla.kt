/*
 * Closed set of app screens; of them, only Viaje carries data, a trip's id.
 */
package com.cyvizo.memoviaje

// Pantallas de la app.
sealed interface Pantalla {
    data object Biblioteca : Pantalla
    data class Viaje(val id: String) : Pantalla
    data object Acceso : Pantalla
    data object Herramientas : Pantalla
    data object Detectar : Pantalla
}
