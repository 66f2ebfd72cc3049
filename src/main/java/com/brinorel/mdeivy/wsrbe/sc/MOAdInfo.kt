/*
 * Holds one ad's display data as read-only values, along with a modifiers bit set that the four
 * is-properties each test against one flag constant.
 */
package com.brinorel.mdeivy.wsrbe.sc

class MOAdInfo(modifiers: Int, duration: Int, image: String, link: String, title: String, desc: String, width: Int, heigth: Int, backgroundColor: Int, digest: String) {

    val modifiers: Int
    val duration: Int
    val image: String
    val link: String
    val title: String
    val desc: String
    val width: Int
    val heigth: Int
    val backgroundColor: Int
    val digest: String

    /**
     * Each flag property masks modifiers with one bit. For example, modifiers 0x05 makes closable
     * and embedded true, and redirect and resizable false.
     */
    val isClosable: Boolean
        get() = modifiers and CLOSABLE != 0

    val isRedirect: Boolean
        get() = modifiers and REDIRECT != 0

    val isEmbedded: Boolean
        get() = modifiers and EMBEDDED != 0

    val isResizable: Boolean
        get() = modifiers and RESIZABLE != 0

    companion object {
        /**
         * The flags are distinct single bits, so they combine with or: CLOSABLE or RESIZABLE gives
         * 0x09.
         */
        const val CLOSABLE = 0x01
        const val REDIRECT = 0x02
        const val EMBEDDED = 0x04
        const val RESIZABLE = 0x08
    }

    init {
        this.modifiers = modifiers
        this.duration = duration
        this.image = image
        this.link = link
        this.title = title
        this.desc = desc
        this.width = width
        this.heigth = heigth
        this.backgroundColor = backgroundColor
        this.digest = digest
    }
}
