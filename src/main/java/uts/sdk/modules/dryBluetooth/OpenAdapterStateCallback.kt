package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothAdapter
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.numberEquals

internal object OpenAdapterStateCallback : (Number) -> Unit {
	override operator fun invoke(state: Number) {
		// The off and turning-off states end every connection, so pending disconnects succeed, a
		// pending connect fails and the active device is reported lost before reset.
		if (numberEquals(state, UTSNumber.from(BluetoothAdapter.STATE_OFF)) || numberEquals(state, UTSNumber.from(BluetoothAdapter.STATE_TURNING_OFF))) {
			if(DryBle.shared().disconnectDeviceId != null){
				if (DryBle.shared().disconnectTimeoutTimer != null) {
					clearTimeout(DryBle.shared().disconnectTimeoutTimer!!)
					DryBle.shared().disconnectTimeoutTimer = null
				}
				DryBle.shared().connectStateListener?.invoke(DryBle.shared().disconnectDeviceId!!, false)
				DryBle.shared().disconnectCallback?.invoke("0")
				DryBle.shared().disconnectCallback = null
				DryBle.shared().disconnectDeviceId = null
			} else if(DryBle.shared().connectDeviceId != null){
				DryBle.shared().connectStateListener?.invoke(DryBle.shared().connectDeviceId!!, false)
			}
			DryBle.reset_data()
		}
		// The adapter listener is told of every state, not just the off states.
		DryBle.shared().adapterStateListener?.invoke(dry_ble_adapter_state())
	}
}
