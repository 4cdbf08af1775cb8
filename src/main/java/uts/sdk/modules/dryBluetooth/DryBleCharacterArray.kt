/*
 * Wraps a list of characteristics in one object so it can be passed as a single value.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DryBleCharacterArray(
    @JsonNotNull var characters: UTSArray<DryBleCharacter>
) : UTSObject()
