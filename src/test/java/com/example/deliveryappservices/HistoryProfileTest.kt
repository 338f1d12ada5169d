/*
 * Checks the history and profile screens against one seeded set: d1 and d2 are delivered for the
 * rider, with d2 created later, d3 is in transit, and d4 was delivered by another rider. History
 * must list d2 then d1. The profile must show the stored fields and three deliveries at 67%, and
 * its logout must lead to the welcome screen.
 */
package com.example.deliveryappservices

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HistoryProfileTest : AppTest() {
    @Before
    fun seed() {
        addDelivery("d1", "delivered", fields = arrayOf("createdDateTime" to "2026-01-01 10:00"))
        addDelivery("d2", "delivered", fields = arrayOf("createdDateTime" to "2026-01-02 10:00"))
        addDelivery("d3", "in_transit")
        addDelivery("d4", "delivered", "other@example.com")
    }

    @Test
    fun historyListsTheRidersDeliveredNewestFirst() {
        signIn(RIDER)
        val history = Robolectric.buildActivity(DeliveryHistoryActivity::class.java).setup().get()
        idle()
        val list = history.findViewById<RecyclerView>(R.id.historyRecyclerView)
        // d3 is not delivered and d4 belongs to another rider, so only d2 and d1 remain, newest
        // first.
        assertEquals(listOf("d2", "d1"), (list.adapter as DeliveryAdapter).getDeliveries().map { it.id })
        assertEquals(View.GONE, history.findViewById<View>(R.id.emptyStateContainer).visibility)

        // A rider with no deliveries gets the empty state.
        signIn("nobody@example.com")
        val closed = Robolectric.buildActivity(DeliveryHistoryActivity::class.java).setup()
        idle()
        assertEquals(View.VISIBLE, closed.get().findViewById<View>(R.id.emptyStateContainer).visibility)
        // A closed screen stops following the deliveries.
        closed.destroy()
        // This would make the list non-empty if the destroyed screen were still listening.
        addDelivery("d5", "delivered", "nobody@example.com")
        idle()
        assertEquals(View.VISIBLE, closed.get().findViewById<View>(R.id.emptyStateContainer).visibility)
    }

    @Test
    fun profileShowsTheRiderAndLogsOut() {
        signIn(RIDER)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        idle()
        val shown = listOf(R.id.nameText, R.id.emailText, R.id.phoneText, R.id.roleText,
            R.id.totalDeliveriesText, R.id.completionRateText).map { profile.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Name: Rider", "Email: $RIDER", "Phone: 0812", "Role: rider",
            "Total Deliveries: 3", "Completion Rate: 67%"), shown)

        profile.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(auth.currentUser)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK is set, so the task is emptied before the welcome screen starts.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        signIn("nobody@example.com")
        val none = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        idle()
        // No deliveries takes the zero branch instead of dividing by zero.
        assertEquals("Completion Rate: 0%", none.findViewById<TextView>(R.id.completionRateText).text.toString())
    }
}
