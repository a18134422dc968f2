/*
 * Task failure listener that only prints the exception's stack trace.
 */
package com.ralvimex.drive.activity

import com.google.android.gms.tasks.OnFailureListener

internal object PrintFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        exception.printStackTrace()
    }
}
