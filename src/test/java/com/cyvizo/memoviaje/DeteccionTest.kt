package com.cyvizo.memoviaje

import org.junit.Assert.assertEquals
import org.junit.Test

/** Las reglas de Deteccion: densidad, huecos, casa y distancia. */
class DeteccionTest {
    private val dia = 86_400_000L

    /** n fotos el día d, cada minuto desde las 10:00. */
    private fun fotos(d: Long, n: Int) = List(n) { d * dia + 36_000_000L + it * 60_000L }

    private fun puntos(dias: LongRange, lat: Double, lon: Double) = dias.flatMap { d -> fotos(d, 3).map { Triple(it, lat, lon) } }

    @Test
    fun densidadPideTresVecesElDiaTipicoY12Almenos() {
        // Mediana 2 → umbral 12: los días 10 y 11 van juntos, el 20 solo, el 30 (11 fotos) no llega.
        val pocas = (1L..5L).flatMap { fotos(it, 2) } + fotos(10, 12) + fotos(11, 15) + fotos(20, 13) + fotos(30, 11)
        assertEquals(listOf(10L..11L, 20L..20L), Deteccion.tramosPorDensidad(pocas))
        // Mediana 5 → umbral 15: 14 fotos no llegan.
        val muchas = (1L..5L).flatMap { fotos(it, 5) } + fotos(7, 14) + fotos(8, 15)
        assertEquals(listOf(8L..8L), Deteccion.tramosPorDensidad(muchas))
        assertEquals(emptyList<LongRange>(), Deteccion.tramosPorDensidad(emptyList()))
    }

    @Test
    fun huecoDeMasDe48HorasParte() {
        val a = 10 * dia
        val b = a + 47 * 3_600_000L
        val c = b + 49 * 3_600_000L
        assertEquals(listOf(10L..11L, 14L..14L), Deteccion.tramosPorHueco(listOf(c + 3_600_000L, a, c, b)))
        assertEquals(emptyList<LongRange>(), Deteccion.tramosPorHueco(emptyList()))
    }

    @Test
    fun casaEsDondeMasDiasYViajeLosDiasLejos() {
        // Madrid 8 días (uno en Getafe, a 13 km), Lisboa 3 días, Toledo (70 km) 1 día.
        val p = puntos(1L..7L, 40.42, -3.70) + puntos(8L..8L, 40.31, -3.73) + puntos(9L..11L, 38.72, -9.14) + puntos(20L..20L, 39.86, -4.02)
        val casa = Deteccion.deducirCasa(p)
        assertEquals(40.42, casa.first, 0.01)
        assertEquals(-3.70, casa.second, 0.01)
        assertEquals(listOf(9L..11L, 20L..20L), Deteccion.tramosPorDistancia(p, casa))
    }
}
