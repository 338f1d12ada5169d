/*
 * Landing screen whose two buttons open LoginActivity or RegistrationActivity. It starts them
 * without finishing or clearing the task, so pressing Back from either screen returns here.
 */
package com.example.deliveryappservices

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val btnSignIn = findViewById<MaterialButton>(R.id.btnSignIn)
        val btnSignUp = findViewById<MaterialButton>(R.id.btnSignUp)

        btnSignIn.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        btnSignUp.setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
        }
    }
}
