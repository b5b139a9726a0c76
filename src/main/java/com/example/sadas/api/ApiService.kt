/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions. Each one returns an ApiResult,
 * so callers go through apiData() to get the payload or an ApiException. Several methods default a
 * user id parameter to the stored user id, sending an empty string when the stored value is "-1".
 * That default is evaluated on every call, so it reflects the stored value at the time of the
 * call. Paths with a leading slash resolve from the host root, while the others resolve against
 * the base URL's path; with the default base URL, which has no path, both reach the same place.
 */
package com.example.sadas.api

import com.example.sadas.api.domain.AppNewVersionInfoApiData
import com.example.sadas.api.domain.BestHotMediaApiData
import com.example.sadas.api.domain.DailyShareItemApiData
import com.example.sadas.api.domain.LoginResultApiData
import com.example.sadas.api.domain.MediaCommentInfoApiData
import com.example.sadas.api.domain.MediaDetailInfoApiData
import com.example.sadas.api.domain.MediaInfoApiData
import com.example.sadas.api.domain.MediaPlayInfoApiData
import com.example.sadas.api.domain.MediaSubEpisodeIndexApiData
import com.example.sadas.api.domain.MediaSubEpisodeInfoApiData
import com.example.sadas.api.domain.MediaTypeInfoApiData
import com.example.sadas.api.domain.MessageApiData
import com.example.sadas.api.domain.PayRecordApiData
import com.example.sadas.api.domain.SadaConfigApiData
import com.example.sadas.api.domain.ShortVideoBuyInfoApiData
import com.example.sadas.api.domain.SubEpisodeMediaBuyInfoApiData
import com.example.sadas.api.domain.TemplateApiData
import com.example.sadas.api.domain.TopRankApiData
import com.example.sadas.api.domain.UserInfoApiData
import com.example.sadas.api.domain.VideoInfoApiData
import com.example.sadas.api.domain.VideoMediaInfoApiData
import com.example.sadas.api.domain.VipPackageApiData
import com.example.sadas.api.domain.WechatPayInfoApiData
import com.example.sadas.store.userId as storedUserId
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface ApiService {

    /* 广告 */

    // 赚钱页面分享数据
    @GET("/sada-app/app/homeData/everyDayShare")
    suspend fun getDailyShareList(@Query("userId") userId: String = storedUserId.let { if (it == "-1") "" else it }): ApiResult<List<DailyShareItemApiData>>

    // 对赚钱页面分享的点赞与取消点赞接口
    @PUT("sada-app/app/user/everyDayShare/like")
    suspend fun likeOrDislikeDailyShare(@Query("id") dailyShareId: String, @Query("like") like: Int): ApiResult<Any>


    /* 视频 */

    // 获取推荐短视频列表
    @GET("/sada-app/app/drama/getDramaRecommendPage?pageSize=10")
    suspend fun getRecommendShortVideoList(@Query("pageNo") currentPage: Int, @Query("randFactor") randomFactor: Int): ApiResult<PagingApiData<VideoInfoApiData>>

    // 获取短视频剧目里的视频集列表
    @GET("/sada-app/app/drama/getDramaSubsetPage?pageSize=-1&pageNo=1")
    suspend fun getSpecificShortVideoList(@Query("dramaId") videoId: String): ApiResult<PagingApiData<VideoInfoApiData>>

    // 获取短视频剧目列表
    @GET("/sada-app/app/drama/getDramaPage?pageSize=10")
    suspend fun getShortVideoMediaList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<VideoMediaInfoApiData>>

    // 短视频剧目点赞与取消点赞接口
    @POST("sada-app/app/dramaPlay/addLikeSubSet")
    suspend fun likeOrDislikeSubEpisodeVideo(@Query("dramaId") videoId: String, @Query("dramaSubsetId") subEpisodeVideoId: String, @Query("like") like: Int): ApiResult<Any>

    // 用户已购买的短视频
    @GET("sada-app/app/user/getUserDramaBuyed?pageSize=10")
    suspend fun getUserBuyShortVideoList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<VideoMediaInfoApiData>>

    // 用户在短视频中的播放历史
    @GET("sada-app/app/user/getUserDramaHistory?pageSize=10")
    suspend fun getUserShortVideoPlayHistoryMediaList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<VideoMediaInfoApiData>>

    // 获取配置
    @GET("sada-app/app/homeData/getSadaConfig")
    suspend fun getSadaConfig(): ApiResult<SadaConfigApiData>

    // 短视频获取价格
    @GET("sada-app/app/dramaPlay/getDramaPrice")
    suspend fun getShortVideoBuyInfo(@Query("dramaId") videoId: String): ApiResult<ShortVideoBuyInfoApiData>


    /* APP */

    // 获取APP最新版本
    @GET("/sada-app/app/user/checkAppVersion")
    suspend fun checkAppVersion(@Query("appVersion") appVersion: String): ApiResult<AppNewVersionInfoApiData>


    /* 播放记录 */

    // 上传自己当前的播放数据及播放历史
    @POST("/sada-app/app/user/addAlbumHistory")
    suspend fun uploadUserPlayHistory(@Query("albumId") mediaId: String, @Query("albumSubSetId") subEpisodeId: String?, @Query("playTime") currentPlayTime: Int): ApiResult<Any>

    // 获取自己的播放历史
    @GET("sada-app/app/user/getUserAlbumHistory?pageSize=10")
    suspend fun getUserPlayHistoryMediaList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<MediaInfoApiData>>


    /* 订单 */

    // 创建订单
    @PUT("sada-app/app/pay/createOrder")
    suspend fun createOrder(@Query("id") id: String, @Query("payType") payType: Int): ApiResult<WechatPayInfoApiData>


    /* 孩子 */

    // 上传选择的用户信息
    @POST("/sada-app/sys/deviceAge")
    suspend fun uploadChooseUserInfo(@Query("deviceAge") age: String, @Query("gender") gender: Int): ApiResult<Any>


    /* 榜单 */

    // 获取榜单列表
    @GET("sada-app/app/user/getUserPlayTime")
    suspend fun getRankList(@Query("userId") userId: String = storedUserId.let { if (it == "-1") "" else it }): ApiResult<TopRankApiData>


    /* 用户 */

    // 验证码登录
    @POST("sada-app/sys/phoneLogin")
    suspend fun verifyCodeLogin(@Body requestBody: RequestBody): ApiResult<LoginResultApiData>

    // 微信登录
    @POST("sada-app/sys/wxLogin")
    suspend fun wechatLogin(@Query("wxCode") wxCode: String): ApiResult<LoginResultApiData>

    // 微信注册后绑定手机号码登录
    @PUT("sada-app/app/user/wxBindPhone")
    suspend fun bindPhone(@Query("newPhone") bindPhone: String, @Query("code") verifyCode: String): ApiResult<Any>

    // 微信修改后绑定手机号
    @PUT("sada-app/app/user/phoneBindWx")
    suspend fun bindWeChat(@Query("wxCode") wxCode: String): ApiResult<Any>

    // 注销账号
    @POST("sada-app/app/user/userLogOff")
    suspend fun unregisterAccount(@Query("code") verifyCode: String): ApiResult<Any>

    // 获取短信验证码
    @POST("sada-app/sys/sms")
    suspend fun getVerifyCode(@Body requestBody: RequestBody): ApiResult<Any>

    // 修改用户的名字与头像
    @GET("sada-app/app/user/editUserInfo")
    suspend fun modifyUserInfo(@Query("avatar") headPicUrl: String?, @Query("nickName") nickname: String?): ApiResult<Any>

    // 获取用户信息
    @GET("sada-app/app/user/getUserInfo")
    suspend fun getUserInfo(): ApiResult<UserInfoApiData>

    // 修改绑定的手机号
    @PUT("sada-app/app/user/changePhone")
    suspend fun modifyPhoneNumber(@Query("newPhone") newPhoneNumber: String, @Query("newPhoneCode") newPhoneVerifyCode: String, @Query("oldPhoneCode") oldPhoneVerifyCode: String): ApiResult<Any>

    // 获取收藏的剧集列表
    @GET("sada-app/app/user/getUserCollectList?pageSize=10")
    suspend fun getUserCollectMediaList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<MediaInfoApiData>>

    // 根据用户访问的IP返回判断结果
    @GET("sada-app/app/user/getUserIpCity")
    suspend fun getUserIp(): ApiResult<Boolean>

    /* VIP */

    // 获取用户支付记录
    @GET("sada-app/app/user/getPayRecordByUser?pageSize=10")
    suspend fun getUserPayRecordList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<PayRecordApiData>>

    // 获取VIP价格列表
    @GET("sada-app/app/pay/getVipPackList")
    suspend fun getVipPackageList(@Query("vipPackType") vipType: String): ApiResult<List<VipPackageApiData>>


    /* 用户消息 */

    // 最新一条消息
    @GET("sada-app/app/user/getUserMessageList?pageSize=1&pageNo=1")
    suspend fun getNewestMessage(): ApiResult<PagingApiData<MessageApiData>>

    // 消息列表
    @GET("sada-app/app/user/getUserMessageList?pageSize=10")
    suspend fun getMessageList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<MessageApiData>>

    // 发布反馈
    @POST("/sada-app/app/play/addAdviceCommentSubSet")
    suspend fun uploadFeedback(@Body requestBody: RequestBody): ApiResult<Any>


    /* 剧集 */

    // 剧目获取集数列表
    @GET("sada-app/app/albumDetail/getAlbumSubSet?pageSize=10")
    suspend fun getSubEpisodeIndexList(@Query("albumId") mediaId: String, @Query("pageNo") currentPage: Int, @Query("sortRule") sortType: Int, @Query("userId") userId: String = storedUserId.let { if (it == "-1") "" else it }): ApiResult<PagingApiData<MediaSubEpisodeIndexApiData>>

    // VIP获取子集数播放地址与观看记录
    @GET("sada-app/app/play/getSubSetByPlay")
    suspend fun getMediaSubEpisodeDetail(@Query("albumId") mediaId: String, @Query("albumSubsetId") subEpisodeId: String, @Query("sadaUserId") userId: String = storedUserId.let { if (it == "-1") "" else it }): ApiResult<MediaSubEpisodeInfoApiData>

    // 获取该剧目的购买计费详情
    @GET("sada-app/app/play/getPriceSubSet")
    suspend fun getSubEpisodeMediaBuyInfo(@Query("albumSubsetId") subEpisodeId: String): ApiResult<SubEpisodeMediaBuyInfoApiData>

    // 剧集点赞与取消点赞接口
    @POST("sada-app/app/play/addLikeSubSet")
    suspend fun likeOrDislikeSubEpisode(@Query("albumId") mediaId: String, @Query("albumSubsetId") subEpisodeId: String, @Query("like") like: Int): ApiResult<Any>

    // 获取剧目播放信息
    @GET("sada-app/app/albumDetail/getAlbumPlayInfo")
    suspend fun getAlbumPlayInfo(@Query("albumId") mediaId: String): ApiResult<MediaPlayInfoApiData>

    // 上传自己当前的短视频播放数据及播放历史
    @POST("/sada-app/app/user/addDramaHistory")
    suspend fun uploadUserShortVideoPlayHistory(@Query("dramaId") videoId: String, @Query("dramaIdSubset") subEpisodeVideoId: String, @Query("playTime") currentPlayTime: Int): ApiResult<Any>


    /* 第三方 */

    // 上传文件至服务器接口
    @POST("sada-app/sys/common/upload")
    suspend fun uploadFile(
        @Body body: RequestBody
    ): ApiResult<String>


    /* 通用 */

    // 获取首页推荐数据
    @GET("sada-app/app/homeData/pageConfigList?id=1")
    suspend fun getRecommendDataList(): ApiResult<List<TemplateApiData>>

    // 瀑布流推荐接口
    @GET("sada-app/app/homeData/albumWaterfall?pageSize=10")
    suspend fun getStaggeredRecommendDataList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<MediaInfoApiData>>

    // 获取剧集类型
    @GET("sada-app/app/homeData/tagList")
    suspend fun getMediaTypeList(): ApiResult<List<MediaTypeInfoApiData>>

    // 获取剧集类型列表
    @GET("sada-app/app/homeData/albumByTagPage?pageSize=10")
    suspend fun getMediaListInMediaType(@Query("pageNo") currentPage: Int, @Query("tagId") mediaTypeId: String, @Query("endStatus") status: Int?): ApiResult<PagingApiData<MediaInfoApiData>>

    // 剧目详情
    @GET("/sada-app/app/albumDetail/getById")
    suspend fun getMediaDetail(@Query("albumId") mediaId: String, @Query("userId") userId: String = storedUserId.let { if (it == "-1") "" else it }): ApiResult<MediaDetailInfoApiData>

    // 获取首页好看的剧数据
    @GET("sada-app/app/homeData/pageConfigList?id=2")
    suspend fun getMediaFoundList(): ApiResult<List<TemplateApiData>>

    // 获取首页热门剧数据
    @GET("sada-app/app/homeData/getBestHotAlbums")
    suspend fun getBestHotMedia(): ApiResult<List<BestHotMediaApiData>>

    // 获取首页排行榜数据
    @GET("sada-app/app/homeData/pageConfigList?id=3")
    suspend fun getMediaTopRankList(): ApiResult<List<TemplateApiData>>

    // 获取首页短视频界面的头部数据
    @GET("sada-app/app/homeData/getBestHotDramas")
    suspend fun getBestHotShortVideo(): ApiResult<List<BestHotMediaApiData>>

    // 获取好看好玩界面数据
    @GET("/sada-app/app/homeData/albumByTagPage?tagId=5&pageSize=10")
    suspend fun getHaveFunList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<MediaInfoApiData>>

    // 获取所有短视频剧目ID列表
    @GET("sada-app/app/drama/getDramaIds")
    suspend fun getAllVideoMediaIdList(@Query("type") type: String): ApiResult<List<String>>

    // 收藏剧目
    @POST("sada-app/app/play/addSubSetCollect")
    suspend fun collectMedia(@Query("albumId") mediaId: String): ApiResult<Any>

    // 取消收藏剧目
    @POST("sada-app/app/play/cancelSubSetCollect")
    suspend fun unCollectMedia(@Query("albumId") mediaId: String): ApiResult<Any>

    // 获取用户的已支付列表
    @GET("sada-app/app/user/getUserAlbumBuyed?pageSize=10")
    suspend fun getUserBuyMediaList(@Query("pageNo") currentPage: Int): ApiResult<PagingApiData<MediaInfoApiData>>

    // 剧目评论列表
    @GET("/sada-app/app/play/getSubsetCommentList?pageSize=10")
    suspend fun getMediaCommentList(@Query("albumId") mediaId: String, @Query("pageNo") currentPage: Int, @Query("sadaUserId") userId: String = storedUserId.let { if (it == "-1") "" else it }): ApiResult<PagingApiData<MediaCommentInfoApiData>>

    // 发布评论
    @POST("/sada-app/app/play/addCommentSubSet")
    suspend fun publishComment(@Body requestBody: RequestBody): ApiResult<MediaCommentInfoApiData>

    // 增加剧集播放次数
    @POST("sada-app/app/play/addPlaySubSet")
    suspend fun addSubEpisodePlayCount(@Query("albumId") mediaId: String, @Query("albumSubsetId") subEpisodeId: String): ApiResult<Any>
}
