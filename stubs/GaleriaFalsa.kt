package com.cyvizo.memoviaje

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Sustituye a la galería del teléfono (MediaStore, imágenes, autoridad "media") en el arranque y
 * en las pruebas: sirve los JPEG de una carpeta, con sus filas (_id, fecha de toma del EXIF o del
 * archivo en ms, fecha de alta en segundos) ordenadas por fecha de toma si se pide, y sus bytes
 * en content://media/external/images/media/<id>. Se registra en Robolectric con [registrar].
 */
class GaleriaFalsa : ContentProvider() {

    companion object {
        private var carpeta: File? = null

        /** Registra la galería falsa con las fotos de [carpeta] para el resto de la prueba. */
        fun registrar(carpeta: File) {
            this.carpeta = carpeta
            Robolectric.buildContentProvider(GaleriaFalsa::class.java).create(ProviderInfo().apply { authority = "media" })
        }

        /** Las fotos, con _id = su posición por nombre + 1. */
        private fun fotos(): List<File> =
            carpeta?.listFiles { f -> f.name.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") } }
                ?.sortedBy { it.name } ?: emptyList()
    }

    private fun fechaTomada(f: File): Long =
        runCatching { ExifInterface(f).let { it.dateTimeOriginal ?: it.dateTime } }.getOrNull() ?: f.lastModified()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val todas = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED)
        val filas = fotos().mapIndexed { i, f -> listOf(i + 1L, fechaTomada(f), f.lastModified() / 1000) }
            .let { if (sortOrder?.startsWith(MediaStore.Images.Media.DATE_TAKEN) == true) it.sortedBy { fila -> fila[1] } else it }
        val columnas = projection ?: todas
        return MatrixCursor(columnas).apply { filas.forEach { fila -> addRow(columnas.map { fila.getOrNull(todas.indexOf(it)) }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val foto = fotos().getOrNull((uri.lastPathSegment?.toIntOrNull() ?: 0) - 1) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(foto, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
