package com.cyvizo.memoviaje

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reglas para partir las fotos en viajes. Todas devuelven rangos de días
 * (índice de día = ms / 86_400_000, en UTC), como los lee Galeria.
 */
object Deteccion {

    private const val DIA_MS = 86_400_000L
    private const val HUECO_MS = 48 * 3_600_000L
    private const val LEJOS_KM = 50.0

    /**
     * Tramos de días seguidos con muchas fotos: cada día llega al umbral que explica
     * ResumenGaleria, max(mediana de fotos por día * 3, 12), con la mediana de Galeria.resumen.
     */
    fun tramosPorDensidad(fechas: List<Long>): List<LongRange> {
        if (fechas.isEmpty()) return emptyList()
        val porDia = fechas.groupingBy { it / DIA_MS }.eachCount()
        val cuentas = porDia.values.sorted()
        val umbral = maxOf(cuentas[cuentas.size / 2] * 3, 12)
        return seguidos(porDia.filterValues { it >= umbral }.keys)
    }

    /** Ordena las fotos y las separa donde pasan más de 48 horas entre una y la siguiente. */
    fun tramosPorHueco(fechas: List<Long>): List<LongRange> {
        val ordenadas = fechas.sorted()
        val tramos = mutableListOf<LongRange>()
        var inicio = ordenadas.firstOrNull() ?: return tramos
        for (i in 1 until ordenadas.size) {
            if (ordenadas[i] - ordenadas[i - 1] > HUECO_MS) {
                tramos.add(inicio / DIA_MS..ordenadas[i - 1] / DIA_MS)
                inicio = ordenadas[i]
            }
        }
        tramos.add(inicio / DIA_MS..ordenadas.last() / DIA_MS)
        return tramos
    }

    /**
     * La casa es donde caen las fotos de más días: el punto mediano de cada día se redondea
     * a una celda de 0,1° (unos 10 km) y gana la celda de más días; se devuelve la mediana
     * de los puntos de esa celda.
     */
    fun deducirCasa(puntos: List<Triple<Long, Double, Double>>): Pair<Double, Double> {
        val medianaDia = puntos.groupBy { it.first / DIA_MS }.values.map { dia ->
            mediana(dia.map { it.second }) to mediana(dia.map { it.third })
        }
        fun celda(p: Pair<Double, Double>) = (p.first * 10).roundToLong() to (p.second * 10).roundToLong()
        val enCasa = medianaDia.groupBy(::celda).values.maxByOrNull { it.size } ?: return 0.0 to 0.0
        return mediana(enCasa.map { it.first }) to mediana(enCasa.map { it.second })
    }

    /** Tramos de días seguidos con la mediana de sus fotos a más de 50 km de casa. */
    fun tramosPorDistancia(puntos: List<Triple<Long, Double, Double>>, casa: Pair<Double, Double>): List<LongRange> {
        val lejos = puntos.groupBy { it.first / DIA_MS }.filterValues { dia ->
            km(mediana(dia.map { it.second }), mediana(dia.map { it.third }), casa.first, casa.second) > LEJOS_KM
        }
        return seguidos(lejos.keys)
    }

    /** Días sueltos → rangos de días consecutivos. */
    private fun seguidos(dias: Collection<Long>): List<LongRange> {
        val tramos = mutableListOf<LongRange>()
        for (d in dias.sorted()) {
            val ultimo = tramos.lastOrNull()
            if (ultimo != null && d == ultimo.last + 1) tramos[tramos.size - 1] = ultimo.first..d
            else tramos.add(d..d)
        }
        return tramos
    }

    private fun mediana(valores: List<Double>): Double = valores.sorted()[valores.size / 2]

    /** Distancia en km entre dos puntos (haversine). */
    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
