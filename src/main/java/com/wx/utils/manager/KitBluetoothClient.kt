/*
 * Wraps a BLE client to scan for devices, connect to one, subscribe to its notify characteristic
 * and send bytes to its write characteristic. Bytes given to put() go onto a queue thread whose
 * listener calls write(). write() only sends once notifyDevice has stored the mac, after a connect
 * that found both characteristics. Each incoming notification goes to BTParse.unpack and also
 * posts message 0 to a main-looper handler. That handler reports connected on the first packet and
 * disconnected after three seconds of silence through connectCallback, so link state here follows
 * data flow, not the GATT connection.
 */
package com.wx.utils.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.blankj.utilcode.util.LogUtils
import com.wx.ble.library.BluetoothClient
import com.wx.ble.library.connect.options.BleConnectOptions
import com.wx.ble.library.connect.response.BleConnectResponse
import com.wx.ble.library.connect.response.BleNotifyResponse
import com.wx.ble.library.connect.response.BleWriteResponse
import com.wx.ble.library.model.BleGattProfile
import com.wx.ble.library.search.SearchRequest
import com.wx.ble.library.search.SearchResult
import com.wx.ble.library.search.response.SearchResponse
import com.wx.utils.QueueThread
import com.wx.utils.bluetooth.BTParse
import java.util.Arrays
import java.util.UUID

class KitBluetoothClient(private val context: Context,private val  parse:BTParse) {

    /**
     * The callback is held for as long as the search, so an inline lambda still gets every device.
     */
    private inner class KitSearchResponse(private val function: (SearchResult) -> Unit) : SearchResponse{
        override fun onSearchStarted() {

        }

        /**
         * Null results are skipped, and every non-null result goes straight to the caller's
         * function.
         */
        override fun onDeviceFounded(device: SearchResult?) {
            if (device!=null){
                function(device)
            }

        }

        override fun onSearchStopped() {

        }

        override fun onSearchCanceled() {

        }
    }

    companion object{
        const val UUID_SERVICE="0000AB00-0000-1000-8000-00805f9b34fb"
        const val UUID_WRITE="0000AB01-0000-1000-8000-00805f9b34fb"
        const val UUID_NOTIFY="0000AB02-0000-1000-8000-00805f9b34fb"
    }
    /**
     * Holds the System.currentTimeMillis value of the latest notification and is written only by
     * the handler.
     */
    var lastTime=0L
    /**
     * Called on the main thread with true on the first packet after silence and false after 3
     * seconds without packets, separately from connectDevice's own callback.
     */
    var connectCallback:((Boolean)->Unit)?=null
        /**
         * Any exception thrown by write inside the listener is caught and dropped there.
         */
        private val queueThread by lazy {
            QueueThread<ByteArray>(object :QueueThread.QueueListener<ByteArray>{
                override fun onStreamData(bs: ByteArray) {
                    try {
                        write(bs)
                    }catch (e:Exception){
                    }
                }

            })
        }
    // Message 0 marks incoming data; message 1 fires when no data arrived for 3 seconds.
    private val handler by lazy {
        object : Handler(Looper.getMainLooper()){
            /**
             * isConnect reads this flag directly, which works because the private property keeps
             * the anonymous handler type.
             */
            var connected=false
            override fun handleMessage(msg: Message) {
                when(msg.what){
                    0->{
                        if(!connected){
                            connected=true
                            connectCallback?.invoke(connected)
                        }
                        lastTime=System.currentTimeMillis()
                        // Cancelling the pending timeout before rescheduling restarts the 3000 ms
                        // window: packets at 0 ms and 2500 ms move the timeout to 5500 ms.
                        removeMessages(1)
                        sendEmptyMessageDelayed(1,3000)
                    }
                    1->{
                        // Message 1 is only scheduled by message 0, so false is reported once per
                        // silence after data.
                        connected=false
                        connectCallback?.invoke(connected)
                    }
                }

            }
        }
    }
    fun isConnect():Boolean{
       return handler.connected
    }
    var mac=""
    private val  bluetoothClient by lazy {
        BluetoothClient(context);
    }
    /**
     * The consumer thread starts when the client is constructed, before any device is connected.
     */
    init {
        queueThread.start()
    }
    /**
     * Any running search is stopped first, then a single LE search built with 5000 and 3 starts.
     */
    fun startScanDevices(callback:(SearchResult)->Unit){
        bluetoothClient.stopSearch()
        val request= SearchRequest.Builder()
            .searchBluetoothLeDevice(5000,3).build()

        bluetoothClient.search(request, KitSearchResponse(callback))
    }
    /**
     * The request runs the builder's tasks in the order given: LE, classic, then a shorter LE
     * search.
     */
    fun startScanDevices(callback: SearchResponse){
        bluetoothClient.stopSearch()
        val request= SearchRequest.Builder()
            .searchBluetoothLeDevice(5000,2)
            .searchBluetoothClassicDevice(5000)
            .searchBluetoothLeDevice(2000)
            .build()
        bluetoothClient.search(request, callback)
    }
    fun connectDevice(mac: String, callback:((Boolean)->Unit)?=null){

        // Pending requests for this mac are cleared and its cache refreshed before every connect
        // attempt.
        bluetoothClient.clearRequest(mac, 2);
        bluetoothClient.refreshCache(mac);
        val options = BleConnectOptions.Builder()
            .setConnectRetry(3)
            .setConnectTimeout(30000)
            .setServiceDiscoverRetry(3)
            .setServiceDiscoverTimeout(20000)
            .build();
        bluetoothClient.connect(mac, options, object :BleConnectResponse{
            override fun onResponse(code: Int, data: BleGattProfile?) {
                LogUtils.e(code,data)
                // Success needs code 0 and a profile whose service matching UUID_SERVICE,
                // case-insensitively, has both the notify and write characteristics.
                if (code == 0 && data!=null) {
                    val services=data.services
                    services?.forEach {
                        if (it.uuid!=null && it.uuid.toString().equals(UUID_SERVICE,true)){
                            val characters=it.characters
                            if (characters!=null){
                                var readUUID: UUID? = null
                                var writeUUID: UUID? = null
                                characters.forEach {
                                    if (it.uuid?.toString().equals(UUID_NOTIFY,true))
                                        readUUID = it.uuid
                                    if (it.uuid?.toString().equals(UUID_WRITE,true))
                                        writeUUID = it.uuid

                                }
                                if (readUUID!=null && writeUUID!=null) {
                                    notifyDevice(mac)
                                    callback?.invoke(true)

                                    // forEach is inline, so this return leaves onResponse and
                                    // skips the false callback below; without it both true and
                                    // false would fire.
                                    return
                                }
                            }


                        }
                    }
                }
                // Reached on a failure code, a null profile, a missing service or a missing
                // characteristic.
                callback?.invoke(false)

            }

        })
    }
    private fun notifyDevice(mac: String){
        // Setting mac here enables write(), before the success callback; until then write() does
        // nothing.
        this.mac=mac
        bluetoothClient.notify(mac, UUID.fromString(UUID_SERVICE),
            UUID.fromString(UUID_NOTIFY), object : BleNotifyResponse{
                override fun onResponse(code: Int) {
                    LogUtils.e(code)
                }

                override fun onNotify(service: UUID?, character: UUID?, value: ByteArray?) {
                    try {
                        LogUtils.e(Arrays.toString(value))
                        // Every notification counts as liveness, even one whose value is null.
                        handler.sendEmptyMessage(0)
                        value?.apply {
                            parse.unpack(this)
                        }
                    }catch (e:Exception){
                    }
                }

            })
    }
    fun put(byteArray: ByteArray){
        queueThread.put(byteArray)
    }
    fun write(byteArray: ByteArray){
        // An empty mac means notifyDevice has not run, so the bytes are dropped; the write
        // response code is ignored.
        if (mac.length>0){
            bluetoothClient.write(mac, UUID.fromString(UUID_SERVICE),
                UUID.fromString(UUID_WRITE), byteArray, object : BleWriteResponse{
                    override fun onResponse(code: Int) {

                    }

                })
        }
    }
}
