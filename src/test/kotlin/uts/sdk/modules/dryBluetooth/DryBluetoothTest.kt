/*
 * Robolectric tests of the module's Kotlin entry points: each starts a fresh module and host
 * through TestPeripheral, records every answer and listener call in the lists below, and compares
 * them with the expected codes. The helpers stack the usual preconditions: scanned opens the
 * adapter, registers all four listeners and sees the peripheral once; connected then serves a GATT
 * table, connects and discovers services and characteristics. Timeouts are reached by idling the
 * main looper, where the setTimeout used here posts its timers.
 */
package uts.sdk.modules.dryBluetooth

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.ParcelUuid
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.dryBluetooth.TestPeripheral.ADDRESS
import uts.sdk.modules.dryBluetooth.TestPeripheral.CHARACTER_ID
import uts.sdk.modules.dryBluetooth.TestPeripheral.SERVICE_ID

@RunWith(RobolectricTestRunner::class)
class DryBluetoothTest {
	private val scan = "android.permission.BLUETOOTH_SCAN"
	private val connect = "android.permission.BLUETOOTH_CONNECT"
	/**
	 * Each entry point's own answer in call order: mostly string codes, Int codes from the
	 * permission calls, plus whatever extra items a test's callback adds.
	 */
	private val answers = mutableListOf<Any>()
	private val adapterStates = mutableListOf<String>()
	private val devices = mutableListOf<DryBleDevice>()
	private val connectStates = mutableListOf<Pair<String, Boolean>>()
	/**
	 * Each value-listener call as unsigned numbers, so a 0xFE byte is recorded as 254.
	 */
	private val values = mutableListOf<List<Number>>()

	/** Opens the adapter, listens to everything, and sees the peripheral in a scan. */
	private fun scanned() {
		TestPeripheral.startHost(scan, connect)
		dry_ble_on_adapter_state_change { adapterStates.add(it) }
		dry_ble_on_device_found { devices.add(it) }
		dry_ble_on_connect_state_change { id, connected -> connectStates.add(id to connected) }
		dry_ble_on_character_value_change { _, _, _, value -> values.add(value.toList()) }
		dry_ble_open_adapter { answers.add(it) }
		dry_ble_start_scan_devices(utsArrayOf(), true, false, false, "balanced") { answers.add(it) }
		// This one advertisement gives devices its first entry; the scan is then stopped, because
		// a start while scanning answers "30001".
		TestPeripheral.advertise()
		dry_ble_stop_scan_devices()
	}

	/** Connects to a peripheral whose one characteristic has these properties, and discovers it. */
	private fun connected(properties: Int = TestPeripheral.READ_WRITE_NOTIFY) {
		scanned()
		TestPeripheral.serve(properties)
		dry_ble_connect_device(ADDRESS, 0, false) { answers.add(it) }
		dry_ble_discover_services(ADDRESS) { code, _ -> answers.add(code) }
		dry_ble_discover_characters(ADDRESS, SERVICE_ID) { code, _ -> answers.add(code) }
		// Five zeros: open and start from scanned, then connect and both discoveries. Clearing
		// lets each test compare only its own answers.
		assertEquals(listOf("0", "0", "0", "0", "0"), answers)
		answers.clear()
	}

	/** The peripheral stops answering on the open connection. */
	private fun stopAnswering() = shadowOf(TestPeripheral.gatt()).setGattCallback(null)

	private fun lastPermissionRequest() = shadowOf(UTSAndroid.getUniActivity()).lastRequestedPermission

	/** The system answers the permission request, as the host activity receives it. */
	private fun answerPermissions(vararg grantResults: Int) {
		val activity = UTSAndroid.getUniActivity()!!
		// Activity.requestPermissions starts the system request as an activity for result, so its
		// intent carries the asked names; replying with RESULT_OK, those names and the grant
		// results, in the same order, reaches HostActivity as onRequestPermissionsResult.
		val request = shadowOf(activity).nextStartedActivityForResult.intent
		val answer = Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults)
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
	}

	@Test
	fun permissionsAreAskedForTheRunningApiLevel() {
		TestPeripheral.startHost()
		dry_ble_request_android_permission { answers.add(it) }
		assertArrayEquals(arrayOf(scan, connect), lastPermissionRequest().requestedPermissions)
		assertEquals(listOf<Any>(), answers)
		answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
		// Answering the request grants nothing to the application, so the permissions are granted
		// directly; the repeated request then answers 0 with no new reply, giving [0, 0].
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(scan, connect)
		dry_ble_request_android_permission { answers.add(it) }
		assertEquals(listOf<Any>(0, 0), answers)

		val runningLevel = Build.VERSION.SDK_INT
		// getSystemInfoSync reads this field, so at 30 the module asks for fine location instead;
		// finally restores the real level even if the call throws.
		ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
		try {
			dry_ble_request_android_permission { answers.add(it) }
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", runningLevel)
		}
		assertArrayEquals(arrayOf("android.permission.ACCESS_FINE_LOCATION"), lastPermissionRequest().requestedPermissions)
	}

	@Test
	fun deniedPermissionsAnswerMinusTwoOrWithoutAskingAgainMinusThree() {
		TestPeripheral.startHost()
		shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(scan, true)
		dry_ble_request_android_permission { answers.add(it) }
		// Scan denied while a rationale would still be shown, connect granted: UTSAndroid reports
		// a partial grant and a denial without doNotAskAgain, and only -2 is recorded.
		answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
		shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(scan, false)
		dry_ble_request_android_permission { answers.add(it) }
		// Both denied and scan no longer shows a rationale, so doNotAskAgain is true and the
		// answer is -3.
		answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
		assertEquals(listOf<Any>(-2, -3), answers)
	}

	@Test
	fun iosPermissionCheckAnswersAtOnceOnAndroid() {
		TestPeripheral.startHost()
		dry_ble_check_ios_permission { answers.add(it) }
		assertEquals(listOf<Any>(0), answers)
	}

	@Test
	fun adapterStateTellsMissingBleUnopenedOffAndReady() {
		TestPeripheral.startHost()
		// Before open_adapter the state is "10001" even though startHost has the adapter on.
		assertEquals("10001", dry_ble_adapter_state())
		dry_ble_open_adapter { answers.add(it) }
		assertEquals("0", dry_ble_adapter_state())
		TestPeripheral.adapter().disable()
		assertEquals("10003", dry_ble_adapter_state())
		// The adapter is still off here, so a missing BLE feature giving "10002" wins over the off
		// state.
		shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
		assertEquals("10002", dry_ble_adapter_state())
	}

	@Test
	fun openAdapterAnswersItsStateAndFollowsTheSystemSwitch() {
		TestPeripheral.startHost()
		dry_ble_on_adapter_state_change { adapterStates.add(it) }
		dry_ble_open_adapter { answers.add(it) }
		// switchAdapter broadcasts the change and idles the main looper, so the module's receiver
		// has run before the next line.
		TestPeripheral.switchAdapter(false)
		TestPeripheral.switchAdapter(true)
		dry_ble_off_adapter_state_change()
		TestPeripheral.switchAdapter(false)
		// The open callback answers once; switches go only to the listener, which hears off and on
		// but not the switch after off_adapter_state_change.
		assertEquals(listOf<Any>("0"), answers)
		assertEquals(listOf("10003", "0"), adapterStates)
	}

	@Test
	fun adapterGoingOffReportsTheLostConnectionOrEndsAPendingDisconnectOrConnect() {
		connected()
		// Turning off with a live connection tells the connect-state listener false; discovery
		// then answers "10003".
		TestPeripheral.switchAdapter(false)
		dry_ble_discover_services(ADDRESS) { code, _ -> answers.add(code) }
		TestPeripheral.switchAdapter(true)
		dry_ble_connect_device(ADDRESS, 0, false) { answers.add(it) }
		stopAnswering()
		// stopAnswering leaves this disconnect pending; the next switch off ends it with "0" and a
		// false state.
		dry_ble_disconnect_device(ADDRESS, 0) { answers.add(it) }
		TestPeripheral.switchAdapter(false)
		TestPeripheral.switchAdapter(true)
		TestPeripheral.serve(answers = false)
		// A peripheral that never answers leaves this connect pending; turning the adapter off
		// ends it with "-1" and another false state, unlike a timeout, which tells the listener
		// nothing.
		dry_ble_connect_device(ADDRESS, 0, false) { answers.add(it) }
		TestPeripheral.switchAdapter(false)
		assertEquals(listOf<Any>("10003", "0", "0", "-1"), answers)
		assertEquals(listOf("10003", "0", "10003", "0", "10003"), adapterStates)
		assertEquals(listOf(true, false, true, false, false), connectStates.map { it.second })
	}

	@Test
	fun closeAdapterTellsTheListenerAndStopsFollowingTheSystem() {
		scanned()
		dry_ble_start_scan_devices(utsArrayOf(), false, false, false, "balanced") { answers.add(it) }
		dry_ble_close_adapter()
		assertEquals(0, shadowOf(TestPeripheral.adapter().bluetoothLeScanner).activeScans.size)
		TestPeripheral.switchAdapter(false)
		// Only the close itself is heard, as "10001"; the later switch is not followed.
		assertEquals(listOf("10001"), adapterStates)
		assertFalse(dry_ble_is_scanning())
	}

	@Test
	fun scanReportsEachDeviceOnceWithItsAdvertisement() {
		scanned()
		dry_ble_start_scan_devices(utsArrayOf(), false, false, false, "balanced") { answers.add(it) }
		assertTrue(dry_ble_is_scanning())
		// Under these flags a second advertisement of the device already reported in scanned is
		// not reported again, so devices keeps one entry with the first rssi, -60, not -42.
		TestPeripheral.advertise(-42)
		dry_ble_stop_scan_devices()
		assertFalse(dry_ble_is_scanning())
		assertEquals(listOf<Any>("0", "0", "0"), answers)
		assertEquals(1, devices.size)
		val device = devices[0]
		assertEquals(ADDRESS, device.deviceId)
		assertEquals(TestPeripheral.NAME, device.name)
		assertEquals(TestPeripheral.NAME, device.localName)
		assertEquals(-60, device.rssi)
		// Manufacturer data arrives as unsigned numbers, the 0xFF of MANUFACTURER_BYTES as 255,
		// while service data stays raw bytes keyed by ParcelUuid.
		assertEquals(listOf<Number>(1, 2, 255), device.advertisData)
		assertEquals(listOf(SERVICE_ID), device.advertisServiceUUIDs)
		assertArrayEquals(byteArrayOf(0x2A), (device.serviceData as Map<*, *>)[ParcelUuid.fromString(SERVICE_ID)] as ByteArray)

		dry_ble_start_scan_devices(utsArrayOf(), false, false, false, "balanced") { answers.add(it) }
		TestPeripheral.switchAdapter(false)
		dry_ble_stop_scan_devices()
		assertFalse(dry_ble_is_scanning())
	}

	@Test
	fun scanRepeatsOnRequestLeavesOutComplexDataAndHandsFiltersAndLevelToTheScanner() {
		scanned()
		dry_ble_start_scan_devices(utsArrayOf(SERVICE_ID), true, true, true, "high") { answers.add(it) }
		// Started while the first scan runs, so it answers "30001" and the filtered low-latency
		// scan stays the only active one.
		dry_ble_start_scan_devices(utsArrayOf(), true, true, false, "high") { answers.add(it) }
		TestPeripheral.advertise()
		TestPeripheral.advertise()
		val params = shadowOf(TestPeripheral.adapter().bluetoothLeScanner).activeScans.single()
		assertEquals(SERVICE_ID, params.scanFilters().single().serviceUuid.toString())
		assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, params.scanSettings()!!.scanMode)
		assertEquals(listOf<Any>("0", "0", "0", "30001"), answers)
		// One device from scanned plus both advertisements, so these flags report a device each
		// time it is seen.
		assertEquals(3, devices.size)
		val device = devices.last()
		// Under these flags the reports carry no advertisement data: empty lists and null service
		// data.
		assertEquals(listOf(0, 0, null), listOf(device.advertisData!!.size, device.advertisServiceUUIDs.size, device.serviceData))
	}

	@Test
	fun connectAnswersAndTellsTheStateListener() {
		connected()
		assertEquals(listOf(ADDRESS to true), connectStates)
	}

	@Test
	fun connectRefusesConnectedAndUnscannedDevices() {
		connected()
		dry_ble_connect_device(ADDRESS, 0, false) { answers.add(it) }
		dry_ble_connect_device("00:00:00:00:00:00", 0, false) { answers.add(it) }
		// "40004" for the device already connected, "40001" for an address no scan has seen.
		assertEquals(listOf<Any>("40004", "40001"), answers)
	}

	@Test
	fun connectAndDisconnectTimeOutWhenThePeripheralDoesNotAnswerAndAFailedConnectAnswers() {
		scanned()
		TestPeripheral.serve(answers = false)
		// With the GATT callback removed the connect gets no state, so only the timer answers:
		// nothing at 4999 ms, "50001" at 5000 ms, and no connect-state call.
		dry_ble_connect_device(ADDRESS, 5000, false) { answers.add(it) }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
		assertEquals(listOf<Any>("0", "0"), answers)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
		assertEquals(listOf<Any>("0", "0", "50001"), answers)
		assertEquals(listOf<Pair<String, Boolean>>(), connectStates)
		dry_ble_connect_device(ADDRESS, 5000, false) { answers.add(it) }
		// The connection's own callback is gone, so the failure goes through the module's kept
		// callback; it answers "-1" at once and no "50001" follows after 5000 ms.
		TestPeripheral.moduleCallback.onConnectionStateChange(TestPeripheral.gatt(), BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
		assertEquals(listOf<Any>("0", "0", "50001", "-1"), answers)

		answers.clear()
		// connected starts a fresh module and host, so its five-zero check holds after the clear.
		connected()
		stopAnswering()
		// With the peripheral silent, the disconnect times out after 3000 ms with "50001".
		dry_ble_disconnect_device(ADDRESS, 3000) { answers.add(it) }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
		assertEquals(listOf<Any>("50001"), answers)
	}

	@Test
	fun disconnectAnswersAndTellsTheStateListener() {
		connected()
		dry_ble_disconnect_device(ADDRESS, 5000) { answers.add(it) }
		assertTrue(shadowOf(TestPeripheral.gatt()).isClosed)
		dry_ble_disconnect_device(ADDRESS, 5000) { answers.add(it) }
		// The second disconnect answers "40001" for a device no longer connected, and idling past
		// the timeout adds no "50001" for the first, which already answered "0" and closed the
		// connection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
		assertEquals(listOf<Any>("0", "40001"), answers)
		assertEquals(listOf(ADDRESS to true, ADDRESS to false), connectStates)
	}

	@Test
	fun discoverServicesAnswersTheTableOrNotConnected() {
		// Adds the code, then one uuid-primary pair per service.
		val record: (String, DryBleServiceArray) -> Unit = { code, services ->
			answers.add(code)
			answers.addAll(services.services.map { it.uuid to it.isPrimary })
		}
		scanned()
		// Before connecting this answers "40002" with an empty table.
		dry_ble_discover_services(ADDRESS, record)
		TestPeripheral.serve()
		dry_ble_connect_device(ADDRESS, 0, false) { }
		dry_ble_discover_services(ADDRESS, record)
		assertEquals(listOf("0", "0", "40002", "0", SERVICE_ID to true), answers)
	}

	@Test
	fun discoverCharactersAnswersTheirPropertiesOrUnknownService() {
		connected(BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE)
		val found = mutableListOf<DryBleCharacter>()
		dry_ble_discover_characters(ADDRESS, SERVICE_ID) { code, characters -> answers.add(code); found.addAll(characters.characters) }
		// A characteristic uuid used as service uuid finds no service: "60001".
		dry_ble_discover_characters(ADDRESS, CHARACTER_ID) { code, _ -> answers.add(code) }
		// getCharacteristics hands back the service's own list, so clearing it empties the table;
		// a service with no characteristics answers "-1".
		TestPeripheral.gatt().services.single().characteristics.clear()
		dry_ble_discover_characters(ADDRESS, SERVICE_ID) { code, _ -> answers.add(code) }
		assertEquals(listOf<Any>("0", "60001", "-1"), answers)
		// Write plus indicate maps to read false, write true, notify false, indicate true.
		val character = found.single()
		assertEquals(listOf<Any>(CHARACTER_ID, false, true, false, true),
			listOf(character.uuid, character.read, character.write, character.notify, character.indicate))
	}

	@Test
	fun notifyEnablesTheDescriptorAndValuesReachTheListener() {
		connected()
		dry_ble_notify_character(ADDRESS, SERVICE_ID, CHARACTER_ID) { answers.add(it) }
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(TestPeripheral.gatt()).latestWrittenBytes)
		TestPeripheral.notifyValue(0x10, 0xFE.toByte())
		// After off_character_value_change the 0x11 value is not recorded.
		dry_ble_off_character_value_change()
		TestPeripheral.notifyValue(0x11)
		assertEquals(listOf<Any>("0"), answers)
		assertEquals(listOf(listOf<Number>(16, 254)), values)
	}

	@Test
	fun notifyTurnsOnIndicationThroughTheConfigurationDescriptor() {
		connected(BluetoothGattCharacteristic.PROPERTY_INDICATE)
		val userDescription = BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0)
		// Put ahead of the descriptor that serve adds; it stays unwritten, so the module does not
		// simply take the first descriptor.
		TestPeripheral.character.descriptors.add(0, userDescription)
		dry_ble_notify_character(ADDRESS, SERVICE_ID, CHARACTER_ID) { answers.add(it) }
		assertEquals(listOf<Any>("0"), answers)
		assertEquals(null, userDescription.value)
		// A characteristic that only indicates gets the indication value instead.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(TestPeripheral.gatt()).latestWrittenBytes)
	}

	@Test
	fun notifyRefusesUnknownAndUnnotifiableCharacters() {
		connected(BluetoothGattCharacteristic.PROPERTY_READ)
		dry_ble_notify_character(ADDRESS, SERVICE_ID, "00002a38-0000-1000-8000-00805f9b34fb") { answers.add(it) }
		dry_ble_notify_character(ADDRESS, SERVICE_ID, CHARACTER_ID) { answers.add(it) }
		// "70001" for a characteristic the service lacks, "70002" for one without notify or
		// indicate.
		assertEquals(listOf<Any>("70001", "70002"), answers)
	}

	@Test
	fun readHandsTheValueToTheValueListener() {
		connected()
		TestPeripheral.character.value = byteArrayOf(7, 0x80.toByte())
		dry_ble_read_character_value(ADDRESS, SERVICE_ID, CHARACTER_ID) { answers.add(it) }
		// The read answers only "0"; the value goes to the value listener, with 0x80 as 128.
		assertEquals(listOf<Any>("0"), answers)
		assertEquals(listOf(listOf<Number>(7, 128)), values)
	}

	@Test
	fun readAndWriteRefuseCharactersWithoutThatProperty() {
		connected(BluetoothGattCharacteristic.PROPERTY_NOTIFY)
		dry_ble_read_character_value(ADDRESS, SERVICE_ID, CHARACTER_ID) { answers.add(it) }
		dry_ble_write_character_value(ADDRESS, SERVICE_ID, CHARACTER_ID, "write", utsArrayOf(1)) { answers.add(it) }
		dry_ble_write_character_value(ADDRESS, SERVICE_ID, CHARACTER_ID, "writeNoResponse", utsArrayOf(1)) { answers.add(it) }
		// Reading without the read property answers "70003"; both write types answer "70004"
		// without the write property.
		assertEquals(listOf<Any>("70003", "70004", "70004"), answers)
	}

	@Test
	fun writeSendsTheBytesAndAnswersTheDeviceResult() {
		connected()
		dry_ble_write_character_value(ADDRESS, SERVICE_ID, CHARACTER_ID, "write", utsArrayOf(1, 255, 256)) { answers.add(it) }
		// Numbers leave as their low byte: 1, 255 and 256 go out as 1, -1 and 0; "write" sets
		// WRITE_TYPE_DEFAULT.
		assertArrayEquals(byteArrayOf(1, -1, 0), shadowOf(TestPeripheral.gatt()).latestWrittenBytes)
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, TestPeripheral.character.writeType)

		shadowOf(TestPeripheral.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
		dry_ble_write_character_value(ADDRESS, SERVICE_ID, CHARACTER_ID, "write", utsArrayOf(2)) { answers.add(it) }
		// The device then reports the failed write; the call yields a single "-1".
		shadowOf(TestPeripheral.gatt()).gattCallback.onCharacteristicWrite(TestPeripheral.gatt(), TestPeripheral.character, BluetoothGatt.GATT_FAILURE)
		assertEquals(listOf<Any>("0", "-1"), answers)
	}

	@Test
	fun characterCallsOnAnUnconnectedDeviceOrUnknownServiceAreRefused() {
		connected()
		dry_ble_notify_character("00:00:00:00:00:00", SERVICE_ID, CHARACTER_ID) { answers.add(it) }
		dry_ble_read_character_value(ADDRESS, CHARACTER_ID, CHARACTER_ID) { answers.add(it) }
		dry_ble_write_character_value(ADDRESS, SERVICE_ID, SERVICE_ID, "write", utsArrayOf(1)) { answers.add(it) }
		// "40002" for an unconnected device, "60001" for an unknown service, "70001" for an
		// unknown characteristic.
		assertEquals(listOf<Any>("40002", "60001", "70001"), answers)
	}

	@Test
	fun systemConnectedDevicesAnswerAnEmptyList() {
		TestPeripheral.startHost()
		dry_ble_system_connected_devcies(utsArrayOf()) { code, found -> answers.add(code); answers.addAll(found.devices) }
		assertEquals(listOf<Any>("0"), answers)
	}

	@Test
	fun javaScriptBridgeCallsReachTheSameJobs() {
		TestPeripheral.startHost(scan, connect)
		val callback = { object : UTSCallback() {
			override fun invoke(vararg args: Any?) {
				// Devices are recorded by id so the answers compare with plain values.
				answers.addAll(args.map { if (it is DryBleDevice) it.deviceId else it!! })
			}
		} }
		dry_ble_open_adapterByJs(callback())
		dry_ble_on_device_foundByJs(callback())
		dry_ble_start_scan_devicesByJs(utsArrayOf(), true, false, false, "low", callback())
		TestPeripheral.advertise()
		assertEquals(listOf<Any>("0", "0", ADDRESS), answers)
	}
}
