package com.cyvizo.memoviaje

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.TimeZone
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Ayudas de las pruebas y del arranque: sesión y viajes en el servidor de stubs/, fotos y selector. */
object Pruebas {
    /** Petición directa al servidor de stubs/; devuelve el cuerpo y deja la cookie en [ultimaCookie]. */
    fun peticion(metodo: String, ruta: String, cuerpo: JSONObject? = null, cookie: String? = null): String {
        val c = URL(ServidorFalso.asegurar() + ruta).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        cookie?.let { c.setRequestProperty("Cookie", it) }
        if (cuerpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        }
        val texto = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        c.getHeaderField("Set-Cookie")?.let { ultimaCookie = it.substringBefore(';') }
        return texto
    }

    var ultimaCookie: String? = null

    /** Cuenta nueva en el servidor, con la cookie guardada donde la busca Api.iniciar. */
    fun sesion(nombre: String = "Ana"): String {
        peticion("POST", "/api/acceso/registro", JSONObject().put("email", "${nombre.lowercase()}${System.nanoTime()}@x.es").put("pass", "secreta").put("nombre", nombre))
        val cookie = ultimaCookie!!
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("memoviaje", Context.MODE_PRIVATE)
            .edit().putString("cookie_sesion", cookie).commit()
        return cookie
    }

    /** Crea un viaje, con fotos si se dan, y devuelve su id. */
    fun viaje(cookie: String, nombre: String = "Lisboa", fotos: JSONArray? = null): String {
        val id = JSONObject(peticion("POST", "/api/viajes", JSONObject().put("nombre", nombre).put("destino", "Portugal"), cookie)).getString("id")
        if (fotos != null) peticion("POST", "/api/viajes/$id/importar", JSONObject().put("fotos", fotos), cookie)
        return id
    }

    /** Una foto JPEG de verdad, con fecha y, si se dan, coordenadas en su EXIF. */
    fun foto(carpeta: File, nombre: String, fechaMs: Long?, lat: Double? = null, lon: Double? = null): File {
        val archivo = File(carpeta.apply { mkdirs() }, nombre)
        val imagen = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) imagen.setRGB(x, y, (nombre.hashCode() * (x + 1) + y * 977) and 0xFFFFFF)
        ImageIO.write(imagen, "jpg", archivo)
        val exif = ExifInterface(archivo)
        if (fechaMs != null) {
            val formato = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, formato.format(fechaMs))
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+00:00")
        }
        if (lat != null && lon != null) exif.setLatLong(lat, lon)
        exif.saveAttributes()
        if (fechaMs != null) archivo.setLastModified(fechaMs)
        return archivo
    }

    /** Responde al selector de fotos que la app tiene abierto con estas fotos. */
    fun responderSelector(activity: Activity, uris: List<Uri>) {
        val pedido = shadowOf(activity).nextStartedActivityForResult
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** La última actividad que la app ha pedido abrir (la hoja de compartir, por ejemplo). */
    fun ultimoIntent(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
