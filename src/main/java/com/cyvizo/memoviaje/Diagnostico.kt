package com.cyvizo.memoviaje

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * Registro de diagnóstico local, en los archivos de la app: una línea por suceso y la operación
 * en curso marcada aparte, para saber qué se estaba haciendo si la app se cierra a medias.
 */
object Diagnostico {
    private var carpeta: File? = null

    fun iniciar(ctx: Context) {
        carpeta = File(ctx.filesDir, "diagnostico").apply { mkdirs() }
    }

    fun registrar(etiqueta: String, texto: String) {
        runCatching { carpeta?.let { File(it, "registro.txt").appendText("${Instant.now()} [$etiqueta] $texto\n") } }
    }

    fun registrarError(etiqueta: String, e: Throwable) = registrar(etiqueta, e.stackTraceToString())

    /** Memoria usada y máxima de la máquina virtual, en MB. */
    fun memoria(): String {
        val r = Runtime.getRuntime()
        return "memoria ${(r.totalMemory() - r.freeMemory()) shr 20}/${r.maxMemory() shr 20} MB"
    }

    fun marcarEnCurso(texto: String) {
        runCatching { carpeta?.let { File(it, "en-curso.txt").writeText(texto) } }
    }

    fun terminarEnCurso() {
        runCatching { carpeta?.let { File(it, "en-curso.txt").delete() } }
    }
}
