/*
 * Describes one media track as plain values; every field is required and non-null.
 */
package com.syvonix.mop.plugins.apis.webrtc.model

data class Track(
    val contentHint: String,
    val enabled: Boolean,
    val id: String,
    val kind: String,
    val label: String,
    val muted: Boolean,
    val readyState: String,
    val streamId: String
)
