/*
 * Serializable record of a version code, version name and url; notes defaults to null when absent
 * from input.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val notes: String? = null)
