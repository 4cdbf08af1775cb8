/*
 * Keeps all Bluetooth state in one lazily created shared instance: the adapter and scanner,
 * scanned devices, open GATT connections, services and characteristics (each keyed by a string),
 * and the pending callback, device ID and timeout timer for each connect, disconnect,
 * service-discovery and write request. reset_data clears the pending request state and the
 * connection, service and characteristic maps, but leaves the scan state and listeners alone.
 * Callers reach every field through shared().
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearTimeout

open class DryBle private constructor() {
    companion object {
        private var instance : DryBle? = null
        /**
         * The first call builds the instance, and later calls return that same object. Building it
         * reads the app context, so the first call fails if no context is available yet.
         */
        fun shared(): DryBle {
            if (instance == null) {
                instance = DryBle()
            }
            return instance!!
        }
        /**
         * Each number is cut to an Int and then keeps only its low 8 bits as a signed byte. For
         * example, 3.7 becomes 3, 255 becomes -1 and 256 becomes 0. An empty array gives an empty
         * ByteArray.
         */
        fun number_array_to_byte_array(numberArray: UTSArray<Number>): ByteArray {
            val count = numberArray.length
            val result = ByteArray(count.toInt())
            for (i in numberArray.indices) {
                result[i] = numberArray[i].toInt().toByte()
            }
            return result
        }
        /**
         * Each timer is cancelled before its device ID is dropped. The connect callback is called
         * once with "-1" before being cleared. The disconnect, discovery and write callbacks are
         * dropped without being called.
         */
        fun reset_data() {
            if (shared().connectTimeoutTimer != null) {
                clearTimeout(shared().connectTimeoutTimer!!)
                shared().connectTimeoutTimer = null
            }
            shared().connectDeviceId = null
            // A connect request still waiting is answered -1; a connection's own answer was given
            // on success.
            shared().connectCallback?.invoke("-1")
            shared().connectCallback = null
            // This only removes the stored GATT references; nothing here closes them.
            shared().connectDeviceMap.clear()

            if (shared().disconnectTimeoutTimer != null) {
                clearTimeout(shared().disconnectTimeoutTimer!!)
                shared().disconnectTimeoutTimer = null
            }
            shared().disconnectDeviceId = null
            shared().disconnectCallback = null

            shared().discoverServiceDeviceId = null
            shared().discoverServiceCallback = null

            shared().serviceMap.clear()
            shared().characterMap.clear()

            shared().writeDeviceId = null
            shared().writeServiceId = null
            shared().writeCharacterId = null
            shared().writeCallback = null
        }
    }
    /**
     * The `!!` throws if the app context is null, which would make shared() fail.
     */
    var context : Context = UTSAndroid.getAppContext()!!
    var adapter : BluetoothAdapter? = null
    var scanner : BluetoothLeScanner? = null
    var isScanning : Boolean = false
    var broadcastReceiver : BroadcastReceiver? = null
    var scanCallback : ScanCallback? = null
    var scanDeviceMap = Map<String, BluetoothDevice>()
    var connectCallback : ((result: String) -> Unit)? = null
    var connectDeviceId : String? = null
    var connectDeviceMap = Map<String, BluetoothGatt>()
    /**
     * Holds the handle of the pending connect timeout so reset_data can cancel it with
     * clearTimeout.
     */
    var connectTimeoutTimer : Number? = null
    var serviceMap = Map<String, BluetoothGattService>()
    var characterMap = Map<String, BluetoothGattCharacteristic>()
    var disconnectCallback : ((result: String) -> Unit)? = null
    var disconnectDeviceId : String? = null
    var disconnectTimeoutTimer : Number? = null
    var adapterStateListener : ((state: String) -> Unit)? = null
    var scanDeviceListener : ((device: DryBleDevice) -> Unit)? = null
    var connectStateListener : ((deviceId: String, connect: Boolean) -> Unit)? = null
    var discoverServiceCallback : ((result: String, services: DryBleServiceArray) -> Unit)? = null
    var discoverServiceDeviceId : String? = null
    var characterValueChangeListener : ((deviceId: String, serviceId: String, characterId: String, value: UTSArray<Number>) -> Unit)? = null
    var writeDeviceId : String? = null
    var writeServiceId : String? = null
    var writeCharacterId : String? = null
    var writeCallback : ((err: String) -> Unit)? = null
}
