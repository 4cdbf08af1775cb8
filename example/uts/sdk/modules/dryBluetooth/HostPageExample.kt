/*
 * Runs the module's bridge-facing ...ByJs functions in a page's order, from the permission request
 * through adapter, scan, connection, discovery, notify, read, write and disconnect, and prints
 * every callback's arguments. TestPeripheral supplies the host activity, granted permissions,
 * advertisement and GATT table, and page wraps a label into a UTSCallback that prints through
 * show. The listeners are registered before the adapter opens, so events raised by the later calls
 * have somewhere to go.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.dryBluetooth.TestPeripheral.ADDRESS
import uts.sdk.modules.dryBluetooth.TestPeripheral.CHARACTER_ID
import uts.sdk.modules.dryBluetooth.TestPeripheral.SERVICE_ID

/**
 * Plays the host app's page: calls the module's ...ByJs exports as the JavaScript bridge does and
 * prints each answer, against the peripheral that the tests use. Run it with
 * `mvn -q test -Dtest=HostPageExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostPageExample {
	/**
	 * Result objects are printed field by field; anything else, null included, goes through
	 * toString, which Kotlin turns into "null" for null.
	 */
	private fun show(value: Any?): String = when (value) {
		is DryBleDevice -> "${value.deviceId} name=${value.name} rssi=${value.rssi} advertisData=${value.advertisData} " +
			"services=${value.advertisServiceUUIDs} localName=${value.localName}"
		is DryBleServiceArray -> value.services.joinToString { "${it.uuid} primary=${it.isPrimary}" }
		is DryBleCharacterArray -> value.characters.joinToString {
			"${it.uuid} read=${it.read} write=${it.write} notify=${it.notify} indicate=${it.indicate}"
		}
		else -> value.toString()
	}

	/** A page's JavaScript function that prints what it is called with. */
	private fun page(label: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?) = println("$label: ${args.joinToString(" ") { show(it) }}")
	}

	@Test
	fun run() {
		TestPeripheral.startHost("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
		TestPeripheral.serve()
		dry_ble_request_android_permissionByJs(page("permission"))
		dry_ble_on_adapter_state_changeByJs(page("adapter state changed"))
		dry_ble_on_device_foundByJs(page("device found"))
		dry_ble_on_connect_state_changeByJs(page("connection changed"))
		dry_ble_on_character_value_changeByJs(page("value"))
		dry_ble_open_adapterByJs(page("open adapter"))
		dry_ble_start_scan_devicesByJs(utsArrayOf(), true, false, false, "balanced", page("start scan"))
		// advertise calls the scan callbacks directly, so "device found" prints before the scan
		// stops.
		TestPeripheral.advertise()
		dry_ble_stop_scan_devicesByJs()
		println("scanning: ${dry_ble_is_scanningByJs()}")
		dry_ble_connect_deviceByJs(ADDRESS, 10000, false, page("connect"))
		dry_ble_discover_servicesByJs(ADDRESS, page("services"))
		dry_ble_discover_charactersByJs(ADDRESS, SERVICE_ID, page("characteristics"))
		dry_ble_notify_characterByJs(ADDRESS, SERVICE_ID, CHARACTER_ID, page("notify"))
		TestPeripheral.notifyValue(0x10, 0x20)
		// The tests show a read answering only a code, with the value itself going to the "value"
		// listener, so 0x2A prints there as 42.
		TestPeripheral.character.value = byteArrayOf(0x2A)
		dry_ble_read_character_valueByJs(ADDRESS, SERVICE_ID, CHARACTER_ID, page("read"))
		dry_ble_write_character_valueByJs(ADDRESS, SERVICE_ID, CHARACTER_ID, "write", utsArrayOf(1, 2, 255), page("write"))
		dry_ble_disconnect_deviceByJs(ADDRESS, 10000, page("disconnect"))
		dry_ble_close_adapterByJs()
	}
}
