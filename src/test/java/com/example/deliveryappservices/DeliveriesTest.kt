/*
 * Checks AvailableDeliveriesActivity: which deliveries it lists and in what order, the empty state
 * and the time warning, and what accept, cancel, long press and view write or start. Each test
 * seeds deliveries first; open then signs the rider in and builds the screen, so the first data
 * read already holds them. row finds the on-screen view for a delivery id so its buttons can be
 * clicked. field reads a single value back from the database once the action's callbacks have been
 * idled.
 */
package com.example.deliveryappservices

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class DeliveriesTest : AppTest() {
    /**
     * The same pattern the created times are written and parsed in, with minute precision only.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private lateinit var emptyState: View
    private lateinit var list: RecyclerView
    private lateinit var screen: ActivityController<AvailableDeliveriesActivity>

    @Test
    fun listShowsTheRidersOpenDeliveriesNewestFirst() {
        addDelivery("old", "pending", fields = arrayOf("createdDateTime" to "2026-01-01 10:00"))
        addDelivery("new", "in_transit", fields = arrayOf("createdDateTime" to format.format(Date())))
        addDelivery("done", "delivered", fields = arrayOf("createdDateTime" to "2026-01-03 10:00"))
        addDelivery("theirs", "pending", "other@example.com")
        open()
        // done is delivered and theirs belongs to another rider, so only two remain; new was
        // created just now, so it sorts first and alone gets the new badge.
        assertEquals(listOf("new", "old"), (list.adapter as DeliveryAdapter).getDeliveries().map { it.id })
        assertEquals(View.VISIBLE, row("new").findViewById<View>(R.id.newBadgeTextView).visibility)
        assertEquals(View.GONE, row("old").findViewById<View>(R.id.newBadgeTextView).visibility)
    }

    @Test
    fun noDeliveriesShowTheEmptyStateAndBadTimesAWarning() {
        // The only delivery belongs to another rider, yet its bad time still raises the warning,
        // so the time check covers more than the listed rows.
        addDelivery("theirs", "pending", "other@example.com", "createdDateTime" to "yesterday")
        open()
        assertEquals(View.VISIBLE, emptyState.visibility)
        assertEquals("Some deliveries have invalid creation times. Check logs for details.",
            ShadowToast.getTextOfLatestToast())

        // A closed screen stops following the deliveries.
        screen.destroy()
        addDelivery("mine", "pending")
        idle()
        assertEquals(View.VISIBLE, emptyState.visibility)
    }

    @Test
    fun acceptAndCancelUpdateTheDeliveryAndNotify() {
        // Stored with a leading space and capitals; accept still applies and rewrites riderEmail
        // in the normalised form.
        addDelivery("a", "pending", " Rina@Example.com")
        addDelivery("c", "pending")
        open()
        row("a").findViewById<View>(R.id.acceptButton).performClick()
        idle()
        row("c").findViewById<View>(R.id.cancelButton).performClick()
        idle()
        assertEquals(listOf("in_transit", RIDER), listOf("status", "riderEmail").map { field("a", it) })
        assertEquals("cancelled", field("c", "status"))
        val notifications = database.child("notifications").get().result.children.map {
            it.child("message").getValue(String::class.java)
        }
        // One notification per action, in the order performed, with the new status in the message.
        assertEquals(listOf("Delivery a was in_transit by $RIDER", "Delivery c was cancelled by $RIDER"), notifications)
    }

    @Test
    fun longPressOnTheCreatedTimeWritesNow() {
        addDelivery("x", "pending", fields = arrayOf("createdDateTime" to "2026-01-01 10:00"))
        open()
        row("x").findViewById<View>(R.id.createdDateTimeTextView).performLongClick()
        idle()
        val written = format.parse(field("x", "createdDateTime")!!)!!
        // The written time has minute precision, so it can trail the clock by up to a minute; two
        // minutes leaves room for that.
        assertTrue(abs(System.currentTimeMillis() - written.time) < 2 * 60 * 1000)
    }

    @Test
    fun viewOnAnInTransitRowOpensTheMap() {
        addDelivery("t", "in_transit")
        open()
        row("t").findViewById<View>(R.id.viewButton).performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MapActivity::class.java.name, next.component!!.className)
        // The map receives the delivery id as the delivery_id extra.
        assertEquals("t", next.getStringExtra("delivery_id"))
    }

    private fun open() {
        signIn(RIDER)
        // The controller is kept so a test can destroy the screen later.
        screen = Robolectric.buildActivity(AvailableDeliveriesActivity::class.java).setup()
        val activity = screen.get()
        // Lets the first database read reach the adapter before the views are looked up.
        idle()
        emptyState = activity.findViewById(R.id.emptyStateContainer)
        list = activity.findViewById(R.id.deliveriesRecyclerView)
    }

    private fun row(id: String): View {
        // Gives -1 when the id is not in the adapter; findViewHolderForAdapterPosition then
        // returns null and the !! fails.
        val position = (list.adapter as DeliveryAdapter).getDeliveries().indexOfFirst { it.id == id }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun field(id: String, name: String) =
        database.child("deliveries/$id/$name").get().result.getValue(String::class.java)
}
