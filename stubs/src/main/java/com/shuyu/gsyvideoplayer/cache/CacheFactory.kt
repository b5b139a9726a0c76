// Stand-in for GSYVideoPlayer (not served here): holds the chosen cache manager; nothing is cached.
package com.shuyu.gsyvideoplayer.cache

interface ICacheManager

object CacheFactory {
    private var cacheManager: Class<out ICacheManager>? = null

    fun setCacheManager(cacheManager: Class<out ICacheManager>) {
        this.cacheManager = cacheManager
    }

    fun getCacheManager(): Class<out ICacheManager>? = cacheManager
}
