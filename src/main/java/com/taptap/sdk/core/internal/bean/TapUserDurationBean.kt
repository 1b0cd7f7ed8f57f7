/*
 * Serializable duration for one userId; duration is mutable and starts at zero.
 */
package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.Serializable

@Serializable
data class TapUserDurationBean(val userId: String, var duration: Long = 0) {
}
