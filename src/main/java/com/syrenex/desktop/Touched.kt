package com.syrenex.desktop

/** A key together with its state bytes. */
class Touched(val key: ByteArray, val state: ByteArray)
