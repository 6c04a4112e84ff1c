/*
 * Maps a list index to a key by applying key to the device at that position in items.
 */
package app.zaldavio.phone.ui

import app.zaldavio.transport.DiscoveredDevice

class ItemKey(private val key: ((DiscoveredDevice) -> Any), private val items: List<DiscoveredDevice>) : Function1<Int, Any> {
                    override fun invoke(p1: Int): Any {
                        val item = items[p1]
                        // The result cannot be null.
                        return key.invoke(item)
                    }
                }
