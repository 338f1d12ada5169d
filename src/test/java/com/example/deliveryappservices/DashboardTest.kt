/*
 * Checks the rider dashboard's three counters and its navigation. openDashboard seeds six
 * deliveries, five of them for the signed-in rider, opens RiderActivity and idles so the first
 * counts arrive. The tests read the counter texts in the order completed, active, in transit.
 */
package com.example.deliveryappservices

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class DashboardTest : AppTest() {
    private lateinit var dashboard: Activity

    @Before
    fun openDashboard() {
        signIn(RIDER)
        addDelivery("d1", "delivered")
        addDelivery("d2", "delivered")
        addDelivery("d3", "pending")
        addDelivery("d4", "in_transit")
        addDelivery("d5", "cancelled")
        addDelivery("d6", "pending", "other@example.com")
        dashboard = Robolectric.buildActivity(RiderActivity::class.java).setup().get()
        idle()
    }

    @Test
    fun countsFollowTheRidersDeliveries() {
        // d1 and d2 are delivered, d3 is the only active one and d4 is in transit; d5, which is
        // cancelled, and d6, which belongs to another rider, are counted nowhere.
        assertEquals(listOf("2", "1", "1"), counts())
        // Added after the screen opened, so the changed count shows that the counters follow live
        // data.
        addDelivery("d7", "pending")
        idle()
        assertEquals(listOf("2", "2", "1"), counts())
    }

    @Test
    fun bottomBarAndMapButtonOpenTheirScreens() {
        val navigation = dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        for ((item, screen) in listOf(
            R.id.navigation_deliveries to AvailableDeliveriesActivity::class.java,
            R.id.navigation_history to DeliveryHistoryActivity::class.java,
            R.id.navigation_profile to ProfileActivity::class.java
        )) {
            // Setting the selected item fires the navigation listener, which starts that screen.
            navigation.selectedItemId = item
            assertEquals(screen.name, nextStartedActivity())
        }
        dashboard.findViewById<View>(R.id.fabMap).performClick()
        assertEquals(MapActivity::class.java.name, nextStartedActivity())
    }

    private fun counts() = listOf(R.id.completedDeliveriesCount, R.id.activeDeliveriesCount, R.id.inTransitDeliveriesCount)
        .map { dashboard.findViewById<TextView>(it).text.toString() }
}
