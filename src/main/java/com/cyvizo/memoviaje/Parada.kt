package com.cyvizo.memoviaje

// Parada de un viaje con sus fotos.
data class Parada(
    val id: String,
    val lugar: String,
    val horaInicio: String?,
    val horaFin: String?,
    val fuente: String,
    val lat: Double?,
    val lon: Double?,
    val nota: String,
    val fotos: List<Foto>,
) { val numFotos get() = fotos.size }
