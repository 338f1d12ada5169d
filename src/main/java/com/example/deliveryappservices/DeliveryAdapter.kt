/*
 * Shows deliveries in a RecyclerView and lets the signed-in user accept or cancel pending ones,
 * open an accepted one on a map, or long-press a row to reset its creation time. Status changes
 * are written to the delivery's node in Firebase Realtime Database. Only after that write succeeds
 * is the local entry replaced, the row redrawn and a notification pushed. Each bind picks the
 * visible buttons from the status and the current user's email, and shows a badge for recent
 * deliveries. Creation times are stored and read as "yyyy-MM-dd HH:mm" strings, so writer and
 * readers must keep the same pattern.
 */
package com.example.deliveryappservices

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DeliveryAdapter(
    private val deliveries: MutableList<Delivery>,
    private val context: Context
) : RecyclerView.Adapter<DeliveryAdapter.DeliveryViewHolder>() {

    /**
     * Root reference shared by the status, creation-time and notification writes.
     */
    private val database = FirebaseDatabase.getInstance().reference
    private val auth = FirebaseAuth.getInstance()

    private fun updateDeliveryStatus(deliveryId: String, newStatus: String, riderEmail: String) {
        // Only the accept transition records a rider. With no signed-in user, an empty string is
        // stored instead.
        val updates = if (newStatus == "in_transit") {
            mapOf(
                "status" to newStatus,
                "riderEmail" to (FirebaseAuth.getInstance().currentUser?.email ?: "")
            )
        } else {
            mapOf("status" to newStatus)
        }
        
        // updateChildren writes only the listed keys, so the delivery's other fields in the
        // database stay as they are.
        database.child("deliveries")
            .child(deliveryId)
            .updateChildren(updates)
            .addOnSuccessListener {
                // Update local data
                val position = deliveries.indexOfFirst { it.id == deliveryId }
                // The entry may be gone if updateDeliveries replaced the list while the write was
                // in flight; then only the notification and toast follow.
                if (position != -1) {
                    val delivery = deliveries[position]
                    // copy keeps every other field, and the stored email is repeated here so the
                    // local row matches what was written.
                    val updatedDelivery = delivery.copy(
                        status = newStatus,
                        riderEmail = if (newStatus == "in_transit") FirebaseAuth.getInstance().currentUser?.email ?: "" else delivery.riderEmail
                    )
                    deliveries[position] = updatedDelivery
                    notifyItemChanged(position)
                }
                
                // On accept the message names the rider just stored; otherwise the one captured
                // before this update.
                addNotification(deliveryId, newStatus, updates["riderEmail"] ?: riderEmail)
                Toast.makeText(context, "Status updated to $newStatus", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(context, "Error updating status: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // Method to update delivery creation date/time
    fun updateDeliveryCreationTime(deliveryId: String) {
        // Minute precision in the device's default time zone, matching the pattern parsed in
        // onBindViewHolder.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val currentDateTime = dateFormat.format(Date())

        // Only the database changes here. The local list keeps the old value until
        // updateDeliveries supplies fresh data.
        database.child("deliveries")
            .child(deliveryId)
            .child("createdDateTime")
            .setValue(currentDateTime)
            .addOnSuccessListener {
                Toast.makeText(context, "Creation time updated to: $currentDateTime", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(context, "Error updating creation time: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun addNotification(deliveryId: String, action: String, riderEmail: String) {
        // push() creates a new child with a generated key, so each notification gets its own entry
        // instead of overwriting one.
        val notificationRef = database.child("notifications").push()
        val notification = mapOf(
            "deliveryId" to deliveryId,
            "action" to action,
            "timestamp" to System.currentTimeMillis(),
            "message" to "Delivery $deliveryId was $action by $riderEmail"
        )
        // Nothing here reacts to the outcome of this write.
        notificationRef.setValue(notification)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_delivery, parent, false)
        return DeliveryViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeliveryViewHolder, position: Int) {
        val delivery = deliveries[position]
        holder.deliverToTextView.text = "Deliver To: ${delivery.deliverTo}"
        holder.documentNameTextView.text = "Document: ${delivery.documentName}"
        holder.addressTextView.text = "Address: ${delivery.address}"


        // Blank values show "Not available". Others are parsed and reformatted with the same
        // pattern, and text that fails to parse is shown raw inside "Invalid format".
        val createdTime = if (delivery.createdDateTime.isNullOrBlank()) {
            "Created: Not available"
        } else {
            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                val date = dateFormat.parse(delivery.createdDateTime)
                if (date != null) {
                    "Created: ${dateFormat.format(date)}"
                } else {
                    "Created: Invalid format (${delivery.createdDateTime})"
                }
            } catch (e: Exception) {
                "Created: Invalid format (${delivery.createdDateTime})"
            }
        }
        holder.createdDateTimeTextView.text = createdTime

        val currentUser = FirebaseAuth.getInstance().currentUser
        val currentUserEmail = currentUser?.email
        
        // Set status text
        holder.statusTextView.text = "Status: ${delivery.status}"

        // Show/hide action based on delivery status and current user
        when {
            // Every branch sets all three buttons because recycled holders keep the visibility
            // from their previous item. Pending is checked first, and in-transit rows show "view"
            // only to the rider whose email matches.
            delivery.status == "pending" -> {
                // For pending deliveries, show accept/cancel buttons
                holder.acceptButton.visibility = View.VISIBLE
                holder.cancelButton.visibility = View.VISIBLE
                holder.viewButton.visibility = View.GONE
            }
            delivery.status == "in_transit" && delivery.riderEmail == currentUserEmail -> {
                // For in-transit deliveries assigned to current user, show view button
                holder.acceptButton.visibility = View.GONE
                holder.cancelButton.visibility = View.GONE
                holder.viewButton.visibility = View.VISIBLE
            }
            else -> {
                // For all other cases, hide all buttons
                holder.acceptButton.visibility = View.GONE
                holder.cancelButton.visibility = View.GONE
                holder.viewButton.visibility = View.GONE
            }
        }
        val newBadge = holder.itemView.findViewById<TextView>(R.id.newBadgeTextView)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        try {
            val createdDate = dateFormat.parse(delivery.createdDateTime)
            val now = Date()
            // The threshold is 600,000 ms. Created at 12:00, the badge shows at 12:09 (540,000 ms)
            // and hides at 12:11. A future time gives a negative gap and also shows it.
            if (createdDate != null && (now.time - createdDate.time) <= 10 * 60 * 1000) {
                newBadge.visibility = View.VISIBLE
            } else {
                newBadge.visibility = View.GONE
            }
        } catch (e: Exception) {
            // A missing or unparseable creation time throws, and the catch hides the badge.
            newBadge.visibility = View.GONE
        }
        // Set button click listeners
        holder.acceptButton.setOnClickListener {
            updateDeliveryStatus(delivery.id, "in_transit", delivery.riderEmail)
        }
        holder.cancelButton.setOnClickListener {
            updateDeliveryStatus(delivery.id, "cancelled", delivery.riderEmail)
        }
        holder.viewButton.setOnClickListener {
            // Start MapActivity with delivery details
            val intent = Intent(context, MapActivity::class.java).apply {
                putExtra("delivery_id", delivery.id)
                putExtra("delivery_latitude", delivery.latitude)
                putExtra("delivery_longitude", delivery.longitude)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = deliveries.size

    /**
     * Mutates the list passed to the constructor in place, then redraws every row.
     */
    fun updateDeliveries(newDeliveries: List<Delivery>) {
        deliveries.clear()
        deliveries.addAll(newDeliveries)
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list without a notify call.
     */
    fun getDeliveries(): List<Delivery> = deliveries.toList()

    /**
     * inner so the listeners can read deliveries and call the adapter's update methods.
     */
    inner class DeliveryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deliverToTextView: TextView = itemView.findViewById(R.id.deliverToTextView)
        val documentNameTextView: TextView = itemView.findViewById(R.id.documentNameTextView)
        val addressTextView: TextView = itemView.findViewById(R.id.addressTextView)
        val createdDateTimeTextView: TextView = itemView.findViewById(R.id.createdDateTimeTextView)
        val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)
        val acceptButton: MaterialButton = itemView.findViewById(R.id.acceptButton)
        val cancelButton: MaterialButton = itemView.findViewById(R.id.cancelButton)
        val viewButton: MaterialButton = itemView.findViewById(R.id.viewButton)

        init {
            // Long click listener for creation time
            createdDateTimeTextView.setOnLongClickListener {
                val position = adapterPosition
                // Position is resolved at click time. NO_POSITION during layout changes or removal
                // means there is no item to act on.
                if (position != RecyclerView.NO_POSITION) {
                    val delivery = deliveries[position]
                    updateDeliveryCreationTime(delivery.id)
                }
                true
            }

            // Accept button click
            acceptButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val delivery = deliveries[position]
                    updateDeliveryStatus(delivery.id, "in_transit", delivery.riderEmail)
                }
            }

            // Cancel button click
            cancelButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val delivery = deliveries[position]
                    updateDeliveryStatus(delivery.id, "cancelled", delivery.riderEmail)
                }
            }
        }
    }
}
