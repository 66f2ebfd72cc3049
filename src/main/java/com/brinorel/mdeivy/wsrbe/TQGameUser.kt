/*
 * Holds a player's game identity: a fixed role id, plus a mutable server id, locale and extra
 * text, which defaults to empty.
 */
package com.brinorel.mdeivy.wsrbe

class TQGameUser @JvmOverloads constructor (aRoleId: String, aServerId: String, aLocale: String,aExtra: String = "") {
    val roleId: String
    var serverId: String
    var locale: String
    var extra: String

    init {
        roleId   = aRoleId
        serverId = aServerId
        locale   = aLocale
        extra    = aExtra
    }
}
