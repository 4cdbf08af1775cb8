/*
 * Exposes Bluetooth Low Energy control to the script layer as top-level functions that share all
 * state through the DryBle.shared() singleton: the adapter, scanner, scan callback, maps of
 * scanned devices, connected GATT objects, services and characteristics, plus pending callbacks,
 * target ids and timers. Results are string codes, with "0" for success and the adapter state code
 * whenever the adapter is not on. Connecting needs the id in scanDeviceMap, later calls need it in
 * connectDeviceMap, and characteristic calls also need ids in serviceMap and characterMap.
 * Connect, disconnect, service discovery and writes store their callback in the singleton instead
 * of answering on success. The ByJs wrappers adapt a UTSCallback to a typed function cached in
 * fnJS.
 */
package uts.sdk.modules.dryBluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.util.UUID

import io.dcloud.uniapp.extapi.getSystemInfoSync
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.utsArrayOf

/**
 * Reports 0 when the permissions are held or granted, -1 when the API level is unknown, -2 on
 * denial and -3 on denial with do-not-ask-again. The two branches differ only in the permission
 * list, chosen by the API level.
 */
fun dry_ble_request_android_permission(callback: (code: Number) -> Unit) {
	// 判断当前安卓系统版本
	val androidAPILevel = getSystemInfoSync().osAndroidAPILevel
	if (androidAPILevel == null) {
		callback(-1)
		return
	}
	// Up to Android 11 (API R), BLE scanning is covered by fine location permission.
	if (androidAPILevel <= Build.VERSION_CODES.R) {
		var permissions = utsArrayOf(
			Manifest.permission.ACCESS_FINE_LOCATION
		)
		var isGranted = UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissions)
		// 已经授权了
		if (isGranted) {
			callback(0)
			return
		}
		// 去申请权限
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, { allRight: Boolean, _grantedList ->
			if(allRight){
				callback(0)
				return@requestSystemPermission
			}
		}, { doNotAskAgain: Boolean, _deniedList ->
			if (doNotAskAgain) {
				// 拒绝了并勾选了
				callback(-3)
			} else {
				// 拒绝了
				callback(-2)
			}
		})
	} else {
		// From Android 12 on, scanning and connecting are separate runtime permissions, so both
		// are checked and requested together and location is not asked for.
		var permissions = utsArrayOf(
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT
		)
		var isGranted = UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissions)
		// 已经授权了
		if (isGranted) {
			callback(0)
			return
		}
		// 去申请权限
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, { allRight: Boolean, _grantedList ->
			if(allRight){
				callback(0)
				return@requestSystemPermission
			}
		}, { doNotAskAgain: Boolean, _deniedList ->
			if (doNotAskAgain) {
				// 拒绝了并勾选了
				callback(-3)
			} else {
				// 拒绝了
				callback(-2)
			}
		})
	}
}

fun dry_ble_check_ios_permission(callback: (code: Number) -> Unit) {
	callback(0)
}

/**
 * Returns the code the other calls compare with "0"; the BLE feature check comes first, then an
 * unset adapter, then a disabled one. Because adapter stays null until dry_ble_open_adapter sets
 * it and is nulled again by dry_ble_close_adapter, a phone with BLE reports 10001 before open and
 * after close.
 */
fun dry_ble_adapter_state(): String {
	if (!DryBle.shared().context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		return "10002";
	}

	if(DryBle.shared().adapter == null){
		return "10001";
	}
	if(! DryBle.shared().adapter!!.isEnabled){
		return "10003";
	}
    return "0";
}

/**
 * Fetches the adapter, answers callback with the current state, then registers a receiver for
 * ACTION_STATE_CHANGED. The receiver is registered whatever state was reported, so an adapter that
 * is off at this point still has its later switches delivered to DryBleBroadcastReceiver, built
 * with OpenAdapterStateCallback.
 */
fun dry_ble_open_adapter(callback: (result: String) -> Unit) {
	// The cast to a nullable type keeps a missing service from throwing; that case reports 10002,
	// the same code as a device without the BLE feature.
	val bluetoothManager = DryBle.shared().context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
	if (bluetoothManager == null) {
		callback("10002")
		return
	}
	// Setting adapter here is what makes dry_ble_adapter_state stop returning 10001.
	DryBle.shared().adapter = bluetoothManager.getAdapter()
	callback(dry_ble_adapter_state());
	// 监听系统蓝牙适配器开关状态变化
	// A second open replaces the receiver of the first, so each change is heard once.
	if (DryBle.shared().broadcastReceiver != null) {
		DryBle.shared().context.unregisterReceiver(DryBle.shared().broadcastReceiver!!)
	}
	DryBle.shared().broadcastReceiver = DryBleBroadcastReceiver(OpenAdapterStateCallback)
    var filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	DryBle.shared().context.registerReceiver(DryBle.shared().broadcastReceiver!!, filter);
}

/**
 * Tears down in order: scan, discovery, state receiver, then scan state and the data cleared by
 * DryBle.reset_data, and last notifies the adapter state listener, which receives 10001 (or 10002)
 * because adapter is null by then.
 */
fun dry_ble_close_adapter() {
	// The running scan is stopped while the adapter is still held.
	dry_ble_stop_scan_devices()
	if (DryBle.shared().adapter != null) {
		DryBle.shared().adapter!!.cancelDiscovery()
		DryBle.shared().adapter = null
	}
	if (DryBle.shared().broadcastReceiver != null) {
		DryBle.shared().context.unregisterReceiver(DryBle.shared().broadcastReceiver!!)
		DryBle.shared().broadcastReceiver = null
	}
	// These resets repeat what dry_ble_stop_scan_devices does; they matter when the adapter was
	// already off, since that call then only clears the flag and leaves scanner and scanCallback
	// set.
	DryBle.shared().isScanning = false
	// After this, dry_ble_connect_device answers 40001 for every id until a new scan finds the
	// device again.
	DryBle.shared().scanDeviceMap.clear()
	DryBle.shared().scanner = null
    DryBle.shared().scanCallback = null
	DryBle.reset_data()
	DryBle.shared().adapterStateListener?.invoke(dry_ble_adapter_state());
}

/**
 * Only one listener is held; a new registration replaces the previous one. dry_ble_close_adapter
 * invokes it directly after teardown.
 */
fun dry_ble_on_adapter_state_change(callback: (state: String) -> Unit) {
	DryBle.shared().adapterStateListener = callback
}

fun dry_ble_off_adapter_state_change() {
	DryBle.shared().adapterStateListener = null
}

fun dry_ble_is_scanning(): Boolean {
    return DryBle.shared().isScanning
}

/**
 * Starts a scan after checking that the adapter is on and that no scan runs (30001). Each result
 * becomes a DryBleDevice passed to scanDeviceListener, while the BluetoothDevice is kept in
 * scanDeviceMap by address for later connects. reset empties that map first so every device counts
 * as new; repeats decides whether known devices are reported again; ignoreComplex skips
 * manufacturer data, service UUIDs and service data.
 */
fun dry_ble_start_scan_devices(services: UTSArray<String>, reset: Boolean, repeats: Boolean, ignoreComplex: Boolean, scanLevel: String, callback: (result: String) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state())
		return
	}
	if (DryBle.shared().isScanning) {
		callback("30001")
		return
	}
	if (reset) {
		DryBle.shared().scanDeviceMap.clear()
	}
	DryBle.shared().scanner = DryBle.shared().adapter!!.getBluetoothLeScanner()
	DryBle.shared().scanCallback = DryBleScanCallback(fun (device, rssi, scanRecord) {
		val deviceId = device.getAddress()
		var name = device.getName()
		if (name == null) {
		    name = ""
		}
		// Manufacturer data of every company id in the record is joined into one array in
		// SparseArray order, with no company ids or lengths between the parts; for example blocks
		// of 3 and 2 bytes give a 5-entry array whose first 3 entries are the first block.
		var manufacturerData = utsArrayOf<Number>()
		if (!ignoreComplex) {
			var bytesLength:Number = 0
			val manufacturerSpecificData = scanRecord.getManufacturerSpecificData()
			val size = manufacturerSpecificData.size()
			var ii:Number = 0
			while (ii < size) {
				var bytes = manufacturerSpecificData.valueAt(ii.toInt()) 
				val array = UTSArray.fromNative(bytes)
				bytesLength += array.length
				ii++
			}
			// Two passes are needed because ByteBuffer.allocate takes a fixed size: the first loop
			// sums the lengths, the second copies. A record with no manufacturer data gives size 0
			// and an empty array.
			val buffer = ByteBuffer.allocate(bytesLength.toInt())
			ii = 0
			while (ii < size) {
				buffer.put(manufacturerSpecificData.valueAt(ii.toInt()))
				ii++
			}
			val bytes = buffer.array()
			manufacturerData = UTSArray.fromNative(bytes)
		}
		var serviceUuids = utsArrayOf<String>()
		// getServiceUuids returns null when the record lists no service UUIDs, hence the check;
		// each ParcelUuid is stored in its string form.
		if (!ignoreComplex && scanRecord.getServiceUuids() != null) {
			for(item in scanRecord.getServiceUuids()) {
				serviceUuids.push(item.toString())
			}
		}
		// localName comes from the advertised record while name comes from the BluetoothDevice;
		// each falls back to an empty string when null.
		var localName = scanRecord.getDeviceName() 
		if (localName == null) {
			localName = ""
		}
		// With ignoreComplex set, serviceData stays null rather than an empty map.
		var serviceData: MutableMap<ParcelUuid, ByteArray>? = null
		if (!ignoreComplex) {
			serviceData = scanRecord.getServiceData()
		}
		val dryBleDevice = DryBleDevice(
			deviceId = deviceId,
			name = name,
			rssi = rssi,
			advertisServiceUUIDs = serviceUuids,
			localName = localName,
			advertisData = manufacturerData,
			serviceData = serviceData
		)
		// The listener runs before the map is updated, so has() tells a first sighting from a
		// repeat; the stored device is replaced by the latest one in both cases.
		if (!DryBle.shared().scanDeviceMap.has(deviceId)) {
			DryBle.shared().scanDeviceListener?.invoke(dryBleDevice)
		} else {
			if (repeats) {
				DryBle.shared().scanDeviceListener?.invoke(dryBleDevice)
			}
		}
		DryBle.shared().scanDeviceMap.set(deviceId, device)
 })
	// Any scanLevel other than "high" or "low" keeps the balanced mode.
	var scanMode = ScanSettings.SCAN_MODE_BALANCED
	when (scanLevel) {
		"high" -> {
			scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY
		}
		"low" -> {
			scanMode = ScanSettings.SCAN_MODE_LOW_POWER
		}
	}
	// A report delay of 0 delivers each result to the callback as it arrives instead of in
	// batches.
	val scanSettings = ScanSettings.Builder()
	    .setScanMode(scanMode)
	    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
	    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
	    .setReportDelay(0)
	    .build()
	// An empty services array leaves the filter list empty, so every advertiser is reported;
	// otherwise a device is reported when it matches any one of the listed service UUIDs.
	val scanFilters = ArrayList<ScanFilter>()
	if (services.length > 0) {
		for (service in services) {
			// Throws on a malformed UUID string, before the scan is marked as running.
			val uuid = ParcelUuid.fromString(service)
			val filter = ScanFilter.Builder().setServiceUuid(uuid).build()
			scanFilters.add(filter)
		}
	}
	// isScanning is set and "0" reported once the scan is requested; the stored scanCallback is
	// the object dry_ble_stop_scan_devices must hand back to stop this scan.
	DryBle.shared().isScanning = true
    DryBle.shared().scanner!!.startScan(scanFilters, scanSettings, DryBle.shared().scanCallback!!)
	callback("0")
}

/**
 * Stops the scan by passing the same callback object back to the scanner, then clears scanner,
 * callback and flag. scanDeviceMap is kept, so devices already found stay connectable after the
 * scan ends.
 */
fun dry_ble_stop_scan_devices() {
	// When the adapter is off, its scans have ended and stopScan would throw, so only the flag is reset.
	if (dry_ble_adapter_state() != "0") {
		DryBle.shared().isScanning = false
		return
	}
	if (DryBle.shared().scanCallback != null) {
		DryBle.shared().scanner?.stopScan(DryBle.shared().scanCallback!!)
	}
	DryBle.shared().scanner = null
	DryBle.shared().scanCallback = null
	DryBle.shared().isScanning = false
}

/**
 * One listener at a time; it is called from the scan callback for each new device and, when
 * repeats is set, for known ones too.
 */
fun dry_ble_on_device_found(callback: (device: DryBleDevice) -> Unit) {
    DryBle.shared().scanDeviceListener = callback
}

fun dry_ble_off_device_found() {
    DryBle.shared().scanDeviceListener = null
}

// 主动连接设备接口
fun dry_ble_connect_device(deviceId: String, timeout: Number, autoConnect: Boolean, callback: (result: String) -> Unit) {
	// Goes on only when the adapter is on, the id was found by a scan (else 40001) and
	// connectDeviceMap has no entry for it yet (else 40004).
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state())
		return
	}
	if (!DryBle.shared().scanDeviceMap.has(deviceId)) {
		callback("40001")
		return
	}
	if (DryBle.shared().connectDeviceMap.get(deviceId) != null) {
		callback("40004");
		return;
	}
	// These five handlers go to connectGatt below, so every GATT event of this connection reaches
	// this gattCallback object.
	val gattCallback = DryBleGattCallback(
		ConnectDeviceGattCallbackState,
		ConnectDeviceGattCallbackServices,
		ConnectDeviceGattCallbackValueChanged,
		ConnectDeviceGattCallbackRead,
		ConnectDeviceGattCallbackWrite
	)
	val bluetoothDevice = DryBle.shared().scanDeviceMap.get(deviceId)!!
	// Must be set before connectGatt, which starts connecting, since the state callback reads them to
	// know which device connected.
	DryBle.shared().connectDeviceId = deviceId;
	DryBle.shared().connectCallback = callback;
	// TRANSPORT_LE asks for a Low Energy link even with dual-mode devices; autoConnect is passed
	// through unchanged.
	val bluetoothGatt = bluetoothDevice.connectGatt(DryBle.shared().context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)!!

	// Only one connect attempt is tracked at a time; starting another drops the timer of the
	// previous one, and its id and callback were overwritten above.
	if (DryBle.shared().connectTimeoutTimer != null) {
		clearTimeout(DryBle.shared().connectTimeoutTimer!!)
		DryBle.shared().connectTimeoutTimer = null
	}

    // No code is reported here on success; callback stays in connectCallback until something else
    // answers it or the timer fires.
    bluetoothGatt.connect();

	// A timeout of 0 or less starts no timer. For example timeout 5000 fires after 5000 ms unless
	// a later connect attempt clears the timer first.
	if(timeout > 0){
		// On timeout the attempt is closed, and the connect callback gets 50001 and is cleared.
		DryBle.shared().connectTimeoutTimer = setTimeout(fun(){
		    bluetoothGatt.disconnect();
			bluetoothGatt.close();
			DryBle.shared().connectCallback?.invoke("50001");
			DryBle.shared().connectCallback = null;
			DryBle.shared().connectDeviceId = null;
		},timeout)
	}
}

/**
 * Starts dropping the link of a device in connectDeviceMap (else 40001) and stores its id and
 * callback for the result. Only one disconnect is tracked: a pending timer is cleared first, and
 * an earlier request's id and callback are replaced.
 */
fun dry_ble_disconnect_device(deviceId: String, timeout: Number, callback: (result: String) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state())
		return
	}
	if (!DryBle.shared().connectDeviceMap.has(deviceId)) {
		callback("40001")
		return
	}

	if (DryBle.shared().disconnectTimeoutTimer != null) {
		clearTimeout(DryBle.shared().disconnectTimeoutTimer!!)
		DryBle.shared().disconnectTimeoutTimer = null
	}
	DryBle.shared().disconnectDeviceId = deviceId;
	DryBle.shared().disconnectCallback = callback;

    val bluetoothGatt = DryBle.shared().connectDeviceMap.get(deviceId)!!
	// disconnect() only begins the teardown; the entry stays in connectDeviceMap and callback is
	// not answered here.
	bluetoothGatt.disconnect();

	// With a positive timeout, DisconnectDeviceCallback runs after that many milliseconds; with 0
	// or less no timer is set.
	if(timeout > 0){
		DryBle.shared().disconnectTimeoutTimer = setTimeout(DisconnectDeviceCallback, timeout)
	}
}

// 连接状态变化时回调，已连接为 true，否则为 false
fun dry_ble_on_connect_state_change(callback: (deviceId: String, connected: Boolean) -> Unit) {
	DryBle.shared().connectStateListener = callback;
}

fun dry_ble_off_connect_state_change() {
	DryBle.shared().connectStateListener = null;
}

/**
 * Starts service discovery on a connected device and stores its id and callback; the error paths
 * answer at once with an empty DryBleServiceArray.
 */
fun dry_ble_discover_services(deviceId: String, callback: (result: String, services: DryBleServiceArray) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state(), DryBleServiceArray(utsArrayOf()))
		return
	}
	if (! DryBle.shared().connectDeviceMap.has(deviceId)) {
		callback("40002", DryBleServiceArray(utsArrayOf()))
		return
	}
	DryBle.shared().discoverServiceDeviceId = deviceId
	DryBle.shared().discoverServiceCallback = callback
	// Clearing before discovery means that, until the map is filled again,
	// dry_ble_discover_characters and the notify, read and write calls answer 60001 for any
	// service id.
	DryBle.shared().serviceMap.clear()
	val bluetoothGatt = DryBle.shared().connectDeviceMap.get(deviceId)!!
    bluetoothGatt.discoverServices()
}

/**
 * Lists a known service's characteristics, answering -1 with an empty array when there are none,
 * and records each in characterMap by its UUID string, the key the notify, read and write calls
 * check.
 */
fun dry_ble_discover_characters(deviceId: String, serviceId: String, callback: (result: String, characters: DryBleCharacterArray) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state(), DryBleCharacterArray(utsArrayOf()))
		return
	}
	if (! DryBle.shared().connectDeviceMap.has(deviceId)) {
		callback("40002", DryBleCharacterArray(utsArrayOf()))
		return
	}
	if (! DryBle.shared().serviceMap.has(serviceId)) {
		callback("60001", DryBleCharacterArray(utsArrayOf()))
		return
	}
	val bluetoothGattService = DryBle.shared().serviceMap.get(serviceId)!!
	val bluetoothGattCharacters = bluetoothGattService.characteristics
	if (bluetoothGattCharacters == null || bluetoothGattCharacters.isEmpty()) {
		callback("-1", DryBleCharacterArray(utsArrayOf()))
		return
	}
	var index:Number = 0
	val bluetoothGattCharactersSize = bluetoothGattCharacters.size
	val dryBleCharacters = utsArrayOf<DryBleCharacter>()
	while(index < bluetoothGattCharactersSize) {
	    var bluetoothGattCharacter = bluetoothGattCharacters[index.toInt()]
		val characteristicId = bluetoothGattCharacter.uuid.toString()
		// characterMap is keyed by characteristic UUID alone, not by device or service, so one
		// UUID found in two services keeps the entry stored last.
		DryBle.shared().characterMap.set(characteristicId, bluetoothGattCharacter)
		// Each flag is one bit of properties; for example 0x12 has the read (0x02) and notify
		// (0x10) bits, so read and notify are true and write and indicate false.
		val properties = bluetoothGattCharacter.properties
		val hasRead = (properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0
		val hasWrite = (properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
		val hasNotify = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
		dryBleCharacters.push(DryBleCharacter(
			uuid = characteristicId,
			read = hasRead,
			write = hasWrite,
			notify = hasNotify,
			indicate = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
		))
		index++
	}
	callback("0", DryBleCharacterArray(dryBleCharacters))
}

/**
 * Enables value updates in three steps: the characteristic must support notify or indicate (else
 * 70002), the local stack must accept setCharacteristicNotification, and the client configuration
 * descriptor is written so the remote side starts sending. The id checks before that answer 40002,
 * 60001 or 70001, in that order.
 */
fun dry_ble_notify_character(deviceId: String, serviceId: String, characterId: String, callback: (result: String) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state())
		return
	}
	if (! DryBle.shared().connectDeviceMap.has(deviceId)) {
		callback("40002")
		return
	}
	if (! DryBle.shared().serviceMap.has(serviceId)) {
		callback("60001")
		return
	}
	if (! DryBle.shared().characterMap.has(characterId)) {
		callback("70001")
		return
	}
	val bluetoothGattCharacter = DryBle.shared().characterMap.get(characterId)!!
	val properties = bluetoothGattCharacter.properties
	val hasNotify = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
	val hasIndicate = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 
	if(!hasNotify && !hasIndicate){
		callback("70002")
		return
	}
	// 00002902-0000-1000-8000-00805f9b34fb is the standard Client Characteristic Configuration
	// descriptor UUID from the Bluetooth specification.
	val gattDescriptors = bluetoothGattCharacter.descriptors.filter { it.uuid == UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") };
	// A characteristic without the client configuration descriptor is treated like one without
	// notify, returning 70002.
	if(gattDescriptors.isEmpty()){
		callback("70002")
		return
	}
	val bluetoothGatt = DryBle.shared().connectDeviceMap.get(deviceId)!!
	// This only tells the local stack to pass updates to the GATT callback; the remote device
	// sends none until the descriptor write below.
	val isSuccess = bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacter, true)
	if(!isSuccess){
		callback("70002")
		return
	}
	// The client configuration descriptor turns on notification, or indication when only that is
	// supported.
	val gattDescriptor = gattDescriptors[0]
	gattDescriptor.value = if (hasNotify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
	// "0" is reported as soon as the descriptor write is issued, before the device answers it.
	bluetoothGatt.writeDescriptor(gattDescriptor)
	callback("0")
}

fun dry_ble_on_character_value_change(callback: (deviceId: String, serviceId: String, characterId: String, value: UTSArray<Number>) -> Unit) {
	DryBle.shared().characterValueChangeListener = callback
}

fun dry_ble_off_character_value_change() {
	DryBle.shared().characterValueChangeListener = null
}

/**
 * Checks the ids and the read property (70003 if absent), issues readCharacteristic and reports
 * "0" at once; the value itself never reaches this callback, whose only argument is the code.
 */
fun dry_ble_read_character_value(deviceId: String, serviceId: String, characterId: String, callback: (result: String) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state())
		return
	}
	if (! DryBle.shared().connectDeviceMap.has(deviceId)) {
		callback("40002")
		return
	}
	if (! DryBle.shared().serviceMap.has(serviceId)) {
		callback("60001")
		return
	}
	if (! DryBle.shared().characterMap.has(characterId)) {
		callback("70001")
		return
	}
	val bluetoothGattCharacter = DryBle.shared().characterMap.get(characterId)!!;
	val properties = bluetoothGattCharacter.properties
	if((properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0){
        callback("70003")
        return
    }
	val bluetoothGatt = DryBle.shared().connectDeviceMap.get(deviceId)!!
	bluetoothGatt.readCharacteristic(bluetoothGattCharacter);
	callback("0")
}

/**
 * Checks the ids and the property matching writeType (70004 if absent), then stores device,
 * service and characteristic ids and callback, and reports no code here. "write" uses
 * WRITE_TYPE_DEFAULT; every other value is sent without response, and only "write" and
 * "writeNoResponse" are checked against the properties.
 */
fun dry_ble_write_character_value(deviceId: String, serviceId: String, characterId: String, writeType: String, value: UTSArray<Number>, callback: (result: String) -> Unit) {
	if (dry_ble_adapter_state() != "0") {
		callback(dry_ble_adapter_state())
		return
	}
	if (! DryBle.shared().connectDeviceMap.has(deviceId)) {
		callback("40002")
		return
	}
	if (! DryBle.shared().serviceMap.has(serviceId)) {
		callback("60001")
		return
	}
	if (! DryBle.shared().characterMap.has(characterId)) {
		callback("70001")
		return
	}
	val bluetoothGattCharacter = DryBle.shared().characterMap.get(characterId)!!;
	val properties = bluetoothGattCharacter.properties
	if(writeType == "write"){
		if((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0){
	        callback("70004")
	        return
	    }
	}
	if(writeType == "writeNoResponse"){
		if((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0){
	        callback("70004")
	        return
	    }
	}
	var type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
	if(writeType == "write"){
		type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
	}
	DryBle.shared().writeDeviceId = deviceId
	DryBle.shared().writeServiceId = serviceId
	DryBle.shared().writeCharacterId = characterId
	DryBle.shared().writeCallback = callback;
	// Write type and value are set on the shared characteristic object from characterMap just
	// before writeCharacteristic, which sends what the object holds at that moment.
	bluetoothGattCharacter.writeType = type
	bluetoothGattCharacter.value = DryBle.number_array_to_byte_array(value);
	val bluetoothGatt = DryBle.shared().connectDeviceMap.get(deviceId)!!
	bluetoothGatt.writeCharacteristic(bluetoothGattCharacter);
}

// 始终返回空设备列表
fun dry_ble_system_connected_devcies(services: UTSArray<String>, callback: (result: String, devices: DryBleDeviceArray) -> Unit) {
	callback("0", DryBleDeviceArray(utsArrayOf()))
}

/* JavaScript Export Functions Start */
fun dry_ble_request_android_permissionByJs(callback: UTSCallback) {
    // Each ByJs wrapper builds its typed function once: the first call stores in fnJS a function
    // forwarding to the UTSCallback, and later calls with the same UTSCallback cast and reuse it,
    // so repeated listener registrations store the same function object.
    dry_ble_request_android_permission(if (callback.fnJS != null) {
        callback.fnJS as (code: Number) -> Unit
    } else {
        callback.fnJS = fun(code: Number) {
            callback(code)
        }
        callback.fnJS as (code: Number) -> Unit
    })
}
fun dry_ble_check_ios_permissionByJs(callback: UTSCallback) {
    dry_ble_check_ios_permission(if (callback.fnJS != null) {
        callback.fnJS as (code: Number) -> Unit
    } else {
        callback.fnJS = fun(code: Number) {
            callback(code)
        }
        callback.fnJS as (code: Number) -> Unit
    })
}
/**
 * Synchronous: the state code is returned directly rather than through a callback.
 */
fun dry_ble_adapter_stateByJs(): String {
    return dry_ble_adapter_state()
}
fun dry_ble_open_adapterByJs(callback: UTSCallback) {
    dry_ble_open_adapter(if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
fun dry_ble_close_adapterByJs() {
    dry_ble_close_adapter()
}
fun dry_ble_on_adapter_state_changeByJs(callback: UTSCallback) {
    dry_ble_on_adapter_state_change(if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
fun dry_ble_off_adapter_state_changeByJs() {
    dry_ble_off_adapter_state_change()
}
fun dry_ble_is_scanningByJs(): Boolean {
    return dry_ble_is_scanning()
}
fun dry_ble_start_scan_devicesByJs(services: UTSArray<String>, reset: Boolean, repeats: Boolean, ignoreComplex: Boolean, scanLevel: String, callback: UTSCallback) {
    dry_ble_start_scan_devices(services, reset, repeats, ignoreComplex, scanLevel, if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
fun dry_ble_stop_scan_devicesByJs() {
    dry_ble_stop_scan_devices()
}
/**
 * The listener wrappers store the cached function as the single listener, so a new script callback
 * replaces the old one.
 */
fun dry_ble_on_device_foundByJs(callback: UTSCallback) {
    dry_ble_on_device_found(if (callback.fnJS != null) {
        callback.fnJS as (device: DryBleDevice) -> Unit
    } else {
        callback.fnJS = fun(device: DryBleDevice) {
            callback(device)
        }
        callback.fnJS as (device: DryBleDevice) -> Unit
    })
}
fun dry_ble_off_device_foundByJs() {
    dry_ble_off_device_found()
}
fun dry_ble_connect_deviceByJs(deviceId: String, timeout: Number, autoConnect: Boolean, callback: UTSCallback) {
    dry_ble_connect_device(deviceId, timeout, autoConnect, if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
fun dry_ble_disconnect_deviceByJs(deviceId: String, timeout: Number, callback: UTSCallback) {
    dry_ble_disconnect_device(deviceId, timeout, if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
fun dry_ble_on_connect_state_changeByJs(callback: UTSCallback) {
    dry_ble_on_connect_state_change(if (callback.fnJS != null) {
        callback.fnJS as (deviceId: String, state: Boolean) -> Unit
    } else {
        callback.fnJS = fun(deviceId: String, state: Boolean) {
            callback(deviceId, state)
        }
        callback.fnJS as (deviceId: String, state: Boolean) -> Unit
    })
}
fun dry_ble_off_connect_state_changeByJs() {
    dry_ble_off_connect_state_change()
}
fun dry_ble_discover_servicesByJs(deviceId: String, callback: UTSCallback) {
    dry_ble_discover_services(deviceId, if (callback.fnJS != null) {
        callback.fnJS as (code: String, services: DryBleServiceArray) -> Unit
    } else {
        callback.fnJS = fun(code: String, services: DryBleServiceArray) {
            callback(code, services)
        }
        callback.fnJS as (code: String, services: DryBleServiceArray) -> Unit
    })
}
fun dry_ble_discover_charactersByJs(deviceId: String, serviceId: String, callback: UTSCallback) {
    dry_ble_discover_characters(deviceId, serviceId, if (callback.fnJS != null) {
        callback.fnJS as (code: String, characters: DryBleCharacterArray) -> Unit
    } else {
        callback.fnJS = fun(code: String, characters: DryBleCharacterArray) {
            callback(code, characters)
        }
        callback.fnJS as (code: String, characters: DryBleCharacterArray) -> Unit
    })
}
fun dry_ble_notify_characterByJs(deviceId: String, serviceId: String, characterId: String, callback: UTSCallback) {
    dry_ble_notify_character(deviceId, serviceId, characterId, if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
fun dry_ble_on_character_value_changeByJs(callback: UTSCallback) {
    dry_ble_on_character_value_change(if (callback.fnJS != null) {
        callback.fnJS as (deviceId: String, serviceId: String, characterId: String, value: UTSArray<Number>) -> Unit
    } else {
        callback.fnJS = fun(deviceId: String, serviceId: String, characterId: String, value: UTSArray<Number>) {
            callback(deviceId, serviceId, characterId, value)
        }
        callback.fnJS as (deviceId: String, serviceId: String, characterId: String, value: UTSArray<Number>) -> Unit
    })
}
fun dry_ble_off_character_value_changeByJs() {
    dry_ble_off_character_value_change()
}
fun dry_ble_read_character_valueByJs(deviceId: String, serviceId: String, characterId: String, callback: UTSCallback) {
    dry_ble_read_character_value(deviceId, serviceId, characterId, if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
/**
 * value passes through as numbers; conversion to bytes happens in dry_ble_write_character_value.
 */
fun dry_ble_write_character_valueByJs(deviceId: String, serviceId: String, characterId: String, writeType: String, value: UTSArray<Number>, callback: UTSCallback) {
    dry_ble_write_character_value(deviceId, serviceId, characterId, writeType, value, if (callback.fnJS != null) {
        callback.fnJS as (code: String) -> Unit
    } else {
        callback.fnJS = fun(code: String) {
            callback(code)
        }
        callback.fnJS as (code: String) -> Unit
    })
}
/**
 * services is forwarded but not read by the Android function, which answers "0" with an empty
 * list.
 */
fun dry_ble_system_connected_devciesByJs(services: UTSArray<String>, callback: UTSCallback) {
    dry_ble_system_connected_devcies(services, if (callback.fnJS != null) {
        callback.fnJS as (code: String, devices: DryBleDeviceArray) -> Unit
    } else {
        callback.fnJS = fun(code: String, devices: DryBleDeviceArray) {
            callback(code, devices)
        }
        callback.fnJS as (code: String, devices: DryBleDeviceArray) -> Unit
    })
}
/* JavaScript Export Functions End */
