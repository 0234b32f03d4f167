/*
 * Creates a person through Api from the trimmed name and relation, appends it to the list and the
 * selection, then clears the inputs; anadiendo is reset in finally whether or not it succeeded.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

internal suspend fun anadirPersona(
    personas: MutableState<List<Persona>>,
    nombreNueva: MutableState<String>,
    relacionNueva: MutableState<String>,
    anadiendo: MutableState<Boolean>,
    error: MutableState<String>,
    seleccionadas: Set<String>,
    onCambiar: (Set<String>) -> Unit,
) {
    anadiendo.value = true
    error.value = ""
    try {
        val nombre = nombreNueva.value.trim()
        val relacion = relacionNueva.value.trim()
        val p = Api.crearPersona(nombre, relacion)
        personas.value = personas.value + p
        // The new selection goes out through onCambiar, and the fields are cleared only after
        // creation succeeds.
        onCambiar(seleccionadas + p.id)
        nombreNueva.value = ""
        relacionNueva.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "No se ha podido añadir"
    } finally {
        anadiendo.value = false
    }
}
