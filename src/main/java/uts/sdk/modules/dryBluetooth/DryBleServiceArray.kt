/*
 * Wraps a list of DryBleService entries in one object under the field services.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DryBleServiceArray constructor(
  @JsonNotNull
  var services: UTSArray<DryBleService>
): UTSObject()
