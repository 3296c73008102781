package place.gn.messenger.ui.screens

import place.gn.messenger.data.DeviceDto

// Yields no value for any device of the list.
object DeviceItemsNoKey : Function1<DeviceDto, Nothing?> {
    /**
     * Always null, whatever device is passed, so every device gets the same value.
     */
    override fun invoke(dto: DeviceDto): Nothing? = null
}
