/*
 * Works out a 64-bit difference hash and a sharpness score for each photo, then finds bursts of
 * near-identical shots and picks one photo from each. analizar builds both values from a Bitmap.
 * agrupar reads huella and fechaIso from FotoLeida entries, sorts them by time and gathers them
 * into groups. mejorDelGrupo then chooses within one group using nitidez and peso. The object
 * holds no state, so calls can come in any order.
 */
package com.cyvizo.memoviaje

import android.graphics.Bitmap
import java.time.Instant

object Rafagas {

    /**
     * A 9x8 grid gives 8 neighbour pairs per row over 8 rows, which is exactly 64 bits and fills
     * one Long.
     */
    private const val HUELLA_ANCHO = 9
    private const val HUELLA_ALTO = 8
    private const val LADO_NITIDEZ = 256

    fun analizar(bmp: Bitmap): AnalisisFoto = AnalisisFoto(
        huella = huellaDHash(bmp),
        nitidez = nitidezLaplaciano(bmp)
    )

    private fun huellaDHash(bmp: Bitmap): Long {
        val pequena = Bitmap.createScaledBitmap(bmp, HUELLA_ANCHO, HUELLA_ALTO, true)
        val pixeles = IntArray(HUELLA_ANCHO * HUELLA_ALTO)
        pequena.getPixels(pixeles, 0, HUELLA_ANCHO, 0, 0, HUELLA_ANCHO, HUELLA_ALTO)
        // createScaledBitmap can return the input itself when the size already matches, so only a
        // separate copy is recycled and the caller's bitmap stays usable.
        if (pequena !== bmp) pequena.recycle()

        var huella = 0L
        var bit = 0
        for (fila in 0 until HUELLA_ALTO) {
            for (col in 0 until HUELLA_ANCHO - 1) {
                val izq = gris(pixeles[fila * HUELLA_ANCHO + col])
                val der = gris(pixeles[fila * HUELLA_ANCHO + col + 1])
                // A bit is set when the left pixel is brighter than the right one. Setting bit 63
                // makes the Long negative, which does not matter because hashes are only XORed and
                // bit-counted.
                if (izq > der) huella = huella or (1L shl bit)
                bit++
            }
        }
        return huella
    }

    private fun nitidezLaplaciano(bmp: Bitmap): Double {
        val pequena = Bitmap.createScaledBitmap(bmp, LADO_NITIDEZ, LADO_NITIDEZ, true)
        val pixeles = IntArray(LADO_NITIDEZ * LADO_NITIDEZ)
        pequena.getPixels(pixeles, 0, LADO_NITIDEZ, 0, 0, LADO_NITIDEZ, LADO_NITIDEZ)
        if (pequena !== bmp) pequena.recycle()

        val g = FloatArray(pixeles.size) { gris(pixeles[it]).toFloat() }

        var suma = 0.0
        var sumaCuadrados = 0.0
        var muestras = 0
        // Border pixels are skipped so every neighbour index stays inside the array, which leaves
        // 254 x 254 = 64516 samples.
        for (y in 1 until LADO_NITIDEZ - 1) {
            for (x in 1 until LADO_NITIDEZ - 1) {
                val i = y * LADO_NITIDEZ + x
                val valor = (4 * g[i] - g[i - 1] - g[i + 1] - g[i - LADO_NITIDEZ] - g[i + LADO_NITIDEZ]).toDouble()
                suma += valor
                sumaCuadrados += valor * valor
                muestras++
            }
        }
        val media = suma / muestras
        // The variance is the mean of the squares minus the squared mean. A flat image scores 0,
        // and more edges give a higher score.
        return sumaCuadrados / muestras - media * media
    }

    /**
     * Hamming distance, from 0 for identical hashes up to 64.
     */
    fun distancia(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    fun agrupar(fotos: List<FotoLeida>, umbral: Int = 10, ventanaMinutos: Long = 3): List<List<Int>> {
        val ventanaMs = ventanaMinutos * 60_000L

        // Photos with no hash, or with a date that cannot be parsed, are dropped and never
        // grouped.
        val conHuella = fotos.indices
            .filter { fotos[it].huella != null }
            .mapNotNull { i -> milisDe(fotos[i])?.let { i to it } }
            .sortedBy { it.second }

        val grupos = mutableListOf<List<Int>>()
        val yaUsadas = mutableSetOf<Int>()

        for (k in conHuella.indices) {
            val (semilla, momento) = conHuella[k]
            if (semilla in yaUsadas) continue

            val grupo = mutableListOf(semilla)
            yaUsadas.add(semilla)

            for (m in k + 1 until conHuella.size) {
                val (otra, momentoOtra) = conHuella[m]
                // The window counts from the seed, not from the last photo added. With a seed at 0
                // min and a 3 min window, photos at 2 and 4 min: the 4 min photo ends the scan.
                // Because the list is sorted, break is enough.
                if (momentoOtra - momento > ventanaMs) break
                if (otra in yaUsadas) continue
                // Each photo is compared with the seed only, not with the other members, and
                // umbral is inclusive.
                if (distancia(fotos[semilla].huella!!, fotos[otra].huella!!) <= umbral) {
                    grupo.add(otra)
                    yaUsadas.add(otra)
                }
            }

            // Single photos are left out. Each group lists indices into fotos, with the seed first
            // and the rest in time order.
            if (grupo.size > 1) grupos.add(grupo)
        }
        return grupos
    }

    /**
     * reduce throws on an empty group. Sharpness wins only by more than 5%: 100 against 104 falls
     * back to peso, while 106 beats 100. A full tie keeps the earlier photo.
     */
    fun mejorDelGrupo(fotos: List<FotoLeida>, grupo: List<Int>): Int = grupo.reduce { mejor, candidata ->
        val nitidezMejor = fotos[mejor].nitidez
        val nitidezCandidata = fotos[candidata].nitidez
        when {
            nitidezCandidata > nitidezMejor * 1.05 -> candidata
            nitidezMejor > nitidezCandidata * 1.05 -> mejor
            fotos[candidata].peso > fotos[mejor].peso -> candidata
            else -> mejor
        }
    }

    private fun milisDe(f: FotoLeida): Long? {
        val iso = f.fechaIso ?: return null
        // Text Instant.parse rejects gives null instead of an exception.
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
    }

    private fun gris(pixel: Int): Int {
        // Bits 16-23, 8-15 and 0-7 of the ARGB int are weighted into a grey value from 0 to 255.
        // Alpha is ignored.
        val r = pixel shr 16 and 0xFF
        val v = pixel shr 8 and 0xFF
        val a = pixel and 0xFF
        return (0.299 * r + 0.587 * v + 0.114 * a).toInt()
    }
}
