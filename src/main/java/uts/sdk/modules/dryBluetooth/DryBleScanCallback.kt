/*
 * Forwards each BLE scan result to one lambda as the device, the signal strength wrapped as a
 * UTSNumber, and the scan record.
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import io.dcloud.uts.UTSNumber

open class DryBleScanCallback(
  private val callback: ((device: BluetoothDevice, rssi: Number, scanRecord: ScanRecord)->Unit)
): ScanCallback() {
  override fun onScanResult(callbackType: Int, result: ScanResult) {
    val rssi = result.getRssi();
    var scanRecord = result.getScanRecord();
    var device  = result.getDevice();
    
    // Results without a scan record are dropped, so the lambda never receives a null record.
    scanRecord?.let { record -> 
      callback?.let { 
        callback.invoke(device, UTSNumber.from(rssi), record)
      }
    }
  }
}
