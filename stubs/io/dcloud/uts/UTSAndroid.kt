// Stand-in for the host runtime's io.dcloud.uts.UTSAndroid, which no registry serves: the host's
// context, its current activity and its permission requests.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
	private class PermissionRequest(
		val granted: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
		val denied: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
	)

	private var appContext: Context? = null
	private var activity: Activity? = null
	private val permissionRequests = HashMap<Int, PermissionRequest>()
	private var lastRequestCode = 0

	fun getAppContext(): Context? = appContext

	fun getUniActivity(): Activity? = activity

	/** Called by the host activity once it is created. */
	fun onActivityCreated(activity: Activity) {
		this.activity = activity
		appContext = activity.applicationContext
	}

	fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
		permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

	fun requestSystemPermission(
		activity: Activity,
		permissions: UTSArray<String>,
		granted: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
		denied: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
	) {
		val requestCode = ++lastRequestCode
		permissionRequests[requestCode] = PermissionRequest(granted, denied)
		activity.requestPermissions(permissions.toTypedArray(), requestCode)
	}

	/** Called by the host activity with the system's answer to a permission request. */
	fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		val request = permissionRequests.remove(requestCode) ?: return
		val grantedList = UTSArray<String>()
		val deniedList = UTSArray<String>()
		permissions.forEachIndexed { index, permission ->
			if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
				grantedList.push(permission)
			} else {
				deniedList.push(permission)
			}
		}
		if (grantedList.isNotEmpty()) {
			request.granted(deniedList.isEmpty(), grantedList)
		}
		if (deniedList.isNotEmpty()) {
			request.denied(deniedList.any { !activity.shouldShowRequestPermissionRationale(it) }, deniedList)
		}
	}
}
