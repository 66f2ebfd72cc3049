package com.brinorel.mdeivy.wsrbe.gamecore

/**
 * The game's game-flow listener, kept by WSRBEU.setmGameCoreListener. No call is made on it.
 */
interface ZRGameCoreListener
