package com.brinorel.mdeivy.wsrbe

/**
 * Marker interface of the SDK's classes.
 */
interface YQConstants
