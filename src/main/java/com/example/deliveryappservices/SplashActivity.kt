/*
 * Routes the app at launch. Without a signed-in Firebase user it opens LoginActivity; with one, it
 * reads that user's status under users/<uid> in the database. Only a status of exactly "approved"
 * leads to RiderActivity, while any other value, a missing value or a failed read ends at login.
 * Both destinations clear the task and finish this activity, so Back never returns here.
 */
package com.example.deliveryappservices

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class SplashActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var database: FirebaseDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize Firebase
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance()
        
        // Check if user is already logged in
        if (auth.currentUser != null) {
            // User is already logged in, check their status
            checkUserStatus()
        } else {
            // No user logged in, show login
            startLoginActivity()
        }
    }

    private fun checkUserStatus() {
        // Re-reads the nullable current user so the code below has a non-null uid; if the user is
        // null, login opens and the method returns.
        val currentUser = auth.currentUser ?: run {
            startLoginActivity()
            return
        }
        
        database.reference.child("users")
            .child(currentUser.uid)
            .get()
            .addOnSuccessListener { snapshot ->
                val status = snapshot.child("status").getValue(String::class.java) ?: "pending"
                
                if (status == "approved") {
                    // User is approved, start rider activity
                    startRiderActivity()
                } else {
                    // User is not approved, show message and go to login
                    Toast.makeText(this, "Your account is pending admin approval.", Toast.LENGTH_LONG).show()
                    // Signing out makes the next launch start at login instead of rechecking this
                    // same session.
                    auth.signOut()
                    startLoginActivity()
                }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Error checking user status: ${e.message}", Toast.LENGTH_SHORT).show()
                startLoginActivity()
            }
    }

    private fun startLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    private fun startRiderActivity() {
        startActivity(Intent(this, RiderActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
