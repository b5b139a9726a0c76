// Stand-in for StarrySky (not served here): the song a PlayerControl plays.
package com.lzx.starrysky

data class SongInfo(
    val songId: String = "",
    val songUrl: String = "",
    val songName: String = "",
    val songCover: String = "",
    val duration: Long = -1
)
