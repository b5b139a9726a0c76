/*
 * Converts nullable API response objects into the app's non-null entity classes through extension
 * functions named mapper, filling each missing field with a fixed default such as "", 0, -1 or
 * "unknown". TemplateApiData.mapper chooses a list-item type from the template id and maps the
 * template's nested lists item by item with mapper. The sub-episode mapper also reads and may
 * write the local play-record table, and the sub-episode index mapper reads the player's current
 * state, so their results depend on shared state at the moment they run. The two payment-related
 * mappers throw IllegalArgumentException when a required field is missing instead of substituting
 * a default.
 */
package com.example.sadas.utils

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.api.domain.AppNewVersionInfoApiData
import com.example.sadas.api.domain.DailyShareItemApiData
import com.example.sadas.api.domain.MediaCommentInfoApiData
import com.example.sadas.api.domain.MediaDetailInfoApiData
import com.example.sadas.api.domain.MediaInfoApiData
import com.example.sadas.api.domain.MediaSubEpisodeIndexApiData
import com.example.sadas.api.domain.MediaSubEpisodeInfoApiData
import com.example.sadas.api.domain.MediaTypeInfoApiData
import com.example.sadas.api.domain.MessageApiData
import com.example.sadas.api.domain.PayRecordApiData
import com.example.sadas.api.domain.ShortVideoBuyInfoApiData
import com.example.sadas.api.domain.SubEpisodeMediaBuyInfoApiData
import com.example.sadas.api.domain.TemplateApiData
import com.example.sadas.api.domain.UserInfoApiData
import com.example.sadas.api.domain.VideoInfoApiData
import com.example.sadas.api.domain.VideoMediaInfoApiData
import com.example.sadas.api.domain.VipPackageApiData
import com.example.sadas.api.domain.WechatPayInfoApiData
import com.example.sadas.brvah.provider.TemplateAlbumRecommend
import com.example.sadas.brvah.provider.TemplateMediaBanner
import com.example.sadas.brvah.provider.TemplateMediaSlideRecommend
import com.example.sadas.brvah.provider.TemplateMediaTurn
import com.example.sadas.brvah.provider.TemplateShortVideoSlideRecommend
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.userId
import com.lzx.starrysky.utils.orDef
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Returns null when the id is missing, when the id matches no branch, or when the list a branch
 * needs is empty or too short, so callers must drop null results. Ids "7", "8", "9" and "13" are
 * also passed on as an Int to tell the album layouts apart.
 */
fun TemplateApiData.mapper(): MultiItemEntity? {
    var result: MultiItemEntity? = null
    val type = id ?: return null
    when (type) {
        "5" -> {
            if (!dataList.isNullOrEmpty()) {
                result = TemplateMediaBanner(dataList!!.map {
                    it.mapper()
                })
            }
        }
        "6", "12" -> {
            // Only whole pages of four items are kept. For example, 10 items give partCount 2,
            // subList(0, 8) and 2 turn pages, and the last 2 items are dropped. With 3 items
            // partCount is 0, the sublist is empty and no entity is built. With a null dataList
            // partCount is 1 / 4 = 0, the sublist is null, its size defaults to 1, and 1 >= 4
            // fails, so the result stays null.
            val partCount = (dataList?.size ?: 1) / 4
            val subDataList = dataList?.subList(0, partCount * 4)
            if ((subDataList?.size ?: 1) >= 4) {
                result = TemplateMediaTurn(templateName ?: "", 0, totalTurnPageCount = partCount,
                        mediaList = subDataList!!.map { it.mapper() })
            }
        }
        "7", "8", "9", "13" -> {
            if (!dataList.isNullOrEmpty()) {
                result = TemplateAlbumRecommend(type.toInt(),
                        templateName ?: "",
                        dataList!!.map { it.mapper() })
            }
        }
        "10", "11" -> {
            if (!dataList.isNullOrEmpty()) {
                result = TemplateMediaSlideRecommend(templateName ?: "", dataList!!.map { it.mapper() })
            }
        }
        "17" -> {
            // The short-video template is built only while the stored enableShortVideoModule flag
            // is on, and it uses videoDataList rather than dataList.
            if (enableShortVideoModule && !videoDataList.isNullOrEmpty()) {
                result = TemplateShortVideoSlideRecommend(templateName ?: "", videoDataList!!.map {
                    it.mapper()
                })
            }
        }
    }
    return result
}

fun MediaInfoApiData.mapper()
        : com.example.sadas.entity.MediaInfo {
    // The album id falls back to the plain id, and then to "-1" when both are missing.
    val albumId = this.albumId ?: this.id ?: "-1"
    val albumName = this.albumName ?: ""
    // The album counts as finished only when the server's status is exactly 2; null or any other
    // value maps to false.
    val endStatus = this.endStatus == 2
    val description = this.description ?: ""
    val tagNames = this.tagNames ?: ""
    val posterUrl = this.posterUrl ?: ""
    val squarePosterUrl = this.squarePosterUrl ?: ""
    val vip = this.vip.orDef()
    val playCount = this.playCount ?: 0
    val updateCount = this.updateCount ?: 0
    // The aspect ratio is a fixed string that does not depend on any server field.
    val widthAndHeightRatio = "173:238"
    // currentNum and percentage pass through unchanged, so they may still be null.
    val currentNum = this.currentNum
    val percentage = this.percentage
    val color = this.color ?: ""
    return com.example.sadas.entity.MediaInfo(
            albumId,
            albumName,
            endStatus,
            description,
            tagNames,
            posterUrl,
            squarePosterUrl,
            vip,
            playCount,
            updateCount,
            widthAndHeightRatio,
            currentNum,
            percentage,
            color
    )
}

fun MediaTypeInfoApiData.mapper(): com.example.sadas.entity.MediaTypeInfo {
    return com.example.sadas.entity.MediaTypeInfo(
            id ?: "-1",
            tagName ?: "",
            tagCover ?: ""
    )
}

/**
 * Looks up the local play record by media id, episode id (or "-1") and the current userId. If none
 * exists, it inserts a new record seeded with serverPlayProgressTime, the current time and false.
 * If a record already exists, it is returned as is and serverPlayProgressTime is ignored. Both
 * database calls are made directly in the calling thread.
 */
fun MediaSubEpisodeInfoApiData.mapper(mediaId: String, serverPlayProgressTime: Long = 0)
        : com.example.sadas.entity.MediaSubEpisodeInfo {
    //查询当前分集在本地播放记录
    var localMediaPlayRecord = SadaDatabase.instance.mediaPlayRecordDao().getMediaPlayRecord(mediaId,
            id ?: "-1",
            userId)
    if (localMediaPlayRecord == null) {
        //如果没有播放记录就创建
        localMediaPlayRecord = MediaPlayRecordEntity(
                mediaId,
                id ?: "-1",
                userId,
                serverPlayProgressTime,
                System.currentTimeMillis(),
                false)
        SadaDatabase.instance.mediaPlayRecordDao().insertMediaPlayRecord(localMediaPlayRecord)
    }
    // sortNum defaults to 1 here, while the sub-episode index mapper defaults it to 0.
    return com.example.sadas.entity.MediaSubEpisodeInfo(
            id ?: "-1",
            sortNum ?: 1,
            albumSubsetName ?: "",
            bannerPosters ?: emptyList(),
            playCount ?: 0,
            likeCount ?: 0,
            isLike.orDef(),
            isCollect.orDef(),
            duration ?: 0L,
            albumSubsetAudioUrl ?: "",
            albumSubsetContent ?: "",
            albumName ?: "",
            posters ?: "",
            description ?: "",
            updateRule ?: "",
            shareUrl ?: "",
            vip.orDef(),
            localMediaPlayRecord
    )
}

fun UserInfoApiData.mapper()
        : com.example.sadas.entity.UserInfo {
    // Gender stays null when the server omits it; otherwise it is true only for the value 0.
    val gender = this.gender?.let { it == 0 }
    return com.example.sadas.entity.UserInfo(
            id ?: "-1",
            nickName ?: "",
            avatar ?: "",
            phone ?: "",
            gender,
            age ?: "",
            city ?: "",
            wxNickName ?: "",
            isMember.orDef(),
            memberExpireTime ?: "",
            isMemberDrama.orDef(),
            memberDramaExpireTime ?: "",
            //openId非空时为true
            !(openId.isNullOrEmpty())
    )
}

fun MediaSubEpisodeIndexApiData.mapper(currentSubEpisodePlayId: String,
                                       alreadyPlayTime: Long,
                                       playCompleteOnce: Boolean)
        : com.example.sadas.entity.MediaSubEpisodeIndexInfo {
    // The id is shown as "" when missing, but isCurrentSubEpisode compares the raw nullable
    // albumSubSetId, so an episode without an id matches only a null play id, and the String
    // parameter cannot be null.
    val albumSubsetId = this.albumSubSetId ?: ""
    val albumSubsetName = this.albumSubsetName ?: ""
    val playCount = (this.playCount ?: 0).toString()
    val duration = this.duration ?: 0
    val sortNum = this.sortNum ?: 0
    // Paused is taken as any player state other than 0 (playing), read when the mapping runs.
    val pauseState = PlayManager.playState.value != 0
    val isCurrentSubEpisode = currentSubEpisodePlayId == this.albumSubSetId
    // A missing free flag counts as free; VideoInfoApiData.mapper defaults its free flag to false
    // instead.
    val free = isFree.orDef(true)
    return com.example.sadas.entity.MediaSubEpisodeIndexInfo(
            albumSubsetId,
            albumSubsetName,
            playCount,
            duration,
            sortNum,
            alreadyPlayTime,
            playCompleteOnce,
            isBuy.orDef(),
            free,
            isCurrentSubEpisode,
            pauseState
    )
}

fun AppNewVersionInfoApiData.mapper()
        : com.example.sadas.entity.AppVersionUpdateInfo {
    val appVersionName = this.appVersion ?: "unknown"
    // The description is split on commas, so "a,b" becomes ["a", "b"]. An empty string gives a
    // single empty entry, and a missing description gives ["unknown"].
    val appVersionDescriptionList = this.versionDescription?.split(",") ?: arrayListOf<String>("unknown")
    val appDownLoadURL = this.versionUrl ?: ""
    // canIgnore is the inverse of isForceUpdate. A null force flag stays null through the safe
    // call, and orDef(true) then makes the update ignorable.
    val canIgnore = this.isForceUpdate?.not().orDef(true)
    return com.example.sadas.entity.AppVersionUpdateInfo(
            appVersionName,
            appVersionDescriptionList,
            appDownLoadURL,
            canIgnore
    )
}

fun MediaCommentInfoApiData.mapper()
        : com.example.sadas.entity.MediaCommentInfo {
    return com.example.sadas.entity.MediaCommentInfo(
            avatar ?: "",
            nickName ?: "unknown",
            createTime ?: "unknown",
            content ?: "unknown",
            ipAddr.orEmpty().ifEmpty { "unknown" }
    )
}

fun MediaDetailInfoApiData.mapper()
        : com.example.sadas.entity.MediaDetailInfo {
    return com.example.sadas.entity.MediaDetailInfo(
            id ?: "",
            albumName ?: "",
            posterUrl ?: "",
            vip.orDef(),
            playCount ?: 0,
            tagNames ?: "",
            ranking ?: 0,
            updateRule ?: "",
            isCollect.orDef(),
            description ?: "",
            bannerPosters ?: emptyList()
    )
}

fun MessageApiData.mapper(): com.example.sadas.entity.MessageInfo {
    return com.example.sadas.entity.MessageInfo(
            id ?: "",
            createTime ?: "",
            messageTitle ?: "",
            messageContent ?: ""
    )
}

fun PayRecordApiData.mapper(): com.example.sadas.entity.PayRecordInfo {
    return com.example.sadas.entity.PayRecordInfo(
            amount ?: "",
            resourceName ?: "",
            updateTime ?: "",
    )
}

fun DailyShareItemApiData.mapper(): com.example.sadas.entity.DailyShareItemInfo {
    // The year, month and day are cut from fixed positions 0–4, 5–7 and 8–10 of time. Each cut
    // fails on its own: a 7-character time yields a year and a month but an empty day, because the
    // day substring's out-of-range exception is caught and replaced with "".
    val year = try {
        time?.substring(0, 4) ?: ""
    } catch (e: Exception) {
        ""
    }

    val month = try {
        time?.substring(5, 7) ?: ""
    } catch (e: Exception) {
        ""
    }

    val day = try {
        time?.substring(8, 10) ?: ""
    } catch (e: Exception) {
        ""
    }

    return com.example.sadas.entity.DailyShareItemInfo(
            id = id ?: "",
            imageUrl = posterUrl ?: "",
            publishYear = year,
            publishMonth = month,
            publishDay = day,
            title = resourceName ?: "",
            content = content ?: "",
            liked = isLike.orDef(),
            likeCount = likeCount ?: 0,
            audioUrl = audioUrl ?: "",
            audioDuration = duration ?: -1L,
            shareUrl = shareUrl ?: ""
    )
}

fun VipPackageApiData.mapper(): com.example.sadas.entity.VipPackageInfo {
    var perDayMoney = ""
    //按天均价，仅在everyday为true或为空时计算，结果为0.00时不显示
    if (isEveryday.orDef(true)) {
        perDayMoney = BigDecimal(amount ?: "0.00")
                .divide(BigDecimal(days ?: Int.MAX_VALUE), RoundingMode.FLOOR)
                .setScale(2, RoundingMode.FLOOR)
                .toString()
        if (perDayMoney == "0.00") {
            perDayMoney = ""
        }
    }
    // A missing id becomes -1, and every package starts unselected.
    return com.example.sadas.entity.VipPackageInfo(
            id ?: -1,
            isSale.orDef(),
            perDayMoney,
            description ?: "",
            amount ?: "unknown",
            days ?: -1,
            isSelected = false
    )
}

fun SubEpisodeMediaBuyInfoApiData.mapper(): com.example.sadas.entity.SubEpisodeMediaBuyInfo {
    return com.example.sadas.entity.SubEpisodeMediaBuyInfo(
            subsetPrice ?: "unknown",
            description ?: "",
            isSelected = false
    )
}

fun WechatPayInfoApiData.mapper(): com.example.sadas.entity.WechatPayInfo {
    //校验微信支付参数
    val appid = this.appid ?: throw IllegalArgumentException("pay params error")
    val partnerid = this.partnerId ?: throw IllegalArgumentException("pay params error")
    val prepayid = this.prepayId ?: throw IllegalArgumentException("pay params error")
    val noncestr = this.nonceStr ?: throw IllegalArgumentException("pay params error")
    val timestamp = this.timestamp ?: throw IllegalArgumentException("pay params error")
    val `package` = this.packageVal ?: throw IllegalArgumentException("pay params error")
    val sign = this.sign ?: throw IllegalArgumentException("pay params error")
    return com.example.sadas.entity.WechatPayInfo(
            orderId ?: "",
            total ?: 0,
            appid,
            partnerid,
            prepayid,
            noncestr,
            timestamp,
            `package`,
            sign
    )
}

fun ShortVideoBuyInfoApiData.mapper(): com.example.sadas.entity.ShortVideoBuyInfo {
    // The price is required. setScale(2) without a rounding mode pads "1.5" to "1.50" but throws
    // ArithmeticException for a value such as "1.234" that would need rounding.
    val price = this.originalPrice ?: throw IllegalArgumentException("pay info invalid")
    return com.example.sadas.entity.ShortVideoBuyInfo(
            BigDecimal(price).setScale(2).toString(),
            dramaPoster ?: ""
    )
}

fun VideoMediaInfoApiData.mapper(): com.example.sadas.entity.VideoMediaInfo {
    // The video counts as landscape only when its width is strictly greater than its height, so
    // square videos and missing sizes (0 > 0) count as portrait.
    val isLandscapeVideo = (videoWidth ?: 0) > (videoHeight ?: 0)
    // playTime is scaled by 1000 into a Long, for example 90 becomes 90000, and a missing value
    // becomes 0.
    return com.example.sadas.entity.VideoMediaInfo(
            dramaId ?: "-1",
            dramaName ?: "",
            endStatus == 2,
            description ?: "",
            posterUrl ?: "",
            updateCount ?: 0,
            isLandscapeVideo,
            dramaSubsetId,
            currentNum,
            percentage,
            (playTime ?: 0) * 1000L
    )
}

fun VideoInfoApiData.mapper(): com.example.sadas.entity.VideoInfo {
    // The orientation is derived the same way as in VideoMediaInfoApiData.mapper, and the last
    // three arguments always start at 0L, false and false whatever the server sends.
    return com.example.sadas.entity.VideoInfo(
            dramaId ?: "-1",
            dramaSubsetId ?: "-1",
            videoUrl ?: "",
            dramaSubsetName ?: "",
            description ?: "",
            subsetPosterUrl ?: "",
            width ?: 0,
            height ?: 0,
            duration ?: 0,
            isLike.orDef(),
            likeCount ?: 0,
            (width ?: 0) > (height ?: 0),
            subsetIndex ?: 0,
            totalCount ?: 0,
            isFree.orDef(false),
            shareUrl ?: "",
            0L,
            false,
            false
    )
}
