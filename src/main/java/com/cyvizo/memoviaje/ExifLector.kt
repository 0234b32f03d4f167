package com.cyvizo.memoviaje

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Lee de una foto del carrete su fecha y su lugar (EXIF) y, si se pide, una miniatura
 * con su huella y su nitidez. Lo que no se puede leer llega vacío, nunca como excepción.
 */
object ExifLector {

    private const val LADO_MINIATURA = 320
    private val FORMATO_EXIF = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

    fun leer(context: Context, uri: Uri, conMiniatura: Boolean = true): FotoLeida {
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return FotoLeida(uri.toString(), null, null, null)
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
        val gps = exif?.let(::gpsDe)
        val mini = if (conMiniatura) miniatura(bytes) else MiniaturaConAnalisis(null, null, 0.0)
        return FotoLeida(
            id = uri.toString(),
            fechaIso = exif?.let(::fechaDe)?.let { Instant.ofEpochMilli(it).toString() },
            lat = gps?.first, lon = gps?.second,
            miniatura = mini.dataUrl, huella = mini.huella, nitidez = mini.nitidez,
            peso = bytes.size.toLong(),
        )
    }

    /** Solo la fecha (ms), sin leer la imagen. */
    fun soloFecha(context: Context, uri: Uri): Long? = exifDe(context, uri)?.let(::fechaDe)

    /** Solo el lugar (lat, lon), sin leer la imagen. */
    fun soloGps(context: Context, uri: Uri): Pair<Double, Double>? = exifDe(context, uri)?.let(::gpsDe)

    private fun exifDe(context: Context, uri: Uri): ExifInterface? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
    }.getOrNull()

    /** DateTimeOriginal (o DateTime) con su desfase si lo trae; si no, en la zona del aparato. */
    private fun fechaDe(exif: ExifInterface): Long? = runCatching {
        val texto = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME) ?: return null
        val desfase = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_OFFSET_TIME)
        val zona = desfase?.let { ZoneOffset.of(it) } ?: ZoneId.systemDefault()
        LocalDateTime.parse(texto.trim(), FORMATO_EXIF).atZone(zona).toInstant().toEpochMilli()
    }.getOrNull()

    private fun gpsDe(exif: ExifInterface): Pair<Double, Double>? =
        exif.latLong?.let { it[0] to it[1] }

    /** Miniatura JPEG de como mucho 320 px como data URL, con la huella y la nitidez. */
    private fun miniatura(bytes: ByteArray): MiniaturaConAnalisis = runCatching {
        val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, limites)
        var muestra = 1
        while (maxOf(limites.outWidth, limites.outHeight) / (muestra * 2) >= LADO_MINIATURA) muestra *= 2
        val leida = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = muestra })
            ?: return MiniaturaConAnalisis(null, null, 0.0)
        val escala = LADO_MINIATURA.toFloat() / maxOf(leida.width, leida.height)
        val bmp = if (escala >= 1f) leida
            else Bitmap.createScaledBitmap(leida, (leida.width * escala).toInt().coerceAtLeast(1), (leida.height * escala).toInt().coerceAtLeast(1), true)
        val analisis = Rafagas.analizar(bmp)
        val salida = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, salida)
        MiniaturaConAnalisis(
            "data:image/jpeg;base64," + Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP),
            analisis.huella, analisis.nitidez,
        )
    }.getOrElse { MiniaturaConAnalisis(null, null, 0.0) }
}
