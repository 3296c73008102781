package place.gn.messenger.ui.screens

import place.gn.messenger.data.DeviceDto

// Maps a list index to the content type of the device at that index.
class DeviceItemsContentType(
    private val contentType: (DeviceDto) -> Any?,
    private val items: List<DeviceDto>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
