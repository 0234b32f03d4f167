package com.cyvizo.memoviaje

import androidx.compose.ui.graphics.Color

// Colores de la app: página oscura, textos en crema, acentos cálidos.
val Terracota = Color(0xFFC8553D)
val Carbon = Color(0xFF1E1A17)
val Carbon2 = Color(0xFF2E2723)
val Crema = Color(0xFFF4EADC)
val Crema2 = Color(0xFFCDBFAE)
val Tinta = Color(0xFF2A211B)
val Oro = Color(0xFFE0B04A)
val Madera = Color(0xFF8A5A3B)
val Amber = Color(0xFFFFB74D)
