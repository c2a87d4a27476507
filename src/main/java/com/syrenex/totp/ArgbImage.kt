package com.syrenex.totp

/** An image as ARGB pixels, row by row. */
class ArgbImage(val width: Int, val height: Int, val pixels: IntArray)
