package com.ralvimex.drive.activity

import f.c.a.b.o.f_2

/**
 * Failure callback that only prints the stack trace.
 */
internal object PrintFailureListener : f_2 {
    override fun d(exception: Exception) {
        exception.printStackTrace()
    }
}
