package com.facebook.login

import com.facebook.FacebookException

/** Sets the Facebook login stand-in's test hook: the next login fails with this error. */
object LoginHook {
    fun failNext(message: String) {
        LoginManager.nextError = FacebookException(message)
    }
}
