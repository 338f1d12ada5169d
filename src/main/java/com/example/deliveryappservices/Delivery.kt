/*
 * Immutable record of one delivery as read from the database, with every field held as a string.
 */
package com.example.deliveryappservices

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Delivery(
    val id: String = "",
    val description: String = "",
    val status: String = "",
    val riderEmail: String = "",
    val deliverTo: String = "",
    val documentName: String = "",
    val address: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val createdDateTime: String = "",
    val assignmentStatus: String = ""
) : Parcelable
