/*
 * Turns on offline disk persistence for Firebase Realtime Database at app start, before any
 * database use.
 */
package com.example.deliveryappservices

import android.app.Application
import com.google.firebase.database.FirebaseDatabase

class DeliveryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize Firebase with persistence
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    }
}
