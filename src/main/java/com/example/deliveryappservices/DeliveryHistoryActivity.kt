/*
 * Shows the signed-in rider's delivered deliveries, newest first, and keeps the list current while
 * the screen stays open. onCreate sets up the toolbar and an empty DeliveryAdapter, then
 * fetchDeliveredDeliveries attaches a listener to the whole deliveries node. Each change rebuilds
 * the filtered list, hands it to the adapter and switches between the list and the empty-state
 * view. The listener is kept in deliveriesListener so that onDestroy can detach it from the same
 * node.
 */
package com.example.deliveryappservices

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class DeliveryHistoryActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DeliveryAdapter
    private lateinit var emptyStateContainer: View
    /**
     * Root reference; both fetchDeliveredDeliveries and onDestroy go through its deliveries child,
     * so the listener is added and removed on the same path.
     */
    private val database = FirebaseDatabase.getInstance().reference
    /**
     * Null until fetchDeliveredDeliveries runs; onDestroy detaches whatever is stored here.
     */
    private var deliveriesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_history)

        recyclerView = findViewById(R.id.historyRecyclerView)
        emptyStateContainer = findViewById(R.id.emptyStateContainer)

        // Setup toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Delivery History"

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Delivered rows show no buttons in the adapter.
        adapter = DeliveryAdapter(mutableListOf(), this)
        recyclerView.adapter = adapter

        fetchDeliveredDeliveries()
    }

    private fun fetchDeliveredDeliveries() {
        // Null when nobody is signed in or the account has no email; then the isNotBlank and
        // equality checks below match no delivery and the empty state shows.
        val currentUserEmail = FirebaseAuth.getInstance().currentUser?.email?.trim()?.lowercase()

        // Like the deliveries list, this follows every change until onDestroy removes it.
        deliveriesListener = database.child("deliveries")
            .addValueEventListener(object : ValueEventListener {
                // Each call carries the whole deliveries node, not a difference, so the list is
                // rebuilt from scratch and replaces the adapter's contents; the id copied in is
                // the child's key, e.g. d2 for deliveries/d2.
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The rider is matched as AvailableDeliveriesActivity matches it.
                    val delivered = snapshot.children
                        .mapNotNull { it.getValue(Delivery::class.java)?.copy(id = it.key ?: "") }
                        .filter {
                            // Both sides are trimmed and lowercased, so a stored riderEmail with a
                            // leading space and capitals still matches the signed-in email; of
                            // those, only status "delivered" passes.
                            it.riderEmail.isNotBlank() &&
                                it.riderEmail.trim().lowercase() == currentUserEmail &&
                                it.status == "delivered"
                        }
                        .sortedByDescending { it.createdDateTime }

                    // Example: with d1 and d2 delivered for this rider and d2 created later, the
                    // adapter receives [d2, d1].
                    adapter.updateDeliveries(delivered)
                    // Both visibilities are set on every update, so exactly one of the list and
                    // the empty state is shown.
                    emptyStateContainer.visibility = if (delivered.isEmpty()) View.VISIBLE else View.GONE
                    recyclerView.visibility = if (delivered.isEmpty()) View.GONE else View.VISIBLE
                }

                // A cancelled listener leaves the last shown list in place and only reports the
                // message.
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(this@DeliveryHistoryActivity,
                        "Error: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the listener would keep calling into the destroyed activity's views on
        // every later change to deliveries.
        deliveriesListener?.let { database.child("deliveries").removeEventListener(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
