package com.brinorel.mdeivy.wsrbe

/**
 * Summary: Account bind delegate
 * Description:
 * 包含有关绑定账号结果的回调接口
 */
interface NHWAccountBindDelegate {

    /**
     * Bind success
     */
    fun bindSuccess(aUser:LTUser)

    /**
     * bind failure
     * @param aError
     */
    fun bindFailure(aError: ZRError)

}
