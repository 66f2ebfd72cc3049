/*
 * Holds one product's fixed details: identifier, name, description, price text, currency code and
 * symbol, price in micro-units and an internal number, plus a mutable type and a locale. getFloatP
 * turns the micro-unit amount into a float.
 */
package com.brinorel.mdeivy.wsrbe

class BKProduct(aId: String,aType: String,aLocale: String?,aName: String,aDesc: String,aPri: String,aCurCode : String,aCurSym : String,aPriAmountMicros : Long,aInternalNumber: String)
{
    companion object {
        const val TYPE_N = "gp"
        const val TYPE_E = "e"
        const val TYPE_D = "d"
        const val EX_MC_PT_USD = 0.032f
    }
    val identifier: String
    var type: String
    val locale: String
    val name: String
    val description: String
    val pri: String
    val currencyCode: String
    val currencySymbol: String
    val pAmountMicros: Long
    val internalNumber: String

    init {
        this.identifier = aId
        this.type = aType
        // 未指定语言时默认使用 zh-Hant
        this.locale = if (null == aLocale || aLocale.isEmpty()) "zh-Hant" else aLocale
        this.name = aName
        this.description = aDesc
        this.pri = aPri
        this.currencyCode = aCurCode
        this.currencySymbol = aCurSym
        this.pAmountMicros = aPriAmountMicros
        this.internalNumber = aInternalNumber
    }

    fun getFloatP(): Float
    {
        // Micro-units are millionths, so 4990000 becomes 4.99; the Float conversion can lose
        // precision for large amounts.
        return this.pAmountMicros.toFloat() / 1000000
    }

    val isEnabled: Boolean
        get() = true
}
