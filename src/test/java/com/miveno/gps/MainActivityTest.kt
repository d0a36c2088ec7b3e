/*
 * Robolectric tests drive MainActivity through shadowed location and sensor services, then read
 * the screen back as joined text. Each test builds the activity with start(), which grants fine
 * location first. It then feeds fixes, provider changes, GNSS status or rotation events, and
 * asserts on view text, the status dot's drawable or the started intent. Fix and satellite helpers
 * idle the main looper so the activity's callbacks run before any assertion.
 */
package com.miveno.gps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager)
    private val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * The rotation-vector sensor is registered with the shadow before any activity starts, so the
     * activity has a sensor to listen to and turn() has one to send from.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sm.addSensor(it) }

    /**
     * The permission is granted after the activity is built but before setup() runs create, start
     * and resume, so the activity starts with fine location already granted.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }.setup()

    /**
     * Texts are joined with single spaces, so one assertion can check several views in the order
     * their ids are given.
     */
    private fun MainActivity.text(vararg ids: Int) = ids.joinToString(" ") { findViewById<TextView>(it).text }

    /**
     * Compares the dot's colour by the drawable resource its background came from, not by pixels.
     */
    private fun MainActivity.dot() = shadowOf(findViewById<View>(R.id.dotGps).background).createdFromResId

    private fun location(provider: String = GPS_PROVIDER, lat: Double = 55.752224, lon: Double = 37.615561) =
        Location(provider).apply { latitude = lat; longitude = lon }

    /** The shadow drops a fix sooner than the request's interval after the last, so time moves on first. */
    private fun fix(location: Location) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Stamps the fix with the current elapsed-realtime clock, after the looper has moved time
        // forward.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        lm.simulateLocation(location)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Satellites get svids 1 to used+unused, and only the first `used` are flagged as used in the
     * fix; used=3, unused=2 gives svids 1–5 with 1–3 used.
     */
    private fun satellites(used: Int, unused: Int) = GnssStatus.Builder().apply {
        for (svid in 1..used + unused) addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid <= used, false, 0f, false, 0f)
    }.build().also { lm.simulateGnssStatus(it); idle() }

    /**
     * Builds a unit quaternion (0, 0, sin h, cos h) that turns the device about the vertical axis
     * by minus the azimuth; the heading test below reads 90° back from turn(90.0).
     */
    private fun turn(azimuth: Double) {
        val half = Math.toRadians(-azimuth) / 2
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(1)
            .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).build())
    }

    @Test
    fun startAsksForFineLocation() {
        // This build skips start(), so no permission is granted and the activity has to ask for
        // it.
        val request = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
    }

    @Test
    fun positionFromLiveAndLastKnownFixes() {
        val activity = start().get()
        // Accuracy 4.6 shows as ±5 m and altitude 150.6 as 151; the negative longitude keeps its
        // sign, with five decimals.
        fix(location(lon = -37.615561).apply { accuracy = 4.6f; altitude = 150.6 })
        assertEquals("55.75222° -37.61556° точность: ±5 м 151 Фикс получен · gps",
            activity.text(R.id.textLat, R.id.textLon, R.id.textAccuracy, R.id.textAltitude, R.id.textGpsState))
        assertEquals(R.drawable.status_dot_green, activity.dot())
        // A fix without accuracy or altitude replaces the earlier values with dashes rather than
        // keeping them.
        fix(location())
        assertEquals("точность: — —", activity.text(R.id.textAccuracy, R.id.textAltitude))

        // With no GPS last-known fix, the network one is shown; once GPS has one, a new activity
        // reports gps.
        lm.setLastKnownLocation(GPS_PROVIDER, null)
        lm.setLastKnownLocation(NETWORK_PROVIDER, location(NETWORK_PROVIDER, 1.0, 2.0))
        assertEquals("Фикс получен · network", start().get().text(R.id.textGpsState))
        lm.setLastKnownLocation(GPS_PROVIDER, location())
        assertEquals("Фикс получен · gps", start().get().text(R.id.textGpsState))
    }

    @Test
    fun speedInTheChosenUnit() {
        val activity = start().get()
        fix(location().apply { speed = 10f })
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("36 км/ч", activity.text(R.id.textSpeed, R.id.textSpeedUnit))
        val settings = app.getSharedPreferences("tuga_settings", Context.MODE_PRIVATE)
        // The unit is read again on each fix, so the next fix uses mph without a restart: 10 m/s ≈
        // 22.37 mph, shown as 22.
        settings.edit().putString("UnitsSpeed", "MPH").commit()
        fix(location().apply { speed = 10f })
        assertEquals("22 mph", activity.text(R.id.textSpeed, R.id.textSpeedUnit))
        // Once the stored unit is cleared, km/h returns as the default, and a fix without speed
        // shows a dash.
        settings.edit().clear().commit()
        fix(location())
        assertEquals("— км/ч", activity.text(R.id.textSpeed, R.id.textSpeedUnit))
    }

    @Test
    fun sourceStatusFollowsProviders() {
        lm.setProviderEnabled(NETWORK_PROVIDER, true)
        val activity = start().get()
        assertEquals("источник: GPS + Network", activity.text(R.id.textProvider))
        lm.setProviderEnabled(NETWORK_PROVIDER, false)
        idle()
        assertEquals("источник: GPS", activity.text(R.id.textProvider))
        lm.setProviderEnabled(GPS_PROVIDER, false)
        idle()
        assertEquals("источник: выключено", activity.text(R.id.textProvider))
        assertEquals("GPS выключен в настройках", activity.text(R.id.textGpsState))
        // When GPS is off, the state text and the orange dot follow even if a last fix exists.
        assertEquals(R.drawable.status_dot_orange, activity.dot())
    }

    @Test
    fun satellitesCountOnlyThoseUsedInFix() {
        val activity = start().get()
        satellites(used = 3, unused = 2)
        assertEquals("спутников: 3", activity.text(R.id.textSatellites))
    }

    @Test
    fun compassHeadingAndCardinal() {
        val activity = start().get()
        turn(90.0)
        assertEquals("90° В · Восток", activity.text(R.id.textHeadingValue, R.id.textHeadingDir))
        // 359.7° rounds up to the start of north, so it shows С.
        turn(359.7)
        assertEquals("С · Север", activity.text(R.id.textHeadingDir))

        val here = location().apply { altitude = 150.0 }
        fix(here)
        // After a fix, the heading adds the magnetic declination for that place and time, giving a
        // true heading.
        val declination = GeomagneticField(55.752224f, 37.615561f, 150f, System.currentTimeMillis()).declination
        turn(200.0)
        assertEquals("${(200 + declination).roundToInt()}° ЮЗ · Юго-запад", activity.text(R.id.textHeadingValue, R.id.textHeadingDir))
        // Requires the declination to exceed 5°, so the corrected value can't equal the
        // uncorrected 200°.
        assertTrue(declination > 5)
    }

    @Test
    fun feedbackFromOverflowMenu() {
        val activity = start().get()
        activity.findViewById<View>(R.id.buttonOverflow).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Обратная связь", popup.menu.getItem(0).title)
        fun subject(): String? {
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, started.action)
            return started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_SUBJECT)
        }
        assertEquals("Обратная связь: com.miveno.gps 1.0", subject())
        // When the package has no versionName, the subject falls back to 0.0.0.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = null
        assertEquals("Обратная связь: com.miveno.gps 0.0.0", subject())
    }

    @Test
    fun pausedScreenStopsChanging() {
        // The activity is paused before any input, so the fix, turn and satellites all reach it
        // while it is paused and leave the placeholders in place.
        val activity = start().pause().get()
        fix(location())
        turn(90.0)
        satellites(used = 1, unused = 0)
        assertEquals("— — спутников: 0", activity.text(R.id.textLat, R.id.textHeadingValue, R.id.textSatellites))
    }
}
