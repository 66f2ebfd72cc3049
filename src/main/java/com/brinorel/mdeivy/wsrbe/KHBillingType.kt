/*
 * Names billing types; gp is its only constant.
 */
package com.brinorel.mdeivy.wsrbe

enum class KHBillingType {
    gp
}
