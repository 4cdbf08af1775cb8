/*
 * Fails a pending disconnect with code "50001" and clears its callback and device.
 */
package uts.sdk.modules.dryBluetooth

internal object DisconnectDeviceCallback : () -> Unit {
	override operator fun invoke() {
		DryBle.shared().disconnectCallback?.invoke("50001")
		DryBle.shared().disconnectCallback = null
		DryBle.shared().disconnectDeviceId = null
	}
}
