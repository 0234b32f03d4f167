package com.cyvizo.memoviaje

/** Qué ha concedido el usuario. */
enum class AccesoFotos { NINGUNO, PARCIAL, COMPLETO }
