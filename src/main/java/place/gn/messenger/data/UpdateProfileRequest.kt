/*
 * Serializable pair of a required name and an avatar color that defaults to null when omitted.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(val name: String, val avatarColor: String? = null)
