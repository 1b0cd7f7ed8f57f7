/*
 * Serializable trio of URL strings under the keys webview, browser and uri, each left empty when
 * its key is absent.
 */
package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Url(
  @SerialName("webview")
  val webViewUrl: String = "",
  @SerialName("browser")
  val browserUrl: String = "",
  @SerialName("uri")
  val tapUri: String = ""
)
