package com.cyvizo.memoviaje

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio en primer plano que guarda el recorrido de un viaje: mira dónde estás cada 2 minutos
 * y manda cada punto al servidor (Api.enviarRuta).
 */
class ServicioRuta : Service() {

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var viajeId: String? = null
    private val oyente = LocationListener { enviar(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Puede arrancar sin la app abierta: recupera la sesión.
        Api.iniciar(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(EXTRA_VIAJE) ?: run { stopSelf(); return START_NOT_STICKY }
        viajeId = id
        viajeEnCurso = id
        ServiceCompat.startForeground(
            this, 1, notificacion(),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
        )
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        val proveedor = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
            else lm.getBestProvider(Criteria(), true) ?: return START_REDELIVER_INTENT
        try {
            // El último punto conocido sale ya; los demás, cada 2 minutos.
            lm.getLastKnownLocation(proveedor)?.let { enviar(it) }
            lm.requestLocationUpdates(proveedor, 120_000L, 0f, oyente, mainLooper)
        } catch (e: SecurityException) {
            // Sin permiso de ubicación no hay recorrido.
            parar(this)
        }
        // Si el sistema lo para, vuelve con el mismo viaje.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(oyente)
        alcance.cancel()
        viajeEnCurso = null
        super.onDestroy()
    }

    /** Manda un punto {lat, lon, fecha ISO}; si falla, se pierde ese punto y sigue. */
    private fun enviar(l: Location) {
        val id = viajeId ?: return
        val punto = JSONObject().put("lat", l.latitude).put("lon", l.longitude)
            .put("fecha", Instant.ofEpochMilli(l.time).toString())
        alcance.launch { runCatching { Api.enviarRuta(id, JSONArray().put(punto)) } }
    }

    private fun notificacion(): android.app.Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CANAL, "Recorrido", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_sello_memoviaje)
            .setContentTitle("Guardando el recorrido")
            .setContentText("Miro dónde estás cada 2 minutos.")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CANAL = "ruta"
        private const val EXTRA_VIAJE = "viajeId"

        /** El viaje cuyo recorrido se está guardando, o null. */
        @Volatile
        var viajeEnCurso: String? = null
            private set

        fun arrancar(context: Context, viajeId: String) {
            viajeEnCurso = viajeId
            ContextCompat.startForegroundService(
                context, Intent(context, ServicioRuta::class.java).putExtra(EXTRA_VIAJE, viajeId)
            )
        }

        fun parar(context: Context) {
            viajeEnCurso = null
            context.stopService(Intent(context, ServicioRuta::class.java))
        }
    }
}
