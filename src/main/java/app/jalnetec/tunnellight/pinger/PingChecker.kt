/*
 * Runs ping checks on a background HandlerThread and hands each result back on the caller's
 * response handler. The thread must be started and onLooperPrepared must have run before queuePing
 * or clearQueue is called, because both use the request handler created there. The target-to-URL
 * map is shared by queuePing, the worker and the posted result. If the entry for a target changes
 * before its result is posted, that result is dropped.
 */
package app.jalnetec.tunnellight.pinger

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import app.jalnetec.tunnellight.Ping
import java.util.concurrent.ConcurrentHashMap

class PingChecker<T>(
    private val mResponseHandler: Handler,
    private val delay: Long = 5000L,
    private val delayCount: Long = 9
) :
    HandlerThread(TAG) {

    companion object {
        private const val TAG = "PingChecker"
        private const val MESSAGE_PING = 0
    }

    private var mHasQuit = false
    private var mRequestHandler: Handler? = null
    private val mRequestMap = ConcurrentHashMap<T, String>()
    private var mPingListener: PingListener<T>? = null

    fun setPingListener(listener: PingListener<T>) {
        mPingListener = listener
    }

    override fun quit(): Boolean {
        mHasQuit = true
        return super.quit()
    }

    fun queuePing(target: T, url: String?) {
        Log.i(TAG, "Got a URL: " + url!!)
        // Replacing an entry for the same target makes any pending result for the old URL stale.
        mRequestMap[target] = url
        mRequestHandler!!
            .obtainMessage(MESSAGE_PING, target)
            .sendToTarget()
    }

    override fun onLooperPrepared() {
        mRequestHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == MESSAGE_PING) {
                    val target = msg.obj as T
                    Log.i(TAG, "Got a request for URL: " + mRequestMap[target])
                    handleRequest(target)
                }
            }
        }
    }

    @Volatile
    private var countRequests = 0

    private fun handleRequest(target: T) {
        try {
            // Returns without pinging if clearQueue removed the entry after the message was sent.
            val url = mRequestMap[target] ?: return
            val responseInt = Ping.getPing(url).toInt()

            // With the defaults, results post at once until nine have run (countRequests reaches
            // 9), then each waits 5000 ms.
            mResponseHandler.postDelayed(Runnable {
                countRequests++
                if (mRequestMap[target] !== url || mHasQuit)
                    return@Runnable
                mRequestMap.remove(target)
                mPingListener!!.onPingChecked(target, responseInt.toString())
            }, if (countRequests >= delayCount) delay else 0)
        } catch (ioe: Exception) {
            Log.e(TAG, "Error checking ping", ioe)
        }
    }


    /**
     * Drops unsent messages and all entries, so results already in flight are also discarded.
     */
    fun clearQueue() {
        mRequestHandler!!.removeMessages(MESSAGE_PING)
        mRequestMap.clear()
    }

    interface PingListener<T> {
        fun onPingChecked(target: T, ping: String)
    }
}
