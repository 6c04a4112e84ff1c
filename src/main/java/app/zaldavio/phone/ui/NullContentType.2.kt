package app.zaldavio.phone.ui

import app.zaldavio.transport.DiscoveredDevice

/**
 * Every device gets a null content type, so all rows share one type.
 */
object NullContentType : Function1<DiscoveredDevice, Any?> {
                    override fun invoke(p1: DiscoveredDevice): Any? {
                        return null
                    }
                }
