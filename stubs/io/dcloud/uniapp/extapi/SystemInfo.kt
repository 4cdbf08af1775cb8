// Stand-in for the host runtime's io.dcloud.uniapp.extapi.getSystemInfoSync, which no registry
// serves: only the field that the module reads.
package io.dcloud.uniapp.extapi

import android.os.Build

class GetSystemInfoResult(val osAndroidAPILevel: Number?)

fun getSystemInfoSync() = GetSystemInfoResult(Build.VERSION.SDK_INT)
