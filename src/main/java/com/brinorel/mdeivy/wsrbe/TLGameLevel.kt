/*
 * Lists game levels from UNDERZERO up to SIX in ascending order.
 */
package com.brinorel.mdeivy.wsrbe

enum class TLGameLevel {
    UNDERZERO,
    ZERO ,
    ONE  ,
    TWO  ,
    THREE,
    FOUR ,
    FIVE ,
    SIX
}
