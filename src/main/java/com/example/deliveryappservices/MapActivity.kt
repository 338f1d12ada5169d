/*
 * Shows one delivery on an osmdroid map, draws a driving route to it and lets the courier mark it
 * delivered once close enough. onCreate reads the delivery record from Firebase using the
 * delivery_id extra, then places a marker and fills the address card, while fused location updates
 * keep currentLocation fresh. Start Now asks the OSRM server for a route from currentLocation.
 * Once routeLine exists, each location update requests the route again and recomputes the
 * straight-line distance, showing the Delivered button within 5 meters. Marking delivered writes
 * the status and a server timestamp, returns the id to the caller and finishes.
 */
package com.example.deliveryappservices

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Map, location and route state is written from Firebase listeners, the OkHttp callback and the
 * location callback, and every view change is made on the main thread.
 */
class MapActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    private lateinit var startNowButton: MaterialButton
    private lateinit var deliveredButton: MaterialButton
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Null until setupLocationOverlay runs in onCreate.
     */
    private var myLocationOverlay: MyLocationNewOverlay? = null
    /**
     * Both stay 0.0 until the delivery record loads, and addDeliveryMarker and the location
     * callback treat 0.0 in either one as no destination yet.
     */
    private var deliveryLatitude: Double = 0.0
    private var deliveryLongitude: Double = 0.0
    private var deliveryMarker: Marker? = null
    /**
     * Non-null only after a route has been drawn, so the location callback uses it as the sign
     * that Start Now got a route back. calculateRoute removes the old line before adding the next,
     * so one route overlay stays on the map.
     */
    private var routeLine: Polyline? = null
    /**
     * Last fix from the fused location callback, and Start Now refuses to route while it is null.
     */
    private var currentLocation: GeoPoint? = null
    private lateinit var database: FirebaseDatabase
    /**
     * When the extra is missing, no record is read and the Delivered button's click does nothing.
     */
    private var deliveryId: String? = null
    private lateinit var locationCallback: LocationCallback
    /**
     * One shared client serves every route request, and each call waits up to 30 seconds to
     * connect and 30 seconds between reads before onFailure fires.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        // Matched in onRequestPermissionsResult to pick out the reply to the location permission
        // request.
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        private const val DELIVERY_PROOF_REQUEST_CODE = 1002
        // Used as the desired interval, while startLocationUpdates also accepts fixes as often as
        // every 5 seconds.
        private const val LOCATION_UPDATE_INTERVAL = 10000L // 10 seconds
        private const val DELIVERY_RADIUS_METERS = 50
        // OSRM API endpoint; the osrm.base.url system property points it at another server
        private val OSRM_BASE_URL = System.getProperty("osrm.base.url", "https://router.project-osrm.org/route/v1/driving/")

        // Flag untuk mode testing
        private const val TESTING_MODE = false
    }

    /**
     * Order matters here: the osmdroid user agent is set before the layout inflates the MapView,
     * the views are bound before the Firebase listener uses them, and location updates start last,
     * after the callback and overlay they rely on exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize OSMDroid configuration
        Configuration.getInstance().apply {
            // osmdroid sends this value as the User-Agent of its tile downloads.
            userAgentValue = packageName
        }

        setContentView(R.layout.activity_map)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = "Delivery Map"
        }

        mapView = findViewById(R.id.mapView)
        startNowButton = findViewById(R.id.startNowButton)
        deliveredButton = findViewById(R.id.deliveredButton)
        // Delivered stays hidden until the location callback finds the courier within 5 meters.
        deliveredButton.visibility = View.GONE

        // Map configuration
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)

        // Get delivery ID and initialize Firebase
        deliveryId = intent.getStringExtra("delivery_id")
        database = FirebaseDatabase.getInstance()

        // Get and display destination coordinates
        deliveryId?.let { deliveryId ->
            database.reference.child("deliveries").child(deliveryId)
                .get()
                .addOnSuccessListener { dataSnapshot ->
                    val latStr = dataSnapshot.child("latitude").getValue(String::class.java)
                    val lngStr = dataSnapshot.child("longitude").getValue(String::class.java)
                    val address = dataSnapshot.child("address").getValue(String::class.java)
                    val deliveryStatus = dataSnapshot.child("status").getValue(String::class.java)

                    // Hide start/delivered buttons if delivered
                    if (deliveryStatus == "delivered") {
                        // Only the buttons are hidden, and the marker and address card below are
                        // still shown for a delivered record.
                        startNowButton.visibility = View.GONE
                        deliveredButton.visibility = View.GONE
                    }

                    // Coordinates are stored as strings and both must be non-empty, otherwise no
                    // marker, card or centering happens.
                    if (!latStr.isNullOrEmpty() && !lngStr.isNullOrEmpty()) {
                        deliveryLatitude = latStr.toDouble()
                        deliveryLongitude = lngStr.toDouble()

                        runOnUiThread {
                            // Add delivery marker
                            addDeliveryMarker()

                            // Show and update the existing address card
                            val addressCard = findViewById<MaterialCardView>(R.id.addressCard)
                            val addressTextView = findViewById<TextView>(R.id.addressTextView)

                            addressCard.visibility = View.VISIBLE
                            addressTextView.text = "Delivery Address: $address"

                            // Center map on delivery location
                            val deliveryPoint = GeoPoint(deliveryLatitude, deliveryLongitude)
                            // The map centers on the destination at zoom 15, but if the overlay's
                            // first fix comes later it centers on the courier at zoom 18, so
                            // whichever arrives last decides the view.
                            mapView.controller.animateTo(deliveryPoint)
                            mapView.controller.setZoom(15.0)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(this, "Error loading delivery location: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }

        // Setup location client and callback
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupLocationCallback()

        // Setup button and location overlay
        setupStartNowButton()
        setupDeliveredButton()
        setupLocationOverlay()

        // Check location permissions
        checkLocationPermission()
    }
    /**
     * The route is drawn once on demand, and after that the location callback keeps it current
     * because routeLine is set.
     */
    private fun setupStartNowButton() {
        startNowButton.setOnClickListener {
            if (currentLocation != null) {
                val destination = GeoPoint(deliveryLatitude, deliveryLongitude)

                // Show optimized route immediately
                calculateRoute(currentLocation!!, destination)

                // Disable Start Now button after starting
                startNowButton.isEnabled = false
                startNowButton.text = "Route Started"
                startNowButton.alpha = 0.7f  // Visual feedback that button is disabled
            } else {
                Toast.makeText(this, "Waiting for your location...", Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * On success the completion is written to the delivery record and the id goes back to the
     * caller through setResult before the screen closes. On failure the button stays usable, so
     * the courier can try again.
     */
    private fun setupDeliveredButton() {
        deliveredButton.setOnClickListener {
            // Update status to delivered in Firebase Realtime Database
            deliveryId?.let { id ->
                val updates = mapOf<String, Any>(
                    "status" to "delivered",
                    "deliveredAt" to ServerValue.TIMESTAMP
                )

                // ServerValue.TIMESTAMP is filled in by the Firebase server when the write lands,
                // not taken from the device clock.
                database.reference.child("deliveries").child(id)
                    .updateChildren(updates)
                    .addOnSuccessListener {
                        // Disable button and update UI
                        deliveredButton.isEnabled = false
                        deliveredButton.text = "Delivered"
                        deliveredButton.alpha = 0.7f

                        Toast.makeText(this, "Delivery marked as completed!", Toast.LENGTH_SHORT).show()

                        // Set result for calling activity
                        val intent = Intent().apply {
                            putExtra("delivered_id", id)
                        }
                        // setResult must come before finish so the caller receives RESULT_OK
                        // together with delivered_id.
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Failed to update delivery status: ${e.message}",
                            Toast.LENGTH_LONG).show()
                    }
            }
        }
    }

    /**
     * One driving route is fetched from OSRM and replaces the drawn route. The request runs on an
     * OkHttp worker thread, and every view change is posted back with runOnUiThread. For example,
     * start lat 1.5, lon 103.8 and end lat 1.6, lon 103.9 give
     * 103.8,1.5;103.9,1.6?overview=full&geometries=geojson, with longitude first as OSRM expects.
     */
    private fun calculateRoute(start: GeoPoint, end: GeoPoint) {
        val url = "${OSRM_BASE_URL}${start.longitude},${start.latitude};${end.longitude},${end.latitude}" +
                "?overview=full&geometries=geojson"

        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MapActivity, "Error calculating route: ${e.message}",
                        Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A non-2xx response skips parsing and shows its status code instead.
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        val routes = jsonResponse.getJSONArray("routes")

                        // An empty routes array ends silently, with no line, toast or card change.
                        if (routes.length() > 0) {
                            val route = routes.getJSONObject(0)
                            val geometry = route.getJSONObject("geometry")
                            val coordinates = geometry.getJSONArray("coordinates")
                            // For example, distance 12345 m and duration 930 s become 12.345 km
                            // and 15.5 min, which the format below shows as 12.3 km and 16 min.
                            val distance = route.getDouble("distance") / 1000.0 // Convert to km
                            val duration = route.getDouble("duration") / 60.0 // Convert to minutes

                            val points = ArrayList<GeoPoint>()
                            for (i in 0 until coordinates.length()) {
                                // GeoJSON pairs are [longitude, latitude], so index 1 becomes the
                                // GeoPoint latitude.
                                val point = coordinates.getJSONArray(i)
                                points.add(GeoPoint(
                                    point.getDouble(1), // latitude
                                    point.getDouble(0)  // longitude
                                ))
                            }

                            // Read here, off the main thread, which must stay free to run the read's listener.
                            val address = getDeliveryAddress()
                            runOnUiThread {
                                // Remove existing route
                                routeLine?.let { mapView.overlays.remove(it) }

                                // Create new polyline
                                val polyline = Polyline(mapView).apply {
                                    outlinePaint.color = ContextCompat.getColor(this@MapActivity, R.color.colorPrimary)
                                    outlinePaint.strokeWidth = 8f
                                    setPoints(points)
                                }

                                routeLine = polyline
                                mapView.overlays.add(polyline)

                                // zoom untuk kedua titik (awal dan akhir route)
                                val boundingBox = BoundingBox.fromGeoPoints(points)
                                // Every route point is fitted into view with a 100-pixel border,
                                // animated. This runs on each recalculation, so live updates zoom
                                // the map again too.
                                mapView.zoomToBoundingBox(boundingBox, true, 100)

                                // Show route information
                                val routeInfo = String.format(
                                    "Route Started!\nDistance: %.1f km\nEstimated Time: %.0f min",
                                    distance, duration
                                )
                                Toast.makeText(this@MapActivity, routeInfo, Toast.LENGTH_LONG).show()

                                // Update existing address card with route information
                                val addressCard = findViewById<MaterialCardView>(R.id.addressCard)
                                val addressTextView = findViewById<TextView>(R.id.addressTextView)

                                addressCard.visibility = View.VISIBLE
                                // The card text is the address, a blank line, then the route info,
                                // and the location callback later keeps only the part before the
                                // first blank line.
                                addressTextView.text = "Delivery Address: $address\n\n$routeInfo"
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@MapActivity, "Error parsing route: ${e.message}",
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // The body is not read on this path, so the response is closed here.
                    response.close()
                    runOnUiThread {
                        Toast.makeText(this@MapActivity, "Error calculating route: ${response.code}",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    // Helper method to get delivery address
    private fun getDeliveryAddress(): String {
        var address = ""
        val latch = CountDownLatch(1)

        database.reference.child("deliveries").child(deliveryId ?: "")
            .get()
            .addOnSuccessListener { dataSnapshot ->
                address = dataSnapshot.child("address").getValue(String::class.java) ?: ""
                latch.countDown()
            }
            .addOnFailureListener {
                latch.countDown()
            }

        try {
            // The boolean result is ignored, so on timeout this returns whatever address holds,
            // which is normally still the empty default.
            latch.await(2, TimeUnit.SECONDS) // Wait up to 2 seconds for Firebase response
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return address
    }

    /**
     * Records the fix as currentLocation, turns the overlay's tracking back on and pans the map to
     * the fix.
     */
    private fun updateMyLocation(location: Location) {
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        currentLocation = geoPoint
        myLocationOverlay?.enableMyLocation()
        mapView.controller.animateTo(geoPoint)
    }
    /**
     * This runs on the main looper passed in startLocationUpdates. Every fix refreshes
     * currentLocation, but only with a loaded destination and an existing route does it also
     * request the route again and judge the distance to the drop-off.
     */
    private fun setupLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { location ->
                    currentLocation = GeoPoint(location.latitude, location.longitude)

                    // Update route if we have destination coordinates
                    if (deliveryLatitude != 0.0 && deliveryLongitude != 0.0 && routeLine != null) {
                        val destination = GeoPoint(deliveryLatitude, deliveryLongitude)
                        calculateRoute(currentLocation!!, destination)

                        // Calculate distance to destination
                        val results = FloatArray(1)
                        // This is the straight-line distance in meters, not the road distance that
                        // OSRM reports.
                        Location.distanceBetween(
                            location.latitude, location.longitude,
                            deliveryLatitude, deliveryLongitude,
                            results
                        )
                        val distanceToDestination = results[0]

                        // Check for delivery completion
                        runOnUiThread {
                            // For example, 4.2 m shows the button and enables it again, while
                            // 12.34 m hides it and the card reads Current: 12.3 meters.
                            if (distanceToDestination <= 5f) {
                                deliveredButton.visibility = View.VISIBLE
                                deliveredButton.isEnabled = true
                                deliveredButton.text = "Mark as Delivered"
                                deliveredButton.alpha = 1f
                            } else {
                                deliveredButton.visibility = View.GONE
                            }

                            // Update distance information in address card
                            val addressCard = findViewById<MaterialCardView>(R.id.addressCard)
                            val addressTextView = findViewById<TextView>(R.id.addressTextView)

                            addressCard.visibility = View.VISIBLE
                            val currentText = addressTextView.text.toString()
                            // Only the text before the first blank line is kept, normally the
                            // address line, so the route info or the previous distance line is
                            // replaced instead of piling up.
                            val baseText = currentText.split("\n\n")[0]
                            val distanceInfo = if (distanceToDestination <= 5f) {
                                "You can now mark the delivery as delivered!"
                            } else {
                                val distanceForDisplay = String.format("%.1f", distanceToDestination)
                                "Get within 5 meters to mark as delivered (Current: $distanceForDisplay meters)"
                            }

                            addressTextView.text = "$baseText\n\n$distanceInfo"
                        }
                    }
                }
            }
        }
    }
    /**
     * The destination pin is added only when coordinates are loaded, and any earlier marker is not
     * removed.
     */
    private fun addDeliveryMarker() {
        if (deliveryLatitude != 0.0 && deliveryLongitude != 0.0) {
            val deliveryPoint = GeoPoint(deliveryLatitude, deliveryLongitude)
            deliveryMarker = Marker(mapView).apply {
                position = deliveryPoint
                title = "Delivery Location"
                snippet = "Tap for details"
                // Anchoring at the bottom center puts the tip of the pin on the coordinate.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                icon = ContextCompat.getDrawable(this@MapActivity, R.drawable.ic_location_on)
            }
            mapView.overlays.add(deliveryMarker)
        }
    }

    /**
     * The device position is drawn from its own GPS provider, separate from the fused client, and
     * the map follows it.
     */
    private fun setupLocationOverlay() {
        myLocationOverlay = MyLocationNewOverlay(
            GpsMyLocationProvider(this),
            mapView
        ).apply {
            enableMyLocation()
            enableFollowLocation()
            setDrawAccuracyEnabled(true)

            // runOnFirstFix runs its task off the main thread, so the map moves are posted back,
            // and the first fix zooms the map to 18.
            runOnFirstFix {
                runOnUiThread {
                    mapView.controller.animateTo(myLocation)
                    mapView.controller.setZoom(18.0)
                }
            }
        }
        mapView.overlays.add(myLocationOverlay)
    }

    /**
     * Updates start at once when fine location is already granted, and otherwise the answer
     * arrives in onRequestPermissionsResult.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            startLocationUpdates()
        }
    }

    /**
     * The permission is checked again because onResume also calls this before any grant is given,
     * and without the grant the request is skipped.
     */
    private fun startLocationUpdates() {
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_UPDATE_INTERVAL
        ).setMinUpdateIntervalMillis(5000).build()

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    /**
     * A denial, or an empty result from a cancelled dialog, closes the screen, since tracking
     * cannot work without location.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            } else {
                Toast.makeText(this, "Location permission required for delivery tracking",
                    Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * This pairs with onPause: osmdroid's MapView needs both lifecycle calls, and location updates
     * run only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // The same callback object that was registered is passed here, so exactly those updates
        // stop.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * The toolbar's up arrow closes the screen without setting a result, so the caller gets the
     * default canceled result.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
