package com.cyvizo.memoviaje

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import java.util.Locale

/**
 * Punto de entrada de la app.
 */
class MainActivity : ComponentActivity() {
    /**
     * This runs each time the activity is created, including recreation, so both iniciar calls run
     * again each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fechas y textos en español.
        Locale.setDefault(Locale("es", "ES"))
        // El diagnóstico se inicia antes que la API.
        Diagnostico.iniciar(this)
        Api.iniciar(this)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Terracota)) { NavegadorApp() }
        }
    }
}
