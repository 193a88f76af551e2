/*
 * Declares how a video stream attaches, detaches and clears its Renderer sinks.
 */
package com.garrebex.skyway.core.content

import com.garrebex.skyway.core.content.sink.Renderer

interface VideoStream {
    fun addRenderer(renderer: Renderer)
    fun removeRenderer(renderer: Renderer)
    fun removeAllRenderer()
}
