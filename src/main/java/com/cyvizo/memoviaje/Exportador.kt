/*
 * Gets bytes either from the API download or from an already rendered video or card. It writes
 * them as the only file in the cache folder "exportaciones" and offers that file to other apps
 * through the system share chooser, using a FileProvider URI. Both paths empty the folder before
 * writing, so each share leaves a single file behind. Every file name is built by nombreDeArchivo,
 * so all start with "memoviaje-".
 */
package com.cyvizo.memoviaje

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Descarga un fichero generado por la API y abre la hoja de compartir del sistema.
 */
object Exportador {

    suspend fun exportarYCompartir(
        contexto: Context,
        viajeId: String,
        formato: String,
        nombreViaje: String,
    ) = withContext(Dispatchers.IO) {
        val bytes = descargar("/viajes/$viajeId/exportar.$formato")

        // Se guarda en el caché, vaciando antes la carpeta de exportaciones.
        val carpeta = File(contexto.cacheDir, "exportaciones").apply { mkdirs() }
        // Old exports are removed first so the cache keeps one file at a time; listFiles returns
        // null if the folder can't be read, and then nothing is deleted.
        carpeta.listFiles()?.forEach { it.delete() }

        val archivo = File(carpeta, "${nombreDeArchivo(nombreViaje)}.$formato")
        archivo.writeBytes(bytes)

        // The authority must match the FileProvider declared for the app, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            contexto, "${contexto.packageName}.archivos", archivo
        )
        // Any format other than zip or gpx is sent as text/html.
        val mime = when (formato) {
            "zip" -> "application/zip"
            "gpx" -> "application/gpx+xml"
            else -> "text/html"
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, nombreViaje)
            // Lets the receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start even when contexto is not an Activity.
        contexto.startActivity(
            Intent.createChooser(intent, "Guardar o enviar el viaje")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Comparte un vídeo ya renderizado. */
    suspend fun compartirPieza(
        contexto: Context,
        bytes: ByteArray,
        nombreViaje: String,
        pieza: String,
    ) = compartirBytes(
        contexto, bytes,
        nombreArchivo = "${nombreDeArchivo(nombreViaje)}.mp4",
        mime = "video/mp4",
        asunto = nombreViaje,
        titulo = "Guardar o enviar el vídeo",
    )

    /** Comparte una tarjeta renderizada. */
    suspend fun compartirTarjeta(
        contexto: Context,
        bytes: ByteArray,
        nombreViaje: String,
        titulo: String,
    ) = compartirBytes(
        contexto, bytes,
        nombreArchivo = "${nombreDeArchivo(nombreViaje)}-${titulo.lowercase().replace(" ", "")}.jpg",
        mime = "image/jpeg",
        asunto = "$nombreViaje · $titulo",
        titulo = "Guardar o enviar la tarjeta",
    )

    /** Escribe unos bytes en el caché y abre la hoja de compartir del sistema. */
    private suspend fun compartirBytes(
        contexto: Context,
        bytes: ByteArray,
        nombreArchivo: String,
        mime: String,
        asunto: String,
        titulo: String,
    ) = withContext(Dispatchers.IO) {
        val carpeta = File(contexto.cacheDir, "exportaciones").apply { mkdirs() }
        // Same clearing as in exportarYCompartir, so a video or card replaces any earlier export.
        carpeta.listFiles()?.forEach { it.delete() }

        val archivo = File(carpeta, nombreArchivo)
        archivo.writeBytes(bytes)

        val uri = FileProvider.getUriForFile(
            contexto, "${contexto.packageName}.archivos", archivo
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, asunto)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        contexto.startActivity(
            Intent.createChooser(intent, titulo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Example: "Viaje a Córdoba!" loses the accent after NFD, becomes "Viaje-a-Cordoba-", is
     * trimmed and lowercased to "memoviaje-viaje-a-cordoba". A name with no letters or digits
     * gives "memoviaje-viaje".
     */
    fun nombreDeArchivo(nombre: String): String =
        "memoviaje-" + Normalizer.normalize(nombre, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "") // quitar acentos
            .replace("[^a-zA-Z0-9]+".toRegex(), "-")
            .trim('-')
            .lowercase()
            .ifBlank { "viaje" }
}
