/*
 * Task failure listener that logs the exception message under tag "exception" and prints its stack
 * trace.
 */
package com.ralvimex.drive.activity

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object LogFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.e("exception", "failure-->" + exception.message)
        exception.printStackTrace()
    }
}
