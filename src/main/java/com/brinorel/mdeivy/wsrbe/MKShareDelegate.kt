package com.brinorel.mdeivy.wsrbe

/**
 * The game's share delegate, kept by WSRBEU.setShareDelegate.
 */
interface MKShareDelegate
