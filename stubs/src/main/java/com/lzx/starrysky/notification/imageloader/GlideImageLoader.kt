// Stand-in for StarrySky (not served here): the notification cover loader handed to StarrySkyInstall.
package com.lzx.starrysky.notification.imageloader

class GlideImageLoader
