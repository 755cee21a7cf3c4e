/*
 * Declares the server endpoints as Retrofit methods: device status, power and location uploads,
 * fan and purify actions, registration and binding, storage checks and upload configuration, event
 * reports, command results, wifi configuration, and live-stream URLs. Each method only builds a
 * Call, and no request is sent until it is executed or enqueued. An enqueued Call can be paired
 * with ApiCallback so that non-2xx replies arrive as failures.
 */
package com.belvarex.auto.mastercontrol.api;

import com.belvarex.auto.mastercontrol.api.models.BindCodeResult;
import com.belvarex.auto.mastercontrol.api.models.BindResult;
import com.belvarex.auto.mastercontrol.api.models.CmdResultParameter;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.RegisterParameter;
import com.belvarex.auto.mastercontrol.api.models.StorageConfig;
import com.belvarex.auto.mastercontrol.api.models.WifiConfigResult;
import com.belvarex.auto.mastercontrol.api.models.device.LocationInfo;
import com.belvarex.auto.mastercontrol.api.models.device.PowerStatusParameter;
import com.belvarex.auto.mastercontrol.api.models.device.StatusParameter;
import com.belvarex.auto.mastercontrol.api.models.device.TravelsInfo;
import com.belvarex.auto.mastercontrol.api.models.event.EventParameter;
import com.belvarex.auto.mastercontrol.api.models.event.UpdateEventVideoParameter;
import com.belvarex.auto.mastercontrol.api.models.storage.StorageKeyExistsParameter;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ApiService {

    /**
     * 提交车辆状态
     */
    @POST("/devices/status")
    Call<OperationResult> uploadStatus(@Body StatusParameter parameter);

    /**
     * 启动风机
     */
    @POST("/devices/fan/on")
    Call<OperationResult> turnOnFan();

    /**
     * 关闭风机
     */
    @POST("/devices/fan/off")
    Call<OperationResult> turnOffFan();

    /**
     * 启动净化
     */
    @POST("/devices/purify")
    Call<OperationResult> startPurify();

    /**
     * 完成净化
     */
    @POST("/devices/purify/complete")
    Call<OperationResult> completePurify();

    /**
     * 注册设备
     */
    @POST("/devices/register/{deviceIdentifier}")
    Call<OperationResult> register(
            @Path("deviceIdentifier") String deviceIdentifier,
            @Body RegisterParameter parameter);

    /**
     * 获取绑定码
     */
    @GET("/devices/bind/code")
    Call<BindCodeResult> bindCode();

    /**
     * 获取绑定信息
     */
    @GET("/devices/bind")
    Call<List<BindResult>> bindInfo();

    /**
     * 判断文件是否存在
     */
    @POST("/storage/exists")
    Call<OperationResult> storageKeyExists(@Body StorageKeyExistsParameter parameter);

    /**
     * 获取文件上传配置信息
     */
    @GET("/storage/upload/config")
    Call<StorageConfig> storageUploadConfig();

    /**
     * 上报事件
     */
    @POST("/event/{eventType}")
    Call<OperationResult> makeEvent(
            @Path("eventType") String eventType,
            @Body EventParameter parameter);

    /**
     * 查询开通的样车列表
     */
    @GET("/travel")
    Call<List<TravelsInfo>> enabledTravels();

    /**
     * 上报设备端命令处理结果
     */
    @POST("/devices/cmd/result/{cmd}")
    Call<OperationResult> cmdResult(
            @Path("cmd") String cmd,
            @Body CmdResultParameter parameter);

    /**
     * 上报车辆位置
     */
    @POST("/location")
    Call<OperationResult> uploadLocation(@Body LocationInfo parameter);

    /**
     * 上报车辆电量
     */
    @POST("/devices/power")
    Call<OperationResult> uploadPowerStatus(@Body PowerStatusParameter parameter);

    /**
     * 获取wifi信息
     */
    @GET("/wifi")
    Call<WifiConfigResult> wifiConfig();

    /**
     * 获取推流地址
     */
    @GET("/live/rtc/publish-url")
    Call<OperationResult> liveRtcPublishUrl();

    /**
     * 获取直播推流地址
     */
    @GET("/live/publish-url/{type}")
    Call<OperationResult> livePublishUrl(@Path("type") String type);

    /**
     * 通知用户
     */
    @POST("/live/rtc/notify-user")
    Call<OperationResult> notifyUser();

    /**
     * 上报视频url
     */
    @PUT("/event/{eventId}/video")
    Call<OperationResult> updateEventVideo(
            @Path("eventId") String eventId,
            @Body UpdateEventVideoParameter parameter);
}
