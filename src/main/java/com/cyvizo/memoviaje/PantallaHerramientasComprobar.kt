/*
 * Asks the server for the published version and stores it. It then sets estado to one of three
 * messages: no answer (null), a newer version available, or up to date. buscando is cleared last.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

internal class PantallaHerramientasComprobar(private val version: MutableState<VersionApp?>, private val estado: MutableState<String>, private val buscando: MutableState<Boolean>) : suspend () -> Unit {
  override suspend operator fun invoke() {
    val v = Api.versionPublicada()
        version.value = v
        estado.value =
      if (v == null) "No he podido preguntar al servidor. ¿Hay conexión?"
      else if (v.hayQueActualizar) "Hay una versión nueva: la ${v.nombre}."
      else "Estás al día. No hay nada más nuevo."
        buscando.value = false
  }
}
