// Stand-in for GSYVideoPlayer's exo2 module (not served here): the kernel and cache names chosen in the setup.
package tv.danmaku.ijk.media.exo2

import com.shuyu.gsyvideoplayer.cache.ICacheManager
import com.shuyu.gsyvideoplayer.player.IPlayerManager

class Exo2PlayerManager : IPlayerManager

class ExoPlayerCacheManager : ICacheManager
