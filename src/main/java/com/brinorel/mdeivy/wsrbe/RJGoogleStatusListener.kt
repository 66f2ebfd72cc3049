/*
 * Declares one callback reporting whether the Google server setup succeeded, with an optional
 * error.
 */
package com.brinorel.mdeivy.wsrbe

interface RJGoogleStatusListener {

    fun onGoogleServerSetup(isSuccess: Boolean, aError: ZRError?)
}
