/*
 * Loads the big picture and large icon bitmaps named in a push payload, then calls a listener once
 * loading is done. Local file paths are decoded immediately on the calling thread, downsampled
 * toward 1000 by 400. Http and https URLs are queued as tasks for the loader's own cached thread
 * pool. The listener runs directly when nothing is queued; otherwise it runs on a pool thread
 * after every download ends or 20 seconds pass. Failed loads are logged and leave that bitmap
 * unset.
 */
package com.zalvovan.pushnotification.notification

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import java.io.IOException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanBePrivate", "unused")
class ImageLoader {

    private val TAG = "ImageController"

    @Suppress("ConstPropertyName")
    companion object {
        private const val IMAGE_SIZE_HEIGHT = 400
        private const val IMAGE_SIZE_WIDTH = 1000
    }

    /**
     * Each ImageLoader creates its own pool, and a cached pool starts threads as needed, so the
     * waiting task and both downloads can run at the same time.
     */
    private val imageDownloadThreadPool: ExecutorService = Executors.newCachedThreadPool()

    fun setImageBitmapFromPayload(payload: PushNotificationPayload, listener: () -> Unit) {
        val callbacks = mutableListOf<Callable<Unit>>()

        payload.fileUrl.let { fileUrl ->
            if (fileUrl.isNotEmpty()) {
                // The scheme is matched case-insensitively; any other non-empty value is treated
                // as a file path and decoded right away rather than queued.
                if (fileUrl.startsWith("http://", ignoreCase = true) || fileUrl.startsWith("https://", ignoreCase = true))
                    callbacks.add {
                        val result = downloadBitmap(fileUrl)
                        if(null == result) {
                            Log.w(TAG, "BigPictureBitmap download is fail : $fileUrl")
                        } else {
                            payload.imageBitmap = result
                        }
                    }
                else {
                    val result = loadBitmap(fileUrl)
                    if(null == result) {
                        Log.w(TAG, "BigPictureBitmap load is fail : $fileUrl")
                    } else {
                        payload.imageBitmap = result
                    }
                }
            }
        }

        payload.largeIconUrl.let { largeIconUrl ->
            if (largeIconUrl.isNotEmpty()) {
                if (largeIconUrl.startsWith("http://", ignoreCase = true) || largeIconUrl.startsWith("https://", ignoreCase = true))
                    callbacks.add {
                        val result = downloadBitmap(largeIconUrl)
                        if(null == result) {
                            Log.w(TAG, "LargeIconUrl download is fail : $largeIconUrl")
                        } else {
                            payload.largeIconBitmap = result
                        }
                    }
                else {
                    val result = loadBitmap(largeIconUrl)
                    if(null == result) {
                        Log.w(TAG, "LargeIconUrl load is fail : $largeIconUrl")
                    } else {
                        payload.largeIconBitmap = result
                    }
                }
            }
        }

        // With no downloads queued, the listener runs synchronously before this method returns.
        if (callbacks.isEmpty()) {
            listener()
            return
        }

        // invokeAll blocks, so it runs inside its own pool task to keep the caller free; downloads
        // still running at the timeout are cancelled, and the listener is called anyway without
        // their bitmaps.
        imageDownloadThreadPool.execute {
            // Wait at most 20 seconds for all downloads before notifying the listener
            imageDownloadThreadPool.invokeAll(callbacks, 20_000, TimeUnit.MILLISECONDS)
            listener()
        }
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        // For a 4000-wide, 1600-high image, the halves are 2000 and 800. Both pass at 1, so the
        // size becomes 2; 1000 and 400 still pass, so it becomes 4; 500 fails, so the result is 4,
        // giving a 1000 by 400 decode.
        if (height > IMAGE_SIZE_HEIGHT || width > IMAGE_SIZE_WIDTH) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Double inSampleSize while both halved dimensions stay at or above
            // the requested height and width.
            while (halfHeight / inSampleSize >= IMAGE_SIZE_HEIGHT && halfWidth / inSampleSize >= IMAGE_SIZE_WIDTH) {
                inSampleSize *= 2
            }

        }

        return inSampleSize
    }

    private fun loadBitmap(path: String): Bitmap? {
        Log.d(TAG, "loadBitmap: $path")
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // Because inJustDecodeBounds is set, this call only fills outWidth and outHeight and
        // returns no bitmap.
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    private fun downloadBitmap(url: String): Bitmap? {
        Log.d(TAG, "downloadBitmap: $url")
        return try {
            // Connect and read each wait up to 15 seconds; only IOException is turned into null,
            // and decodeStream also yields null when the body is not a decodable image.
            val connection = URL(url).openConnection()
            connection.apply {
                doInput = true
                readTimeout = 15000
                connectTimeout = 15000
                connect()
            }

            BitmapFactory.decodeStream(connection.getInputStream())
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

}
