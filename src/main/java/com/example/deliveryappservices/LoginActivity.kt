/*
 * Signs a rider in with email and password and admits only accounts whose users record says
 * approved. signIn checks the fields, asks FirebaseAuth to sign in, then reads users/<uid>. An
 * approved status opens RiderActivity in a fresh task; any other status signs the account straight
 * back out. Each failure shows a short toast and leaves this screen open.
 */
package com.example.deliveryappservices

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class LoginActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var database: FirebaseDatabase
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Initialize Firebase
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance()

        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)

        findViewById<MaterialButton>(R.id.btnSignIn).setOnClickListener {
            signIn()
        }

        // Registration opens on top of this screen without finishing it.
        findViewById<TextView>(R.id.registerPrompt).setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
        }
    }

    private fun signIn() {
        // The email is trimmed but the password is taken exactly as typed, so spaces in it count.
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // Stops before any network call, so nothing is signed in.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show()
            return
        }

        auth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                // Only an approved account gets in, as SplashActivity decides on launch.
                database.reference.child("users")
                    .child(result.user!!.uid)
                    .get()
                    .addOnSuccessListener { snapshot ->
                        val status = snapshot.child("status").getValue(String::class.java) ?: "pending"

                        if (status == "approved") {
                            startActivity(Intent(this, RiderActivity::class.java).apply {
                                // Clearing the task means Back from the dashboard cannot return to
                                // this screen.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            })
                            finish()
                        } else {
                            Toast.makeText(this, "Your account is pending admin approval.", Toast.LENGTH_LONG).show()
                            // Authentication already succeeded at this point, so the session is
                            // ended here to avoid leaving an unapproved user signed in.
                            auth.signOut()
                        }
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Error checking user status: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Login failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
