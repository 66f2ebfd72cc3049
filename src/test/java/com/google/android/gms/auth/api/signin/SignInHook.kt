package com.google.android.gms.auth.api.signin

/** Sets the Google sign-in stand-in's test hook: the next sign-in fails, or is cancelled. */
object SignInHook {
    fun failNext(cancelled: Boolean) {
        GoogleSignInApi.nextFailure = if (cancelled) GoogleSignInApi.SIGN_IN_CANCELLED else GoogleSignInApi.SIGN_IN_FAILED
    }
}
