/*
 * Shows the signed-in rider's stored profile, the number of their deliveries and the share
 * delivered, and offers logout. onCreate starts two independent reads: users/<uid> for the text
 * fields and a deliveries query by rider email for the statistics. Each read fills its own views
 * when it returns, in whichever order they arrive. When nobody is signed in, neither read runs and
 * the views keep their layout text.
 */
package com.example.deliveryappservices

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlin.math.roundToInt

class ProfileActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var database: FirebaseDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // Initialize Firebase
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance()

        // Setup toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Profile"

        // The statistics need an email as well; an account without one gets the profile fields but
        // no counts.
        auth.currentUser?.let { user ->
            showProfile(user.uid)
            user.email?.let { showDeliveryStatistics(it) }
        }

        // Logout leaves a task that holds only the welcome screen.
        findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener {
            auth.signOut()
            startActivity(Intent(this, WelcomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }

    private fun showProfile(uid: String) {
        database.reference.child("users").child(uid)
            .get()
            .addOnSuccessListener { snapshot ->
                fun field(name: String) = snapshot.child(name).getValue(String::class.java) ?: ""
                findViewById<TextView>(R.id.nameText).text = "Name: ${field("name")}"
                findViewById<TextView>(R.id.emailText).text = "Email: ${field("email")}"
                findViewById<TextView>(R.id.phoneText).text = "Phone: ${field("phone")}"
                findViewById<TextView>(R.id.roleText).text = "Role: ${field("role")}"
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Error loading profile: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun showDeliveryStatistics(email: String) {
        // The same query as the dashboard's counters.
        database.reference.child("deliveries")
            .orderByChild("riderEmail")
            .equalTo(email.trim().lowercase())
            .get()
            .addOnSuccessListener { snapshot ->
                val statuses = snapshot.children.map { it.child("status").getValue(String::class.java) }
                val delivered = statuses.count { it == "delivered" }
                // Example: 3 deliveries with 2 delivered gives 2 × 100.0 / 3 = 66.67, rounded to
                // 67; no deliveries gives 0 instead of dividing by zero.
                val rate = if (statuses.isEmpty()) 0 else (delivered * 100.0 / statuses.size).roundToInt()
                findViewById<TextView>(R.id.totalDeliveriesText).text = "Total Deliveries: ${statuses.size}"
                findViewById<TextView>(R.id.completionRateText).text = "Completion Rate: $rate%"
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Error loading statistics: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
