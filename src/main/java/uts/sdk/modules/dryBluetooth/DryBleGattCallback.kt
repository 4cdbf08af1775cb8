/*
 * Turns Android GATT events into calls on five lambdas given at construction, replacing each
 * integer status with a boolean flag or null. Discovery, read and write pass their data only when
 * the status is GATT_SUCCESS. No other state is kept.
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

open class DryBleGattCallback(
  private val connectStateChange : ((gatt: BluetoothGatt, connected: Boolean, hasError: Boolean) -> Unit),
  private val servicesDiscover : ((gatt: BluetoothGatt, services: ArrayList<BluetoothGattService>?)->Unit),
  private val characterValueChange : ((gatt: BluetoothGatt, character: BluetoothGattCharacteristic, value: ByteArray?)->Unit),
  private val characterRead : ((gatt: BluetoothGatt, character: BluetoothGattCharacteristic, value: ByteArray?)->Unit),
  private val characterWrite : ((gatt: BluetoothGatt, character: BluetoothGattCharacteristic, success: Boolean)->Unit)
): BluetoothGattCallback() {
  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
    // Only the connected and disconnected states are handled; any other newState value calls no
    // lambda.
    when (newState) {
      BluetoothProfile.STATE_CONNECTED -> {
        //连接成功
        if (status == BluetoothGatt.GATT_SUCCESS) {
          // For example, newState STATE_CONNECTED with status GATT_SUCCESS calls
          // connectStateChange(gatt, true, false); the same state with any other status sets
          // hasError to true.
          connectStateChange?.invoke(gatt, true, false);
        }else {
          //连接失败
          connectStateChange?.invoke(gatt, true, true);
        }
      }
      BluetoothProfile.STATE_DISCONNECTED -> {
        //断开连接
        if (status == BluetoothGatt.GATT_SUCCESS) {
          connectStateChange?.invoke(gatt, false, false);
        }else {
          //断开连接失败
          connectStateChange?.invoke(gatt, false, true);
        }
      }
    }
  }

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      val services = gatt.getServices() as ArrayList<BluetoothGattService>
      servicesDiscover?.invoke(gatt, services)
    }else {
      // Failure is reported as null rather than an empty list, so the lambda can tell a failed
      // discovery from one that found no services.
      servicesDiscover?.invoke(gatt, null)
    }
  }
  override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
    // This overload carries no value parameter, so the bytes come from the characteristic object
    // itself.
    val value = characteristic.value;
    characterValueChange?.invoke(gatt, characteristic, value)
  }


  override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      val value = characteristic.value
      characterRead?.invoke(gatt, characteristic, value)
    } else {
      characterRead?.invoke(gatt, characteristic, null)
    }
  }

  /**
   * Only success or failure reaches the lambda; the numeric status is not passed on.
   */
  override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      characterWrite?.invoke(gatt, characteristic, true)
    } else {
      characterWrite?.invoke(gatt, characteristic, false)
    }
  }
}
