/*
 * Describes one audio file. Only duration is nullable; name, size and lastModified are always set.
 */
package com.example.ctrl891.model

data class AudioFile(
    val name: String,
    val size: Long,
    val lastModified: Long,
    val duration: Long?,
)
