package com.cyvizo.memoviaje

/** Una versión publicada de la app y dónde bajar su APK. */
data class VersionApp(
    val codigo: Int,
    val nombre: String,
    val apk: String,
    val notas: String?,
) {
    /** Hay que actualizar si la publicada es más nueva que esta. */
    val hayQueActualizar: Boolean get() = codigo > BuildConfig.VERSION_CODE
}
