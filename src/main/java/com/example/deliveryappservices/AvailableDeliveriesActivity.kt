/*
 * Shows the signed-in rider's undelivered deliveries from the Realtime Database "deliveries" node
 * in a RecyclerView, with an empty-state view when none match. onCreate sets up the toolbar and
 * adapter, then starts two independent reads. One is a one-shot get that only logs each record and
 * checks the format of its createdDateTime. The other is a persistent value listener that rebuilds
 * the shared deliveries list on every change, sorts it newest first, notifies the adapter and
 * updates visibility. The listener is kept in a field so onDestroy can detach it.
 */
package com.example.deliveryappservices

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Locale

class AvailableDeliveriesActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DeliveryAdapter
    private lateinit var emptyStateContainer: LinearLayout
    /**
     * Handed to the adapter once in onCreate and then changed in place by the value listener, so
     * it is cleared and refilled rather than reassigned.
     */
    private val deliveries = mutableListOf<Delivery>()
    /**
     * Root reference; every read and the listener removal go through its "deliveries" child.
     */
    private val database = FirebaseDatabase.getInstance().reference
    /**
     * Null until fetchAllDeliveries registers; onDestroy needs this exact instance to detach it.
     */
    private var deliveriesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_available_deliveries)

        recyclerView = findViewById(R.id.deliveriesRecyclerView)
        emptyStateContainer = findViewById(R.id.emptyStateContainer)

        // Setup toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Available Deliveries"

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = DeliveryAdapter(deliveries, this)
        recyclerView.adapter = adapter

        // Check creation times, then start listening for deliveries
        checkCreationTimes()
        // The two reads are not sequenced: the get in checkCreationTimes may finish before or
        // after this listener's first callback, and neither depends on the other.
        fetchAllDeliveries()
    }

    /**
     * Diagnostic pass only: it reads the node once, logs each record and shows a toast only when
     * some createdDateTime fails to parse; MISSING and EMPTY values are logged but never set the
     * flag.
     */
    private fun checkCreationTimes() {
        database.child("deliveries")
            .get()
            .addOnSuccessListener { snapshot ->
                Log.d("CreationTimes", "Checking all delivery creation times...")
                var hasInvalidTimes = false
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                
                for (deliverySnapshot in snapshot.children) {
                    val deliveryId = deliverySnapshot.key
                    val createdDateTime = deliverySnapshot.child("createdDateTime").getValue(String::class.java)
                    val status = deliverySnapshot.child("status").getValue(String::class.java)
                    val description = deliverySnapshot.child("description").getValue(String::class.java)
                    
                    val timeStatus = when {
                        createdDateTime == null -> "MISSING"
                        createdDateTime.isBlank() -> "EMPTY"
                        else -> {
                            try {
                                // parse(String) reads from the start and need not consume the
                                // whole text, so a value with extra text after the minutes still
                                // counts as VALID; only a failure to match the leading pattern
                                // throws.
                                dateFormat.parse(createdDateTime)
                                "VALID"
                            } catch (e: Exception) {
                                hasInvalidTimes = true
                                "INVALID FORMAT"
                            }
                        }
                    }
                    
                    Log.d("CreationTimes", """
                        |Delivery ID: $deliveryId
                        |Creation Time: $createdDateTime
                        |Time Status: $timeStatus
                        |Delivery Status: $status
                        |Description: $description
                        |------------------
                    """.trimMargin())
                }
                
                if (hasInvalidTimes) {
                    // Show toast on main thread
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Some deliveries have invalid creation times. Check logs for details.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .addOnFailureListener { e ->
                Log.e("CreationTimes", "Error checking creation times", e)
                Toast.makeText(this, "Error checking creation times: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * The email is read once here, so the filter keeps using it for the listener's whole life;
     * with no signed-in user it is null and no delivery can match. The listener fires with the
     * full node on attach and again on every later change.
     */
    private fun fetchAllDeliveries() {
        // Get current user's email
        val currentUserEmail = FirebaseAuth.getInstance().currentUser?.email

        // The listener is removed in onDestroy.
        deliveriesListener = database.child("deliveries")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Cleared first so repeated callbacks do not pile up duplicates.
                    deliveries.clear()
                    Log.d("DeliveryTimes", "Fetching all deliveries...")
                    
                    for (deliverySnapshot in snapshot.children) {
                        // Records without a key are skipped; absent fields fall back to an empty
                        // string, so the Delivery built below never holds null.
                        val deliveryId = deliverySnapshot.key ?: continue
                        val description = deliverySnapshot.child("description").getValue(String::class.java) ?: ""
                        val status = deliverySnapshot.child("status").getValue(String::class.java) ?: ""
                        val riderEmail = deliverySnapshot.child("riderEmail").getValue(String::class.java) ?: ""
                        val deliverTo = deliverySnapshot.child("deliverTo").getValue(String::class.java) ?: ""
                        val documentName = deliverySnapshot.child("documentName").getValue(String::class.java) ?: ""
                        val address = deliverySnapshot.child("address").getValue(String::class.java) ?: ""
                        val latitude = deliverySnapshot.child("latitude").getValue(String::class.java) ?: ""
                        val longitude = deliverySnapshot.child("longitude").getValue(String::class.java) ?: ""
                        val createdDateTime = deliverySnapshot.child("createdDateTime").getValue(String::class.java) ?: ""
                        val assignmentStatus = deliverySnapshot.child("assignmentStatus").getValue(String::class.java) ?: ""

                        val delivery = Delivery(
                            deliveryId,
                            description,
                            status,
                            riderEmail,
                            deliverTo,
                            documentName,
                            address,
                            latitude,
                            longitude,
                            createdDateTime,
                            assignmentStatus
                        )

                        // Debug log for each delivery's time
                        Log.d("DeliveryTimes", """
                            Delivery ID: $deliveryId
                            Created Time: ${delivery.createdDateTime}
                            Status: ${delivery.status}
                            Rider: ${delivery.riderEmail}
                            Description: ${delivery.description}
                            ------------------
                        """.trimIndent())

                        // Only show undelivered deliveries assigned to the current user
                        if (delivery.riderEmail.isNotBlank() &&
                            delivery.riderEmail.trim().lowercase() == currentUserEmail?.trim()?.lowercase() &&
                            delivery.status != "delivered") {
                            // The email match ignores surrounding spaces and case on both sides,
                            // but the status test is exact, so a status of "Delivered" with a
                            // capital letter still passes the filter.
                            deliveries.add(delivery)
                        }
                    }
                    
                    // Sort deliveries by creation time (newest first)
                    deliveries.sortByDescending { it.createdDateTime }
                    
                    // The sort above compares createdDateTime as text; with the zero-padded
                    // yyyy-MM-dd HH:mm layout that order matches time order, and empty values end
                    // up last. A whole-list notify fits because the list is rebuilt wholesale.
                    adapter.notifyDataSetChanged()
                    updateUI()
                }

                // Only reports the error; the list and visibility keep whatever the last
                // successful callback set.
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(this@AvailableDeliveriesActivity,
                        "Error: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Chooses between the empty-state container and the list by the current size of deliveries, so
     * it must run after the list is rebuilt.
     */
    private fun updateUI() {
        if (deliveries.isEmpty()) {
            // Show empty state
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            // Show normal state
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removal is made on the same "deliveries" path the listener was added to; without it the
        // callback would keep touching this activity's views after it is destroyed.
        deliveriesListener?.let { database.child("deliveries").removeEventListener(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar's up arrow to the back action and reports the event as handled.
        onBackPressed()
        return true
    }
}
