/*
 * Holds one scanned device; rssi, advertisData and serviceData may be null, while the ID, names
 * and advertised UUID list are required.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DryBleDevice(
    @JsonNotNull var deviceId: String,
    @JsonNotNull var name: String,
    var rssi: Number? = null,
    var advertisData: UTSArray<Number>? = null,
    @JsonNotNull var advertisServiceUUIDs: UTSArray<String>,
    @JsonNotNull var localName: String,
    var serviceData: Any? = null
) : UTSObject()
