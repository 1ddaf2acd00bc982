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
        private const val MESSAGE_DOWNLOAD = 0
    }

    private var mHasQuit = false
    private var mRequestHandler: Handler? = null
    private val mRequestMap = ConcurrentHashMap<T, String>()
    private var mThumbnailDownloadListener: ThumbnailDownloadListener<T>? = null

    fun setThumbnailDownloadListener(listener: ThumbnailDownloadListener<T>) {
        mThumbnailDownloadListener = listener
    }

    override fun quit(): Boolean {
        mHasQuit = true
        return super.quit()
    }

    fun queueThumbnail(target: T, url: String?) {
        Log.i(TAG, "Got a URL: " + url!!)
        mRequestMap[target] = url
        // mRequestHandler is set only in onLooperPrepared, so calling this before the thread's
        // looper is ready throws.
        mRequestHandler!!
            .obtainMessage(MESSAGE_DOWNLOAD, target)
            .sendToTarget()
    }

    override fun onLooperPrepared() {
        mRequestHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == MESSAGE_DOWNLOAD) {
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
            val url = mRequestMap[target] ?: return
            val responseInt = Ping.getPing(url).toInt()

            // The first delayCount deliveries run with no wait. Once countRequests reaches
            // delayCount, every later one is posted delay ms later (5000 by default). The counter
            // grows only when a posted runnable runs.
            mResponseHandler.postDelayed(Runnable {
                countRequests++
                if (mRequestMap[target] !== url || mHasQuit)
                    return@Runnable
                mRequestMap.remove(target)
                mThumbnailDownloadListener!!.onThumbnailDownloaded(target, responseInt.toString())
            }, if (countRequests >= delayCount) delay else 0)
        } catch (ioe: Exception) {
            Log.e(TAG, "Error downloading image", ioe)
        }
    }


    fun clearQueue() {
        mRequestHandler!!.removeMessages(MESSAGE_DOWNLOAD)
        mRequestMap.clear()
    }

    interface ThumbnailDownloadListener<T> {
        fun onThumbnailDownloaded(target: T, thumbnail: String)
    }
}
