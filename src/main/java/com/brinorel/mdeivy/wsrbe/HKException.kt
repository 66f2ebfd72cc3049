/*
 * Exception of the SDK, built from either a message or a cause.
 */
package com.brinorel.mdeivy.wsrbe

class HKException : Exception {
    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)
}
