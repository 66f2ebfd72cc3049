/*
 * Contract for records exposing created and accessed Longs and a modified string.
 */
package com.brinorel.mdeivy.wsrbe.sc

interface MOSyncable {
    val created: Long
    val accessed: Long
    val modified: String
}
