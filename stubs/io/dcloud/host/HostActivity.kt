// A plain stand-in for the host app's activity, which loads this module: it hands itself and its
// context to UTSAndroid and passes the system's permission answers on.
package io.dcloud.host

import android.app.Activity
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

open class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.onActivityCreated(this)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		UTSAndroid.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
	}
}
