package com.cyvizo.memoviaje

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val DIA_MS = 86_400_000L

/** Mes y año de un instante, en español: "junio 2024". */
fun mesDe(ms: Long): String {
    // Each call builds a new formatter because SimpleDateFormat is not thread-safe.
    val formato = SimpleDateFormat("MMMM yyyy", Locale("es", "ES"))
    val calendario = Calendar.getInstance().apply { timeInMillis = ms }
    return formato.format(calendario.time)
}

/**
 * Lectura de la galería, agrupación en viajes y resúmenes (MediaStore).
 */
object Galeria {

    /** Detección rápida: agrupa por INSTANTES (datetaken) sin leer archivos. */
    suspend fun detectarViajes(context: Context): List<ViajeCandidato> =
        withContext(Dispatchers.IO) {
            val fechaPorUri = fechasDeGaleria(context)
            if (fechaPorUri.isEmpty()) return@withContext emptyList()
            agrupar(fechaPorUri)
        }

    /**
     * Agrupa por huecos entre fechas las fotos elegidas, leyendo solo la fecha
     * de cada una.
     */
    suspend fun detectarEnElegidas(
        context: Context,
        uris: List<Uri>,
        alProgresar: (hecho: Int, total: Int) -> Unit = { _, _ -> }
    ): List<ViajeCandidato> = withContext(Dispatchers.IO) {
        // Una foto es útil si tiene fecha.
        val fechaPorUri = LinkedHashMap<Uri, Long>()
        uris.forEachIndexed { i, uri ->
            ExifLector.soloFecha(context, uri)?.let { fechaPorUri[uri] = it }
            // Progress is reported every 10 photos, from 0. The final call reports completion.
            if (i % 10 == 0) alProgresar(i, uris.size)
        }
        alProgresar(uris.size, uris.size)
        if (fechaPorUri.isEmpty()) return@withContext emptyList()

        val tramos = Deteccion.tramosPorHueco(fechaPorUri.values.toList())
        tramos.mapNotNull { dias ->
            val esDelViaje = fechaPorUri.entries
                .filter { (it.value / DIA_MS) in dias }
                .sortedBy { it.value }
            // A range may hold none of the chosen photos, so it is dropped.
            if (esDelViaje.isEmpty()) null
            else ViajeCandidato(esDelViaje.first().value, esDelViaje.last().value, esDelViaje.map { it.key })
        }.sortedByDescending { it.finMs }   // más reciente primero
    }

    /**
     * Resumen de la galería: total de fotos, días con fotos, primera y última fecha,
     * mediana de fotos por día y un umbral derivado de ella (mínimo 12).
     */
    suspend fun resumen(context: Context): ResumenGaleria = withContext(Dispatchers.IO) {
        val fechas = fechasDeGaleria(context).values.toList()
        if (fechas.isEmpty()) return@withContext ResumenGaleria(0, 0, null, null, 0, 0)
        // Days are counted in UTC, 86_400_000 ms each. This is the same day index the ranges use.
        val porDia = fechas.groupBy { it / DIA_MS }
        val fotosPorDia = porDia.values.map { it.size }.sorted()
        // For an even count this takes the upper middle: counts [2,5,7,9] give index 2, so 7. The
        // threshold is then max(21, 12) = 21, while a median of 3 gives 12.
        val mediana = fotosPorDia[fotosPorDia.size / 2]
        ResumenGaleria(fechas.size, porDia.size, fechas.minOrNull(), fechas.maxOrNull(), mediana, maxOf(mediana * 3, 12))
    }

    /**
     * Hasta `cuantas` fotos de un candidato, tomadas a intervalos regulares de su
     * lista, leídas con ExifLector para ponerle nombre al destino.
     */
    suspend fun muestraParaUbicar(
        context: Context,
        candidato: ViajeCandidato,
        cuantas: Int = 4
    ): List<FotoLeida> {
        // For example, 10 photos with cuantas 4 give paso 2, so indices 0, 2, 4 and 6. With 3
        // photos, paso is 1 and all of them are read.
        val paso = (candidato.uris.size / cuantas).coerceAtLeast(1)
        return candidato.uris.filterIndexed { i, _ -> i % paso == 0 }.take(cuantas).map { uri ->
            ExifLector.leer(context, uri, false)
        }
    }

    /**
     * Escanea toda la galería SOLO a fecha+GPS y agrupa los días por DISTANCIA a la
     * casa (modo "por ubicación"). Más lento que el modo por hueco (lee EXIF de cada
     * foto sin GPS en caché). Cachea el GPS leído.
     */
    suspend fun detectarPorUbicacion(
        context: Context,
        alProgresar: (hecho: Int, total: Int) -> Unit = { _, _ -> }
    ): List<ViajeCandidato> = withContext(Dispatchers.IO) {
        val fechaPorUri = fechasDeGaleria(context)
        if (fechaPorUri.isEmpty()) return@withContext emptyList()

        val cache = CacheGps(context).cargar()
        val pendientes = fechaPorUri.keys.filter { it.toString() !in cache }
        pendientes.forEachIndexed { i, uri ->
            val gps = ExifLector.soloGps(context, uri)
            // An empty string records "no GPS" so this photo is not read again on the next scan.
            // Only the presence of the key decides what is pending.
            cache[uri.toString()] = if (gps != null) "${gps.first},${gps.second}" else ""
            if (i % 25 == 0) alProgresar(i, pendientes.size)
        }
        alProgresar(pendientes.size, pendientes.size)
        CacheGps(context).guardar(cache) // se reutiliza si vuelves a escanear

        val conGps = fechaPorUri.mapNotNull { (uri, ms) ->
            val c = cache[uri.toString()]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The "lat,lng" form is the one written when the cache is filled above. Empty entries
            // were already dropped.
            val (lat, lng) = c.split(",").let { it[0].toDouble() to it[1].toDouble() }
            Triple(ms, lat, lng)
        }
        // With fewer than 20 photos that have coordinates, no home is deduced and the result is
        // empty.
        if (conGps.size < 20) return@withContext emptyList()
        val casa = Deteccion.deducirCasa(conGps)
        val tramos = Deteccion.tramosPorDistancia(conGps, casa)
        aCandidatos(tramos, fechaPorUri, minimoFotos = 10)
    }

    /** Fecha (ms) por URI de todas las fotos de la galería con fecha válida. */
    fun fechasDeGaleria(context: Context): LinkedHashMap<Uri, Long> {
        val fechaPorUri = LinkedHashMap<Uri, Long>()
        val proyeccion = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED
        )
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proyeccion,
            null, null, "${MediaStore.Images.Media.DATE_TAKEN} ASC"
        )?.use { cur ->
            val colId = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val colTaken = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val colAdded = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            while (cur.moveToNext()) {
                // A DATE_TAKEN of zero or less, including a null column read as 0, falls back to
                // DATE_ADDED, which is in seconds: 1_700_000_000 becomes 1_700_000_000_000 ms.
                val ms = cur.getLong(colTaken).takeIf { it > 0 }
                    ?: (cur.getLong(colAdded) * 1000L)   // DATE_ADDED está en segundos
                // Photos with neither date are skipped, so every value in the map is positive.
                if (ms <= 0) continue
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cur.getLong(colId)
                )
                fechaPorUri[uri] = ms
            }
        }
        return fechaPorUri
    }

    /** Fecha (ms) por foto → viajes por densidad de fotos en los días. */
    internal fun agrupar(fechaPorUri: Map<Uri, Long>): List<ViajeCandidato> =
        aCandidatos(Deteccion.tramosPorDensidad(fechaPorUri.values.toList()), fechaPorUri, minimoFotos = 25)

    /** Traduce rangos de días → viajes (filtra los muy pequeños). */
    private fun aCandidatos(
        tramos: List<LongRange>, fechaPorUri: Map<Uri, Long>, minimoFotos: Int
    ): List<ViajeCandidato> =
        tramos.mapNotNull { dias ->
            val esDelViaje = fechaPorUri.entries
                .filter { (it.value / DIA_MS) in dias }
                .sortedBy { it.value }
            if (esDelViaje.size < minimoFotos) null
            else ViajeCandidato(esDelViaje.first().value, esDelViaje.last().value, esDelViaje.map { it.key })
        }.sortedByDescending { it.finMs }
}
