/*
 * Maps a list index to a content type by applying contentType to the device at that position in
 * items.
 */
package app.zaldavio.phone.ui

import app.zaldavio.transport.DiscoveredDevice

class ItemContentType(private val contentType: ((DiscoveredDevice) -> Any?), private val items: List<DiscoveredDevice>) : Function1<Int, Any?> {
                    override fun invoke(p1: Int): Any? {
                        // An index outside items throws.
                        val item = items[p1]
                        return contentType.invoke(item)
                    }
                }
