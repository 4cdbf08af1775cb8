/*
 * Completes a pending characteristic write. The result is delivered only when the device, service
 * and characteristic all match the recorded target, as "0" on success or "-1" on failure.
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

internal object ConnectDeviceGattCallbackWrite : (BluetoothGatt, BluetoothGattCharacteristic, Boolean) -> Unit {
	override operator fun invoke(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Boolean) {
		val deviceId = gatt.device.address
		// A null target field or any mismatch returns early, which leaves the pending write
		// untouched.
		if (DryBle.shared().writeDeviceId == null || DryBle.shared().writeDeviceId != deviceId) {
			return
		}
		val serviceId = characteristic.service.uuid.toString()
		if (DryBle.shared().writeServiceId == null || DryBle.shared().writeServiceId != serviceId) {
			return
		}
		val characteristicId = characteristic.uuid.toString()
		if (DryBle.shared().writeCharacterId == null || DryBle.shared().writeCharacterId != characteristicId) {
			return
		}
		if (status) {
			DryBle.shared().writeCallback?.invoke("0")
		} else {
			DryBle.shared().writeCallback?.invoke("-1")
		}
		// Clearing every target field makes repeat or late callbacks fall through the guards
		// above.
		DryBle.shared().writeCallback = null
		DryBle.shared().writeDeviceId = null
		DryBle.shared().writeServiceId = null
		DryBle.shared().writeCharacterId = null
	}
}
