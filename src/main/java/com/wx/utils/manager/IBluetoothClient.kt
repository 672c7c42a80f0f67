/*
 * Wraps the BleSdkManager2 singleton to scan, connect, write, disconnect and release, and feeds
 * each received byte array into the supplied BTParse. Outgoing data can go through put, which
 * queues it on a background QueueThread, or through write, which sends it right away.
 */
package com.wx.utils.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context

import com.wx.blesdk.BleSdkManager2
import com.wx.blesdk.search.BleScanManager2
import com.wx.utils.QueueThread
import com.wx.utils.bluetooth.BTParse

// BLE 封装
@SuppressLint("MissingPermission")
class IBluetoothClient(private val context: Context, private val parse: BTParse) {


    var connectCallback: ((Boolean) -> Unit)? = null

    private val queueThread : QueueThread<ByteArray> by lazy {
        QueueThread(object: QueueThread.QueueListener<ByteArray>{
            override fun onStreamData(bytes: ByteArray) {
                //队列发数据
                try {
                    write(bytes)
                    // The 50 ms pause after each queued write spaces the packets, so ten queued
                    // arrays take at least half a second to drain. Exceptions from write or sleep
                    // are swallowed, so the queue keeps running.
                    Thread.sleep(50)
                }catch (e:Exception){

                }
            }
        })
    }

    /**
     * Touching the lazy queue here creates and starts it as soon as the client is constructed.
     */
    init { queueThread.start() }


    fun startScanDevices(callback: (BluetoothDevice) -> Unit) {
        val scanManager = BleSdkManager2.getInstance().bleScanManager
        scanManager?.setScanManagerCallback(BleScanManager2.ScanManagerCallback {
            // 搜索到设备回调
            callback(it)
        })
        scanManager?.startScan()
    }

     fun connectDevice(device: BluetoothDevice,callbackSuccess:(()->Unit)?=null,callBackFailure:(()->Unit)?=null) {

         BleSdkManager2.getInstance().setSdkManagerCallback(object :
             BleSdkManager2.SdkManagerCallback {
             override fun onSuccess(type: Int) {
                 callbackSuccess?.invoke()

             }

             override fun onFailure() {
                 callBackFailure?.invoke()
             }

             override fun onResult(value: ByteArray?) {
                 value?.let {
                     // Received bytes are decoded into the shared parse, and a null value is
                     // skipped.
                     parse.unpack(it)
                 }
             }

         })
        // 连接蓝牙
        BleSdkManager2.getInstance().connect(device)

    }

    fun isConnect() : Boolean{
        return BleSdkManager2.getInstance().isConnected;
    }

    fun put(byteArray: ByteArray) {
        queueThread.put(byteArray)
    }

    fun write(byteArray: ByteArray) {
        BleSdkManager2.getInstance().write(byteArray)
    }

    fun close() {
        BleSdkManager2.getInstance().release()
    }

    fun disconnected(){
        BleSdkManager2.getInstance().disconnect()
    }


}
