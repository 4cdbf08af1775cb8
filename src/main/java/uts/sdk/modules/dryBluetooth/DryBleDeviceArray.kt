/*
 * Wraps a list of devices in one object, like the characteristic wrapper.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DryBleDeviceArray(
    @JsonNotNull var devices: UTSArray<DryBleDevice>
) : UTSObject()
