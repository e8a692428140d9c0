package com.pellania.imagestovideo

/**
 * A caption over the render worker's video: a segment's text, shown from start to end (seconds).
 */
class OverlayRectangle(val style: TextStyle, val start: Float, val end: Float)
