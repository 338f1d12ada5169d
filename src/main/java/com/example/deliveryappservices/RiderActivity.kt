/*
 * Shows a rider's dashboard. onCreate wires the toolbar, a floating button that opens MapActivity,
 * and a bottom navigation bar that launches other screens, then showDeliveryStatistics attaches a
 * live database listener. That listener counts the signed-in rider's deliveries by status and
 * writes the three totals into the counter views, so the views must be looked up before
 * showDeliveryStatistics runs. The listener is kept in deliveryStatsListener so that onDestroy can
 * pass it to the database for removal.
 */
package com.example.deliveryappservices

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class RiderActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var database: FirebaseDatabase
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var completedDeliveriesCount: TextView
    private lateinit var activeDeliveriesCount: TextView
    private lateinit var inTransitDeliveriesCount: TextView
    /**
     * Stays null until showDeliveryStatistics registers a listener, and stays null if there is no
     * signed-in email, in which case onDestroy skips removal.
     */
    private var deliveryStatsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rider)

        // Initialize Firebase
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance()

        // Initialize views
        bottomNavigation = findViewById(R.id.bottomNavigation)
        completedDeliveriesCount = findViewById(R.id.completedDeliveriesCount)
        activeDeliveriesCount = findViewById(R.id.activeDeliveriesCount)
        inTransitDeliveriesCount = findViewById(R.id.inTransitDeliveriesCount)

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Dashboard"

        // Setup FAB
        val fabMap = findViewById<FloatingActionButton>(R.id.fabMap)
        fabMap.setOnClickListener {
            startActivity(Intent(this, MapActivity::class.java))
        }

        // Setup Bottom Navigation
        setupBottomNavigation()

        // Show delivery statistics
        showDeliveryStatistics()
    }

    private fun setupBottomNavigation() {
        // Returning true marks the tapped item as selected. Home starts nothing and only keeps its
        // item selected, while unknown ids return false so the selection does not change.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    true
                }
                R.id.navigation_deliveries -> {
                    startActivity(Intent(this, AvailableDeliveriesActivity::class.java))
                    true
                }
                R.id.navigation_history -> {
                    startActivity(Intent(this, DeliveryHistoryActivity::class.java))
                    true
                }
                R.id.navigation_profile -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    true
                }
                else -> false
            }
        }
    }

    private fun showDeliveryStatistics() {
        val currentUser = auth.currentUser
        val email = currentUser?.email
        // With no signed-in user or no email there is nothing to query, so all counters show zero
        // and no listener is attached.
        if (email == null) {
            completedDeliveriesCount.text = "0"
            activeDeliveriesCount.text = "0"
            inTransitDeliveriesCount.text = "0"
            return
        }
        // Show loading placeholders
        completedDeliveriesCount.text = "..."
        activeDeliveriesCount.text = "..."
        inTransitDeliveriesCount.text = "..."
        // Matches deliveries whose riderEmail equals the trimmed, lower-cased login email, so a
        // stored riderEmail is only counted if it is already in that same form.
        val deliveriesQuery = database.reference.child("deliveries")
            .orderByChild("riderEmail")
            .equalTo(email.trim().lowercase())

        // addValueEventListener calls onDataChange with the current matching data and again after
        // every change, so each call recounts from zero instead of adding to earlier totals.
        deliveryStatsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                var completed = 0
                var active = 0
                var inTransit = 0
                for (data in snapshot.children) {
                    val delivery = data.getValue(Delivery::class.java)
                    if (delivery != null) {
                        // Any other status string, or a child that cannot be mapped to Delivery,
                        // is left out of every counter. For example, statuses delivered,
                        // delivered, pending and cancelled give completed 2, active 1 and in
                        // transit 0.
                        when (delivery.status) {
                            "delivered" -> completed++
                            "pending" -> active++
                            "in_transit" -> inTransit++
                        }
                    }
                }
                // runOnUiThread runs the block at once when already on the main thread and posts
                // it there otherwise, so the view updates always happen on the main thread.
                runOnUiThread {
                    completedDeliveriesCount.text = completed.toString()
                    activeDeliveriesCount.text = active.toString()
                    inTransitDeliveriesCount.text = inTransit.toString()
                }
            }

            // When the read is cancelled, the "..." placeholders are replaced with zeros and the
            // database error message is shown in a toast.
            override fun onCancelled(databaseError: DatabaseError) {
                runOnUiThread {
                    completedDeliveriesCount.text = "0"
                    activeDeliveriesCount.text = "0"
                    inTransitDeliveriesCount.text = "0"
                    Toast.makeText(this@RiderActivity, "Error loading statistics: " + databaseError.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        deliveriesQuery.addValueEventListener(deliveryStatsListener!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        deliveryStatsListener?.let { listener ->
            database.reference.child("deliveries").removeEventListener(listener)
        }
    }
}
