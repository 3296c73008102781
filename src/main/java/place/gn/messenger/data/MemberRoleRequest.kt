/*
 * Wraps one role string for kotlinx.serialization; any string is accepted, since nothing here
 * checks it.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class MemberRoleRequest(val role: String)
