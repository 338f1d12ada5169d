/*
 * Creates a rider account and its pending users record, then sends the rider to the sign-in
 * screen. register checks the form, creates the auth account and writes users/<uid> with role
 * rider and status pending. It then signs out and opens LoginActivity. The record write starts
 * only after the account exists, because it is keyed by the new uid. Each failed step shows a
 * toast and keeps the form open.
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

class RegistrationActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var database: FirebaseDatabase
    private lateinit var nameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var confirmPasswordInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // Initialize Firebase
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance()

        nameInput = findViewById(R.id.nameInput)
        emailInput = findViewById(R.id.emailInput)
        phoneInput = findViewById(R.id.phoneInput)
        passwordInput = findViewById(R.id.passwordInput)
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput)

        findViewById<MaterialButton>(R.id.btnRegister).setOnClickListener {
            register()
        }

        // Going to login finishes this screen, so Back from there does not return to the form.
        findViewById<TextView>(R.id.loginPrompt).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun register() {
        val name = nameInput.text.toString().trim()
        val email = emailInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        // Unlike the other fields, the passwords are not trimmed.
        val password = passwordInput.text.toString()
        val confirmPassword = confirmPasswordInput.text.toString()

        // Emptiness is checked after trimming, so a field holding only spaces counts as empty,
        // except the two passwords.
        if (listOf(name, email, phone, password, confirmPassword).any { it.isEmpty() }) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
            return
        }
        // Exact comparison; e.g. "secret1" against "other1" stops here, before any account is
        // created.
        if (password != confirmPassword) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show()
            return
        }

        auth.createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                // New riders wait as "pending" until an admin approves them.
                val user = mapOf(
                    "name" to name,
                    "email" to email,
                    "phone" to phone,
                    "role" to "rider",
                    "status" to "pending"
                )
                // The record is keyed by the uid FirebaseAuth has just issued, the same key
                // LoginActivity reads the status from.
                database.reference.child("users")
                    .child(result.user!!.uid)
                    .setValue(user)
                    .addOnSuccessListener {
                        Toast.makeText(this, "Registration successful. Your account is waiting for admin approval.", Toast.LENGTH_LONG).show()
                        // Creating the account signed it in; it may sign in only once approved.
                        auth.signOut()
                        // A plain start without task flags; finish removes this screen from behind
                        // it.
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Error saving user: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Registration failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
