package com.ralvimex.drive.activity

import android.util.Log
import f.c.a.b.o.f_2

/**
 * Failure callback that logs the exception message and then its stack trace.
 */
internal object LogFailureListener : f_2 {
    override fun d(exception: Exception) {
        Log.e("exception", "failure-->" + exception.message)
        exception.printStackTrace()
    }
}
