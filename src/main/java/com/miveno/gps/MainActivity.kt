/*
 * Shows a live location readout (coordinates, accuracy, speed, altitude, provider and
 * used-satellite count) and a compass heading. onResume starts location updates from the GPS and
 * network providers, the GNSS status callback on API 24 and up, and the rotation vector sensor;
 * onPause removes all of them. Every fix goes through updateLocation, which also stores
 * lastLocation. onSensorChanged reads lastLocation to correct the heading for magnetic
 * declination, so the heading stays uncorrected until the first fix arrives.
 */
package com.miveno.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.miveno.design.feedback.FeedbackLauncher
import com.miveno.design.settings.TugaSetting
import com.miveno.design.settings.TugaSettingsClient
import com.miveno.design.settings.UnitsSpeedValue

import kotlin.math.roundToInt

/**
 * The activity is itself the sensor listener, so onResume registers `this` with sm and onPause
 * removes it with sm.unregisterListener(this).
 */
class MainActivity : AppCompatActivity(), SensorEventListener {
    private lateinit var lm: LocationManager
    private lateinit var sm: SensorManager
    /**
     * This is null on devices without a rotation vector sensor, and then the heading views are
     * never updated.
     */
    private var rotationSensor: Sensor? = null
    /**
     * Written only by updateLocation and read by onSensorChanged for the declination correction.
     */
    private var lastLocation: Location? = null
    private var satellitesUsed = 0

    /**
     * Both buffers are reused on every sensor event. The matrix is 3x3 row-major, and index 0 of
     * the angles holds the azimuth in radians.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    /**
     * One listener object serves both providers, so the single removeUpdates call in onPause
     * cancels both.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = updateLocation(location)
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        // Toggling a provider only refreshes the labels. Updates are requested again only on the
        // next onResume, and only for providers that are enabled at that moment.
        override fun onProviderEnabled(provider: String) = updateProviderStatus()
        override fun onProviderDisabled(provider: String) = updateProviderStatus()
    }

    /**
     * GnssStatus.Callback exists only from API 24 (N), so it is null below that and every use is
     * guarded.
     */
    private val gnssCallback: GnssStatus.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            object : GnssStatus.Callback() {
                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    var used = 0
                    // Counts only the satellites used in the current fix; for example, 12 visible
                    // satellites with 7 of them usedInFix shows 7.
                    for (i in 0 until status.satelliteCount) {
                        if (status.usedInFix(i)) used++
                    }
                    satellitesUsed = used
                    findViewById<TextView>(R.id.textSatellites).text = "спутников: $used"
                }
            }
        } else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // If permission is missing here, startUpdates returns early, and updates begin only on a
        // later onResume once the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1
            )
        }

        findViewById<View>(R.id.buttonOverflow).setOnClickListener { anchor ->
            showOverflowMenu(anchor)
        }
    }

    /**
     * The popup has a single item, so any item click opens the feedback screen with the package
     * name and version.
     */
    private fun showOverflowMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add("Обратная связь")
        popup.setOnMenuItemClickListener {
            FeedbackLauncher.launch(this, packageName, appVersionName())
            true
        }
        popup.show()
    }

    /**
     * Falls back to "0.0.0" when versionName is null or the lookup throws.
     */
    private fun appVersionName(): String = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"
    } catch (e: Throwable) { "0.0.0" }

    override fun onResume() {
        super.onResume()
        startUpdates()
        rotationSensor?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        updateProviderStatus()
    }

    override fun onPause() {
        super.onPause()
        // Failures are swallowed so that the GNSS and sensor listeners are still removed.
        runCatching { lm.removeUpdates(locationListener) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            gnssCallback?.let { runCatching { lm.unregisterGnssStatusCallback(it) } }
        sm.unregisterListener(this)
    }

    /**
     * The lint suppression relies on the explicit permission check on the next line.
     */
    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Intervals are 1000 ms for GPS and 2000 ms for network. A minimum distance of 0 delivers
        // updates even without movement.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener
            )
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 2000L, 0f, locationListener
            )
        }
        // Shows a cached fix at once. updateLocation returns a non-null Unit, so the elvis falls
        // back to the network provider only when GPS has no last fix.
        runCatching {
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { updateLocation(it) }
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { updateLocation(it) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback?.let { runCatching { lm.registerGnssStatusCallback(it) } }
        }
    }

    private fun updateLocation(loc: Location) {
        lastLocation = loc
        // String.format uses the default locale, so the decimal separator may be a comma.
        findViewById<TextView>(R.id.textLat).text = String.format("%.5f°", loc.latitude)
        findViewById<TextView>(R.id.textLon).text = String.format("%.5f°", loc.longitude)
        findViewById<TextView>(R.id.textAccuracy).text =
            if (loc.hasAccuracy()) String.format("точность: ±%.0f м", loc.accuracy)
            else "точность: —"

        // Скорость из Location (м/с) переводится в км/ч, а в mph — только для отображения
        // по текущей настройке единиц.
        val unit = TugaSettingsClient.get(this, TugaSetting.UnitsSpeed) as UnitsSpeedValue
        // For example, 10 m/s gives 36 km/h, and in mph 36 * 0.621371 = 22.37, shown as 22.
        val kmh = loc.speed * 3.6f
        val (display, label) = when (unit) {
            UnitsSpeedValue.KMH -> kmh to "км/ч"
            UnitsSpeedValue.MPH -> kmh * 0.621371f to "mph"
        }
        // Without speed a dash is shown, but the unit label is still updated.
        findViewById<TextView>(R.id.textSpeed).text =
            if (loc.hasSpeed()) display.roundToInt().toString() else "—"
        findViewById<TextView>(R.id.textSpeedUnit).text = label
        findViewById<TextView>(R.id.textAltitude).text =
            if (loc.hasAltitude()) loc.altitude.roundToInt().toString() else "—"
        // Any fix, including a cached one, turns the dot green and names its provider.
        findViewById<TextView>(R.id.textGpsState).text = "Фикс получен · ${loc.provider}"
        findViewById<View>(R.id.dotGps).setBackgroundResource(R.drawable.status_dot_green)
    }

    /**
     * Only the all-off case changes the dot and the state text. When a provider comes back on, the
     * orange state stays until the next fix.
     */
    private fun updateProviderStatus() {
        val gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val src = when {
            gpsOn && netOn -> "GPS + Network"
            gpsOn -> "GPS"
            netOn -> "Network"
            else -> "выключено"
        }
        findViewById<TextView>(R.id.textProvider).text = "источник: $src"
        if (!gpsOn && !netOn) {
            findViewById<View>(R.id.dotGps).setBackgroundResource(R.drawable.status_dot_orange)
            findViewById<TextView>(R.id.textGpsState).text = "GPS выключен в настройках"
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        // The azimuth spans -180..180 degrees and is shifted to 0..360; for example, -90 becomes
        // 270.
        var deg = Math.toDegrees(orientationAngles[0].toDouble())
        if (deg < 0) deg += 360.0
        // Поправка на магнитное склонение для последней известной позиции,
        // чтобы показывать направление относительно географического севера.
        lastLocation?.let { loc ->
            val gmf = GeomagneticField(
                loc.latitude.toFloat(),
                loc.longitude.toFloat(),
                loc.altitude.toFloat(),
                System.currentTimeMillis()
            )
            // East declination is positive. For example, 350 + 12 = 362, which rem 360 gives 2. A
            // result such as 5 + (-10) = -5 stays negative after rem, so the next line turns it
            // into 355.
            deg = (deg + gmf.declination).rem(360.0)
            if (deg < 0) deg += 360.0
        }
        // Rounding can produce 360 (for example, 359.6), which headingToCardinal still maps to
        // north through the 338..360 range.
        val rounded = deg.roundToInt()
        findViewById<TextView>(R.id.textHeadingValue).text = "$rounded°"
        findViewById<TextView>(R.id.textHeadingDir).text = headingToCardinal(rounded)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Eight 45-degree sectors with boundaries at 23, 68, 113 and so on. Values outside 0..360 fall
     * to the dash.
     */
    private fun headingToCardinal(deg: Int): String = when {
        deg in 0 until 23 || deg in 338..360 -> "С · Север"
        deg in 23 until 68 -> "СВ · Северо-восток"
        deg in 68 until 113 -> "В · Восток"
        deg in 113 until 158 -> "ЮВ · Юго-восток"
        deg in 158 until 203 -> "Ю · Юг"
        deg in 203 until 248 -> "ЮЗ · Юго-запад"
        deg in 248 until 293 -> "З · Запад"
        deg in 293 until 338 -> "СЗ · Северо-запад"
        else -> "—"
    }
}
