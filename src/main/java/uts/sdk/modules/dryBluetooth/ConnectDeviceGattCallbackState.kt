/*
 * Handles connection-state changes. A connect completes only for the device whose connect is
 * pending. Any disconnect closes the GATT handles, then finishes a pending disconnect or reports
 * the loss of the device being connected, and resets shared data.
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothGatt
import io.dcloud.uts.clearTimeout

/**
 * Invoked with the GATT, a connected flag and an error flag; only the connected flag is read, so a
 * connect that reports an error still counts as connected.
 */
internal object ConnectDeviceGattCallbackState : (BluetoothGatt, Boolean, Boolean) -> Unit {
	override operator fun invoke(gatt: BluetoothGatt, connected: Boolean, hasError: Boolean) {
		val deviceId = gatt.device.address
		// 连接成功
		if (connected && DryBle.shared().connectDeviceId != null && DryBle.shared().connectDeviceId == deviceId) {
			if (DryBle.shared().connectTimeoutTimer != null) {
				clearTimeout(DryBle.shared().connectTimeoutTimer!!)
				DryBle.shared().connectTimeoutTimer = null
			}
			// The handle is stored by address so later operations and the disconnect branch below
			// can find it.
			DryBle.shared().connectDeviceMap.set(deviceId, gatt)
			DryBle.shared().connectStateListener?.invoke(deviceId, true)
			DryBle.shared().connectCallback?.invoke("0")
			DryBle.shared().connectCallback = null
		}

		// 连接断开
		if (!connected) {
			// The callback's gatt and any stored handle for the same address are both closed, and
			// they may be the same object.
			gatt.close()
			if (DryBle.shared().connectDeviceMap.has(deviceId)) {
				val device = DryBle.shared().connectDeviceMap.get(deviceId)
				device!!.close()
			}
			// A requested disconnect reports success with "0". An unrequested drop of the
			// connecting device only tells the state listener.
			if (DryBle.shared().disconnectDeviceId != null && DryBle.shared().disconnectDeviceId == deviceId) {
				if (DryBle.shared().disconnectTimeoutTimer != null) {
					clearTimeout(DryBle.shared().disconnectTimeoutTimer!!)
					DryBle.shared().disconnectTimeoutTimer = null
				}
				DryBle.shared().connectStateListener?.invoke(deviceId, false)
				DryBle.shared().disconnectCallback?.invoke("0")
				DryBle.shared().disconnectCallback = null
				DryBle.shared().disconnectDeviceId = null
				// reset_data runs last, after every callback for this event has fired.
				DryBle.reset_data()
			} else if(DryBle.shared().connectDeviceId != null && DryBle.shared().connectDeviceId == deviceId) {
				DryBle.shared().connectStateListener?.invoke(deviceId, false)
				DryBle.reset_data()
			}
		}
	}
}
