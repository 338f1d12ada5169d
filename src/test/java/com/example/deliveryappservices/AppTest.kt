/*
 * Shared base for the Robolectric tests. It resets sign-in and data before each test and provides
 * helpers to seed riders and deliveries, run queued main-thread work and read which activity was
 * started. Subclass @Before methods run after resetApp, so their seeding lands in the cleared
 * database.
 */
package com.example.deliveryappservices

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import osrm.RouteServer

/** Each test starts with an empty database, nobody signed in, and the route server stand-in running. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Getters, so each use asks for the current instance instead of holding one.
     */
    protected val database get() = FirebaseDatabase.getInstance().reference
    protected val auth get() = FirebaseAuth.getInstance()

    @Before
    fun resetApp() {
        auth.signOut()
        // Setting the root to null removes every node, users and deliveries alike.
        database.setValue(null)
        System.setProperty("osrm.base.url", RouteServer.baseUrl)
    }

    /** Signs a rider in, registering the email first when it is new; `users/<uid>` gets [status]. */
    protected fun signIn(email: String, status: String = "approved"): String {
        // isSuccessful is read at once, without waiting: an existing account with this password
        // signs in, otherwise a new account is created.
        val task = auth.signInWithEmailAndPassword(email, PASSWORD).takeIf { it.isSuccessful }
            ?: auth.createUserWithEmailAndPassword(email, PASSWORD)
        val uid = task.result.user!!.uid
        // Written on every call, so calling again with another status replaces the old one.
        database.child("users/$uid").setValue(
            mapOf("name" to "Rider", "email" to email, "phone" to "0812", "role" to "rider", "status" to status)
        )
        return uid
    }

    protected fun addDelivery(id: String, status: String, riderEmail: String = RIDER, vararg fields: Pair<String, String>) {
        // The pairs in fields come after the defaults, so a field such as address replaces the
        // default "Street <id>".
        database.child("deliveries/$id").setValue(
            mapOf("status" to status, "riderEmail" to riderEmail, "address" to "Street $id") + fields
        )
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call takes the next queued start, so a second call sees the one after it, and null once
     * none are left.
     */
    protected fun nextStartedActivity(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    companion object {
        const val PASSWORD = "secret1"
        const val RIDER = "rina@example.com"
    }
}
