/*
 * Listens for Bluetooth adapter state-change broadcasts and passes each recognised state to the
 * callback as a number. Other intent actions are ignored. The four known states (off, on, turning
 * off, turning on) are logged and forwarded. Any other value is logged as unknown and not
 * forwarded.
 */
package uts.sdk.modules.dryBluetooth

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console

open class DryBleBroadcastReceiver(private val callback: (state: Number) -> Unit): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
            // If the intent has no state extra, the value is BluetoothAdapter.ERROR, which falls
            // into the unknown branch.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            // 根据蓝牙适配器的新状态来执行相应的操作
            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    // 蓝牙已关闭
                    console.log("DryBle 蓝牙状态: OFF")
                    // The raw Android constant is passed on unchanged (for example, STATE_ON is
                    // 12), so the receiver of the callback must map it to a meaning.
                    callback(UTSNumber.from(state))
                }
                BluetoothAdapter.STATE_ON -> {
                    // 蓝牙已打开
                    console.log("DryBle 蓝牙状态: ON")
                    callback(UTSNumber.from(state))
                }
                BluetoothAdapter.STATE_TURNING_OFF -> {
                    // 蓝牙正在关闭
                    console.log("DryBle 蓝牙状态: turning OFF")
                    callback(UTSNumber.from(state))
                }
                BluetoothAdapter.STATE_TURNING_ON -> {
                    // 蓝牙正在打开
                    console.log("DryBle 蓝牙状态: turning ON")
                    callback(UTSNumber.from(state))
                }
                else -> {
                    // 未知状态
                    console.log("DryBle 蓝牙状态: Unknown")
                }
            }
        }
    }
}
