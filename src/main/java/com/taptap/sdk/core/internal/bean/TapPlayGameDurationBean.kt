/*
 * Serializable device duration, default -1, plus a mutable per-user duration list that starts
 * empty.
 */
package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.Serializable

@Serializable
data class TapPlayGameDurationBean(
  var deviceDuration: Long = -1,
  val userDuration: MutableList<TapUserDurationBean> = ArrayList()
)
