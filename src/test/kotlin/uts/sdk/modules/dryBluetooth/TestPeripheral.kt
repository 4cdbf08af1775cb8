package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.dcloud.host.HostActivity
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host and the peripheral that the tests and the example talk to, made of Robolectric's
 * shadows: the package manager's BLE feature, the adapter, the scanner's callbacks and the
 * connection's GATT table.
 */
object TestPeripheral {
	const val ADDRESS = "C0:FF:EE:00:00:01"
	const val NAME = "Dry Sensor"
	val SERVICE_ID = "0000180d-0000-1000-8000-00805f9b34fb"
	val CHARACTER_ID = "00002a37-0000-1000-8000-00805f9b34fb"
	val MANUFACTURER_BYTES = byteArrayOf(0x01, 0x02, 0xFF.toByte())
	const val READ_WRITE_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ or
		BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY

	lateinit var device: BluetoothDevice
	lateinit var character: BluetoothGattCharacteristic
	/** The GATT callback that the module handed to its last connection, kept even when the peripheral does not answer. */
	lateinit var moduleCallback: BluetoothGattCallback

	/** Starts the host's activity on a fresh module, with BLE, the adapter on and the permissions given. */
	fun startHost(vararg grantedPermissions: String): HostActivity {
		// Clears the module's singleton by reflection so each start gets a fresh module; this
		// depends on the private static field being named "instance".
		DryBle::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
		val application = RuntimeEnvironment.getApplication()
		shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
		shadowOf(application).grantPermissions(*grantedPermissions)
		// The device is fetched only after the adapter is on.
		adapter().enable()
		device = adapter().getRemoteDevice(ADDRESS)
		shadowOf(device).setName(NAME)
		// Creating the activity hands it and its context to UTSAndroid, where the module finds
		// them.
		return Robolectric.buildActivity(HostActivity::class.java).setup().get()
	}

	fun adapter(): BluetoothAdapter =
		RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

	/**
	 * Gives each connection that the module opens a GATT table of one service holding one
	 * characteristic with these properties; a peripheral that does not answer never reports a state.
	 */
	fun serve(properties: Int = READ_WRITE_NOTIFY, answers: Boolean = true) {
		val service = BluetoothGattService(UUID.fromString(SERVICE_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
		character = BluetoothGattCharacteristic(UUID.fromString(CHARACTER_ID), properties, 0)
		// The client configuration descriptor that notify and indicate write to.
		character.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
		service.addCharacteristic(character)
		// Runs as the module connects, so serve must be called before each connect it should
		// answer.
		shadowOf(device).setGattConnectionInterceptor { gatt ->
			moduleCallback = shadowOf(gatt).gattCallback
			shadowOf(gatt).addDiscoverableService(service)
			shadowOf(gatt).allowCharacteristicNotification(character)
			if (!answers) {
				shadowOf(gatt).setGattCallback(null)
			}
		}
	}

	/** Hands one advertisement (local name, manufacturer bytes, service 0x180D and its data) to the running scans. */
	fun advertise(rssi: Int = -60) {
		val name = NAME.toByteArray()
		// Each structure's length byte counts its type byte: "Dry Sensor" is 10 bytes, so 11. Then
		// manufacturer data with a two-byte company id, the 16-bit service list with 0x180D low
		// byte first, and that service's data 0x2A.
		val record = ScanRecord.parseFromBytes(
			byteArrayOf((name.size + 1).toByte(), 0x09, *name) +
				byteArrayOf((MANUFACTURER_BYTES.size + 3).toByte(), 0xFF.toByte(), 0x4C, 0x00, *MANUFACTURER_BYTES) +
				byteArrayOf(0x03, 0x03, 0x0D, 0x18, 0x04, 0x16, 0x0D, 0x18, 0x2A)
		)
		val result = ScanResult(device, record, rssi, 0L)
		// Only scans that are running receive the result.
		for (callback in shadowOf(adapter().bluetoothLeScanner).scanCallbacks) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
		}
	}

	/** The connection that the module opened last. */
	fun gatt(): BluetoothGatt = shadowOf(device).bluetoothGatts.last()

	/** The peripheral notifies a new value, as the system hands it to the GATT callback. */
	fun notifyValue(vararg value: Byte) {
		character.value = value
		// The value is also set on the characteristic, as a real notification leaves it.
		shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), character, value)
	}

	/** The system turns the adapter on or off and tells the registered receivers. */
	fun switchAdapter(on: Boolean) {
		if (on) adapter().enable() else adapter().disable()
		val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
		RuntimeEnvironment.getApplication().sendBroadcast(
			Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
		)
		// Idling the main looper lets the receivers run before this returns.
		shadowOf(Looper.getMainLooper()).idle()
	}
}
