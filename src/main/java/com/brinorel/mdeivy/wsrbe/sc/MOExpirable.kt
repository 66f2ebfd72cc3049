/*
 * Extends the syncable contract with an expiry value held as a Long.
 */
package com.brinorel.mdeivy.wsrbe.sc

interface MOExpirable : MOSyncable {
    val expired: Long
}
