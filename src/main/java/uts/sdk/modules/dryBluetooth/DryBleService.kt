/*
 * Describes one service by its UUID and a primary flag, which defaults to false.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DryBleService constructor(
  @JsonNotNull
  var uuid: String,
  @JsonNotNull
  var isPrimary: Boolean = false
): UTSObject()
