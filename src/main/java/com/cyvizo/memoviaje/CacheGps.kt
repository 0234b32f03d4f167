package com.cyvizo.memoviaje

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * GPS ya leído de cada foto (uri → "lat,lon", o "" si no tiene), guardado en los archivos
 * de la app para no volver a leerlo en el siguiente escaneo.
 */
class CacheGps(context: Context) {

    private val archivo = File(context.filesDir, "cache-gps.json")

    fun cargar(): MutableMap<String, String> {
        val mapa = HashMap<String, String>()
        runCatching {
            if (!archivo.exists()) return mapa
            val json = JSONObject(archivo.readText())
            json.keys().forEach { mapa[it] = json.getString(it) }
        }
        return mapa
    }

    fun guardar(map: Map<String, String>) {
        runCatching { archivo.writeText(JSONObject(map).toString()) }
    }
}
