package com.brinorel.mdeivy.wsrbe

/**
 * Summary: Trade delegate.
 * Description:
 * Include callbacks
 * about products, purchases and consumption.
 */
interface QZTradeDelegate {
    /**
     * Request Products Success
     * @param aProducts Products
     */
    fun requestProductsSuccess(aProducts: Array<BKProduct?>)

    /**
     * Request Products by productIds failure
     */
    fun requestProductsFailure(aError: ZRError)

    /**
     * Buy product success
     *
     * @param aArgs       server verify receipt result
     */
    fun buyProductSuccess(aArgs: MutableMap<String,Any?>)

    /**
     * Buy product failure. aError describes why the purchase did not complete and could not be
     * verified.
     */
    fun buyProductFailure(aError: ZRError)

    /**
     * Consume PaymentQueue product success
     *
     * @param aArgs       server verify receipt result
     */
    fun consumeSuccess(aArgs: Map<String,Any?>)

    /**
     * consume failure
     *
     * @param aError
     */
    fun consumeFailure(aError: ZRError)
}
