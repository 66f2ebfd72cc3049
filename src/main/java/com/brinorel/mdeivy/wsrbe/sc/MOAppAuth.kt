/*
 * Holds an app authorization record: ids, a use count, a code and secret, a remark, four
 * timestamps and a modifiers bit set. Every property has a protected setter, so outside code can
 * only read it. refresh is the one method that changes values after construction.
 */
package com.brinorel.mdeivy.wsrbe.sc

class MOAppAuth(id: Long, inst: Long, client: Long, modifiers: Int, times: Int, code: String, secret: String, remark: String, created: Long, modified: Long, accessed: Long, expired: Long) {
    var id: Long
        protected set
    var inst: Long
        protected set
    var client: Long
        protected set
    var modifiers: Int
        protected set
    var times: Int
        protected set
    var code: String
        protected set
    var secret: String
        protected set
    var remark: String
        protected set
    var created: Long
        protected set
    var modified: Long
        protected set
    var accessed: Long
        protected set
    var expired: Long
        protected set

    /**
     * Copy constructor that passes each property of the source through the primary constructor,
     * giving a separate record with the same values.
     */
    constructor(that: MOAppAuth) : this(that.id, that.inst, that.client, that.modifiers, that.times, that.code, that.secret, that.remark, that.created, that.modified, that.accessed, that.expired) {}

    protected fun refresh(accessed: Long, expired: Long) {
        this.accessed = accessed
        this.expired = expired
    }

    /**
     * True when bit 0x01 is set, so modifiers 3 gives true and 2 gives false.
     */
    val isFirewallEnabled: Boolean
        get() = modifiers and MODIFIER_FIREWALL != 0

    companion object {
        const val MODIFIER_FIREWALL = 0x01
    }

    init {
        this.id = id
        this.inst = inst
        this.client = client
        this.modifiers = modifiers
        this.times = times
        this.code = code
        this.secret = secret
        this.remark = remark
        this.created = created
        this.modified = modified
        this.accessed = accessed
        this.expired = expired
    }
}
