package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import io.dcloud.uts.UTSArray

/**
 * Same forwarding as the other value-changed handler: null payloads are dropped, otherwise bytes
 * go to the listener.
 */
internal object ConnectDeviceGattCallbackValueChangedAlt : (BluetoothGatt, BluetoothGattCharacteristic, ByteArray?) -> Unit {
	override operator fun invoke(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
		if(value == null){
			return
		}
		val deviceId = gatt.device.address
		val serviceId = characteristic.service.uuid.toString()
		val characteristicId = characteristic.uuid.toString()
		DryBle.shared().characterValueChangeListener?.invoke(deviceId, serviceId, characteristicId, UTSArray.fromNative(value))
	}
}
