package com.pelvitia.garmin.sendpoi.model

import kotlinx.serialization.Serializable

/**
 * The point sent to the watch, as typed in the form: encoded to JSON with name, latitude and
 * longitude.
 */
@Serializable
data class POI(
    val name: String,
    val latitude: String,
    val longitude: String
)
