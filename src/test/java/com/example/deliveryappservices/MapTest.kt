/*
 * Checks MapActivity's marker, route, proximity tracking and delivered flow, with locations fed in
 * through Robolectric's LocationManager shadow. open seeds delivery m, grants fine location and
 * starts the map with the same extras DeliveryAdapter passes. startRoute supplies a first location
 * and presses Start Now, then waits for the polyline, since the route arrives from another thread.
 * The view getters look up the buttons and the card on the current map each time, so they follow a
 * second open.
 */
package com.example.deliveryappservices

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.text.Editable
import android.text.TextWatcher
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

class MapTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var map: MapActivity
    private lateinit var screen: ActivityController<MapActivity>
    /**
     * Counts simulated locations so that each one gets a later elapsed time than the one before.
     */
    private var fixes = 0
    private val startNow get() = map.findViewById<MaterialButton>(R.id.startNowButton)
    private val delivered get() = map.findViewById<MaterialButton>(R.id.deliveredButton)
    private val card get() = map.findViewById<TextView>(R.id.addressTextView).text.toString()
    private val overlays get() = map.findViewById<MapView>(R.id.mapView).overlays

    @Test
    fun destinationGetsTheMarkerAndAddress() {
        open()
        assertTrue(overlays.any { it is Marker && it.position == GeoPoint(LATITUDE, LONGITUDE) })
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.addressCard).visibility)
        assertEquals("Delivery Address: Jl. Sudirman 1", card)

        // A second open overwrites m with status delivered and builds a new screen; neither action
        // button shows for it.
        open(status = "delivered")
        assertEquals(listOf(View.GONE, View.GONE), listOf(startNow.visibility, delivered.visibility))
    }

    @Test
    fun startNowWaitsForAFixThenDrawsTheRoute() {
        open()
        // No location has arrived yet, so Start Now only reports that it is waiting.
        startNow.performClick()
        assertEquals("Waiting for your location...", ShadowToast.getTextOfLatestToast())

        startRoute()
        assertTrue(overlays.any { it is Polyline })
        assertEquals("Route Started", startNow.text.toString())
        // Start Now is disabled once the route is drawn, so it cannot be pressed twice.
        assertFalse(startNow.isEnabled)
        // 0.01 degrees of latitude is 1.11 km, which takes 111 s at the stand-in's 10 m/s.
        assertEquals("Delivery Address: Jl. Sudirman 1\n\nRoute Started!\nDistance: 1.1 km\nEstimated Time: 2 min", card)
    }

    @Test
    fun trackingShowsTheDeliveredButtonOnlyWithinFiveMetres() {
        open()
        startRoute()
        // Each fix also asks for a new route, whose answer soon takes the card back: keep all it shows.
        val shown = mutableListOf<String>()
        map.findViewById<TextView>(R.id.addressTextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                shown += s.toString()
            }
        })

        // 0.0005 degrees south is about 55 m, by the same 111 km per degree as above, which is
        // outside the five-metre limit.
        fix(LATITUDE - 0.0005)
        assertEquals(View.GONE, delivered.visibility)
        assertTrue(shown.toString(), shown.any {
            it.startsWith("Delivery Address: Jl. Sudirman 1\n\nGet within 5 meters to mark as delivered (Current: 55.")
        })

        // Leaving the screen for a moment does not stop the tracking.
        screen.pause().resume()

        // A location exactly on the destination is 0 m away, so the delivered button appears.
        fix(LATITUDE)
        assertEquals(View.VISIBLE, delivered.visibility)
        assertEquals("Mark as Delivered", delivered.text.toString())
        assertTrue(shown.contains("Delivery Address: Jl. Sudirman 1\n\nYou can now mark the delivery as delivered!"))
    }

    @Test
    fun markAsDeliveredStoresItAndFinishes() {
        open()
        startRoute()
        fix(LATITUDE)
        assertEquals(View.VISIBLE, delivered.visibility)
        delivered.performClick()
        idle()
        val delivery = database.child("deliveries/m").get().result
        assertEquals("delivered", delivery.child("status").getValue(String::class.java))
        // deliveredAt is stored as a number of milliseconds and must fall within 10 s of now.
        assertTrue(abs(System.currentTimeMillis() - delivery.child("deliveredAt").getValue(Long::class.java)!!) < 10_000)
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        // The result hands the delivery id back as the delivered_id extra.
        assertEquals("m", shadowOf(map).resultIntent.getStringExtra("delivered_id"))
        assertTrue(map.isFinishing)
    }

    /** Opens the map as DeliveryAdapter does, once the rider has allowed location. */
    private fun open(status: String = "in_transit") {
        signIn(RIDER)
        addDelivery("m", status, fields = arrayOf("latitude" to "$LATITUDE", "longitude" to "$LONGITUDE", "address" to "Jl. Sudirman 1"))
        // Granted before the screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(app, MapActivity::class.java)
            .putExtra("delivery_id", "m")
            .putExtra("delivery_latitude", "$LATITUDE")
            .putExtra("delivery_longitude", "$LONGITUDE")
        // setup takes the activity through create, start and resume; the idle that follows lets
        // the delivery read arrive.
        screen = Robolectric.buildActivity(MapActivity::class.java, intent).setup()
        map = screen.get()
        idle()
    }

    /** A fix 0.01 degrees south of the destination, then Start Now, until the route is drawn. */
    private fun startRoute() {
        fix(LATITUDE - 0.01)
        startNow.performClick()
        await { overlays.any { it is Polyline } }
    }

    /** Fixes come 10 s apart, the app's update interval: the platform drops those that come sooner. */
    private fun fix(latitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = LONGITUDE
            time = System.currentTimeMillis()
            // The first location gets 10 s of elapsed time, the second 20 s, and so on, in
            // nanoseconds.
            elapsedRealtimeNanos = ++fixes * 10_000_000_000L
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    /** The route comes from the route server on another thread, then on the main thread. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Throws IllegalStateException with "timed out" once 10 s pass without the condition
            // holding.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            // Runs the main-thread work posted by the background answer, which is where the
            // polyline gets added.
            idle()
        }
    }

    companion object {
        const val LATITUDE = -6.2
        const val LONGITUDE = 106.816666
    }
}
