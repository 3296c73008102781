/*
 * Supplies a content-type function that ignores its item and always returns null.
 */
package place.gn.messenger.ui.screens

internal val ChatScreenDefaultContentType: (Any?) -> Nothing? = { _ -> null }
