// Stand-in for the Pilik helmet HUD accessory: offers the accessory setup service, reports its
// firmware version and its 16-byte display config when read, and records and applies config writes.
package app.zaldavio.stubs

import java.util.UUID

class PilikStub(
    /** The display config frame the accessory holds (16 bytes, kind byte 0x11). */
    config: ByteArray = configFrame(brightness = 80),
    /** productId, major, minor, patch and the build id. */
    private val firmware: IntArray = intArrayOf(3, 0, 12, 3),
    private val buildId: Long = 20_417,
    name: String = "Pilik-HUD 3F2A",
    address: String = "D0:3F:2A:11:40:07",
) : FakePeripheral(address, name, listOf(SERVICE)) {
    /** The config now applied. */
    var config: ByteArray = config.copyOf()
        private set
    /** Config frames the accessory took, in order. */
    val applied: MutableList<ByteArray> = mutableListOf()

    init {
        service(SERVICE, CONFIG to (READ or WRITE or WRITE_NR), FW_VERSION to READ)
    }

    override fun onRead(uuid: UUID): ByteArray? = when (uuid) {
        CONFIG -> config.copyOf()
        FW_VERSION -> firmware.map { it.toByte() }.toByteArray() +
            ByteArray(4) { (buildId shr (8 * it)).toByte() }
        else -> null
    }

    /** A frame of the wrong size or kind is ignored, as the accessory does. */
    override fun onWrite(uuid: UUID, value: ByteArray) {
        if (uuid == CONFIG && value.size == 16 && value[0] == 0x11.toByte()) {
            config = value.copyOf()
            applied += value.copyOf()
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("a2af2401-0001-4c4c-9dc1-0000c0ffee00")
        val CONFIG: UUID = UUID.fromString("a2af2401-0004-4c4c-9dc1-0000c0ffee00")
        val FW_VERSION: UUID = UUID.fromString("a2af2401-0005-4c4c-9dc1-0000c0ffee00")

        /** `[0x11, mode, brightness, displayFlags, helmetLeds, left, right, ledFlags2, mountFlags, 0…]`. */
        fun configFrame(
            mode: Int = 0, brightness: Int, displayFlags: Int = 0, helmetLeds: Int = 0,
            left: Int = 10, right: Int = 10, ledFlags2: Int = 0, mountFlags: Int = 0,
        ): ByteArray = byteArrayOf(0x11, mode.toByte(), brightness.toByte(), displayFlags.toByte(), helmetLeds.toByte(),
            left.toByte(), right.toByte(), ledFlags2.toByte(), mountFlags.toByte()) + ByteArray(7)
    }
}
