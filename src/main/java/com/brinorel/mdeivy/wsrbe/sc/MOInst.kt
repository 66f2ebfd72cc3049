package com.brinorel.mdeivy.wsrbe.sc

/**
 * Base of MOClient. modified is the server's stamp of the config, sent back as "time"; "0" until
 * a sync stores one.
 */
open class MOInst {
    var modified: String = "0"
}
