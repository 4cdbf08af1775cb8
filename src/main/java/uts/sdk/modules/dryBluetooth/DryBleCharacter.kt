/*
 * Describes one characteristic by its UUID, with read, write, notify and indicate flags that are
 * false unless set.
 */
package uts.sdk.modules.dryBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DryBleCharacter(
    @JsonNotNull var uuid: String,
    @JsonNotNull var read: Boolean = false,
    @JsonNotNull var write: Boolean = false,
    @JsonNotNull var notify: Boolean = false,
    @JsonNotNull var indicate: Boolean = false
) : UTSObject()
