/*
 * Checks where the launcher entry leads. With nobody signed in, it leads to login; an approved
 * rider goes to the dashboard; a pending rider goes back to login with a toast and is signed out.
 * launch starts whatever activity the manifest's launcher intent names, then returns the first
 * activity that one starts after the main looper is idled.
 */
package com.example.deliveryappservices

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class AppStartTest : AppTest() {
    /** The start command runs this one alone. */
    @Test
    fun launcherOpensLoginWhenNobodySignedIn() {
        val shown = launch()
        println("Showing: $shown")
        assertEquals(LoginActivity::class.java.name, shown)
    }

    @Test
    fun signedInUserIsRoutedByStatus() {
        signIn("approved@example.com")
        assertEquals(RiderActivity::class.java.name, launch())

        // Signing in a second account replaces the first as the current user.
        signIn("waiting@example.com", status = "pending")
        assertEquals(LoginActivity::class.java.name, launch())
        assertEquals("Your account is pending admin approval.", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)
    }

    /** Starts what the manifest's launcher intent resolves to and gives the activity it leads to. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(): String? {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup()
        idle()
        // Null if the launcher activity started nothing.
        return nextStartedActivity()
    }
}
