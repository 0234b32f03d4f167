package com.cyvizo.memoviaje

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Una pantalla de [Pantalla] cada vez. Sin sesión guardada empieza en Acceso; con ella, en la
 * biblioteca, y refresca el usuario: si el servidor rechaza la sesión, vuelve a Acceso.
 */
@Composable
fun NavegadorApp() {
    var pantalla by remember { mutableStateOf(if (Api.haySesion) Pantalla.Biblioteca else Pantalla.Acceso) }
    LaunchedEffect(Unit) {
        // Un 401 borra la cookie; un fallo de red la deja y seguimos en la biblioteca.
        if (Api.haySesion) runCatching { Api.yo() }.onFailure { if (!Api.haySesion) pantalla = Pantalla.Acceso }
    }
    val alBiblioteca = { pantalla = Pantalla.Biblioteca }
    val alAbrirViaje = { id: String -> pantalla = Pantalla.Viaje(id) }
    BackHandler(pantalla != Pantalla.Biblioteca && pantalla != Pantalla.Acceso, alBiblioteca)
    when (val p = pantalla) {
        Pantalla.Acceso -> PantallaAcceso(alBiblioteca)
        Pantalla.Biblioteca -> PantallaBiblioteca(
            alDetectar = { pantalla = Pantalla.Detectar }, alAbrirViaje = alAbrirViaje,
            alSalir = { pantalla = Pantalla.Acceso }, alHerramientas = { pantalla = Pantalla.Herramientas },
        )
        is Pantalla.Viaje -> PantallaViaje(p.id, alBiblioteca)
        Pantalla.Herramientas -> PantallaHerramientas(alBiblioteca)
        Pantalla.Detectar -> PantallaDetectar(alBiblioteca, alAbrirViaje)
    }
}
