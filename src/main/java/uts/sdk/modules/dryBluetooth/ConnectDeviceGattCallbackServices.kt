/*
 * Answers a pending service-discovery request. The requested device's GATT services are turned
 * into DryBleService entries and cached in the shared serviceMap by UUID, then reported once with
 * code "0".
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import io.dcloud.uts.UTSArray

internal object ConnectDeviceGattCallbackServices : (BluetoothGatt, ArrayList<BluetoothGattService>?) -> Unit {
	override operator fun invoke(gatt: BluetoothGatt, services: ArrayList<BluetoothGattService>?) {
		val deviceId = gatt.device.address
		// A null or empty list, or results from another device, leave the request pending.
		if (services != null && services.size != 0 && DryBle.shared().discoverServiceDeviceId != null && DryBle.shared().discoverServiceDeviceId == deviceId) {
			val res = UTSArray<DryBleService>()
			for (service in services) {
				val serviceUUID = service.uuid.toString()
				val isPrimary = service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY
				res.push(DryBleService(serviceUUID, isPrimary))
				// Either way the map ends holding this service object for its UUID.
				if (!DryBle.shared().serviceMap.has(serviceUUID)) {
					DryBle.shared().serviceMap.set(serviceUUID, service)
				}
				DryBle.shared().serviceMap.set(serviceUUID, service)
			}
			val serviceArray = DryBleServiceArray(res)
			DryBle.shared().discoverServiceCallback?.invoke("0", serviceArray)
			// With both cleared, later discovery results are ignored until a new request is
			// recorded.
			DryBle.shared().discoverServiceCallback = null
			DryBle.shared().discoverServiceDeviceId = null
		}
	}
}
