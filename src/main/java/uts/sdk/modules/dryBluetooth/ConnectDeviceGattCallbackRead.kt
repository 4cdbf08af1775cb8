package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import io.dcloud.uts.UTSArray

/**
 * Forwards read bytes to the value listener, as notified ones are; a failed read's null payload is
 * dropped.
 */
internal object ConnectDeviceGattCallbackRead : (BluetoothGatt, BluetoothGattCharacteristic, ByteArray?) -> Unit {
	override operator fun invoke(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
		if(value == null){
			return
		}
		val deviceId = gatt.device.address
		val serviceId = characteristic.service.uuid.toString()
		val characteristicId = characteristic.uuid.toString()
		// With no value listener registered, the read value is dropped.
		DryBle.shared().characterValueChangeListener?.invoke(deviceId, serviceId, characteristicId, UTSArray.fromNative(value))
	}
}
