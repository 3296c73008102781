package place.gn.messenger.data

/** Capability string for end-to-end encrypted media. */
const val E2EE_MEDIA_CAP = "e2ee-media-v1"
