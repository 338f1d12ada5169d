/*
 * Drives the welcome, registration and login screens through their real views and checks what they
 * write, show and start. submit builds a screen, types into its fields, clicks its button and
 * idles the main looper so the auth and database callbacks finish before the asserts. register and
 * logIn only supply the field ids for their screen. nextStartedActivity takes one started intent
 * at a time, so each assertion consumes the intent it checks.
 */
package com.example.deliveryappservices

import android.app.Activity
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    @Test
    fun welcomeOpensSignInAndSignUp() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The click only records the start; the intent stays queued until nextStartedActivity
        // reads it.
        welcome.findViewById<View>(R.id.btnSignIn).performClick()
        assertEquals(LoginActivity::class.java.name, nextStartedActivity())
        welcome.findViewById<View>(R.id.btnSignUp).performClick()
        assertEquals(RegistrationActivity::class.java.name, nextStartedActivity())
    }

    @Test
    fun registeredRidersWaitSignedOutForApproval() {
        // Two riders in turn, to check that the second registration does not replace the first
        // record.
        for (email in listOf("ana@example.com", "budi@example.com")) {
            register(email, PASSWORD, PASSWORD, "0812")
            // Registration signs the new account out again, so nobody is signed in after each
            // pass.
            assertNull(auth.currentUser)
            assertEquals(LoginActivity::class.java.name, nextStartedActivity())
        }
        val users = database.child("users").get().result.children.toList()
        // Sorted so that the order of the users children does not affect the comparison.
        assertEquals(listOf("ana@example.com", "budi@example.com"),
            users.mapNotNull { it.child("email").getValue(String::class.java) }.sorted())
        for (user in users) {
            assertEquals("pending", user.child("status").getValue(String::class.java))
            assertEquals("rider", user.child("role").getValue(String::class.java))
        }

        // Mismatched passwords and an empty phone are each refused before any account is made.
        register("cita@example.com", PASSWORD, "other1", "0812")
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
        register("dedi@example.com", PASSWORD, PASSWORD, "")
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
        for (email in listOf("cita@example.com", "dedi@example.com")) {
            // No account exists for either email, so signing in fails, and the users node still
            // holds only the first two records.
            assertFalse(auth.signInWithEmailAndPassword(email, PASSWORD).isSuccessful)
        }
        assertEquals(2, database.child("users").get().result.children.count())
    }

    @Test
    fun onlyApprovedRidersSignIn() {
        // The helper leaves the last account signed in, hence the signOut before logging in
        // through the screen.
        signIn("approved@example.com")
        signIn("pending@example.com", status = "pending")
        auth.signOut()

        logIn("approved@example.com", PASSWORD)
        assertEquals(RiderActivity::class.java.name, nextStartedActivity())

        auth.signOut()
        logIn("pending@example.com", PASSWORD)
        assertEquals("Your account is pending admin approval.", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)
        // A refused rider opens no other screen.
        assertNull(nextStartedActivity())

        // An empty password stops at the field check, before any sign-in is attempted.
        logIn("approved@example.com", "")
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)

        logIn("approved@example.com", "wrong-password")
        assertEquals("Login failed: The email or password is incorrect.", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)
        assertNull(nextStartedActivity())
    }

    private fun register(email: String, password: String, confirmation: String, phone: String) = submit(
        RegistrationActivity::class.java, R.id.btnRegister,
        R.id.nameInput to "Rider", R.id.emailInput to email, R.id.phoneInput to phone,
        R.id.passwordInput to password, R.id.confirmPasswordInput to confirmation
    )

    private fun logIn(email: String, password: String) = submit(
        LoginActivity::class.java, R.id.btnSignIn, R.id.emailInput to email, R.id.passwordInput to password
    )

    private fun submit(screen: Class<out Activity>, button: Int, vararg fields: Pair<Int, String>) {
        val activity = Robolectric.buildActivity(screen).setup().get()
        // Each pair is a view id and its text; every id must name an EditText on the given screen.
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
        activity.findViewById<View>(button).performClick()
        idle()
    }
}
