/*
 * Defines the channel identifier strings the app can be built for, plus the two methods a channel
 * implementation must provide. The identifiers are grouped by prefix into regional distribution,
 * China test channels with their sub-channels, and Google Play builds. An implementation reports
 * its identifier through getPublishChannel, so callers can compare that result against these
 * constants.
 */
package com.obsatix.publish;

/**
 * Fields declared without static or final are still public static final, because they belong to an
 * interface.
 */
public interface IPublishChannel {

    /**
     * 开发测试临时渠道
     */
    public final String PUBLISH_DeveloperTest = "lst_test";

    /**
     * 国际联运区域
     **/
    public static final String PUBLISH_REGION_CN = "lst_region_cn"; //中国渠道
    public static final String PUBLISH_REGION_HUAWEI = "lst_region_huawei";  //华为联运
    public static final String PUBLISH_REGION_HONOR = "lst_region_honor";  //荣耀联运
    public static final String PUBLISH_REGION_XIAOMI_GLOBAL = "lst_region_xiaomi_global";  //小米国际联运

    /**
     * Region values all begin with lst_region_ and channel values with lst_channel_cn, so a prefix
     * test can tell the two groups apart. The Google Play values use hg_lst instead.
     */
    public static final String PUBLISH_REGION_PAYSSION = "lst_region_payssion";
    public static final String PUBLISH_REGION_RUSTORE = "lst_region_rustore";
    public static final String PUBLISH_REGION_ONESTORE = "lst_region_onestore";
    public static final String PUBLISH_REGION_SAMSUNG = "lst_region_samsung";
    public static final String PUBLISH_REGION_AMAZON = "lst_region_amazon";

    public static final String PUBLISH_REGION_AIRWALLEX = "lst_region_airwallex";

    /**
     * 渠道测试包（China区测试用）
     */
    public final String PUBLISH_CHANNEL_CN = "lst_channel_cn"; //中国渠道
    public final String PUBLISH_CHANNEL_CN_HUAWEI = "lst_channel_cn_huawei"; //华为渠道
    public final String PUBLISH_CHANNEL_CN_OPPO = "lst_channel_cn_oppo"; //oppo渠道
    public final String PUBLISH_CHANNEL_CN_VIVO = "lst_channel_cn_vivo"; //vivo渠道
    public final String PUBLISH_CHANNEL_CN_MI = "lst_channel_cn_mi"; //小米渠道
    public final String PUBLISH_CHANNEL_CN_BILI = "lst_channel_cn_bili"; //哔哩哔哩渠道
    public final String PUBLISH_CHANNEL_CN_TT = "lst_channel_cn_tt"; //TT渠道
    public final String PUBLISH_CHANNEL_CN_BAIDU = "lst_channel_cn_baidu";
    public final String PUBLISH_CHANNEL_CN_QUICKSDK = "lst_channel_cn_quicksdk";
    public final String PUBLISH_CHANNEL_CN_JKGame = "lst_channel_cn_jka"; //冒险君渠道

    /**
     * 渠道包二级分发渠道（China区测试用）
     */
    public final String PUBLISH_CHANNEL_CN_TouTiao = "lst_channel_cn_sub_toutiao";
    /**
     * Sub-channel identifiers extend the China channel prefix with _sub_, so a startsWith check on
     * lst_channel_cn also matches them.
     */
    public final String PUBLISH_CHANNEL_CN_TAPTAP = "lst_channel_cn_sub_taptap";


    /**
     * GOOGLE PLAY渠道
     */
    public final String PUBLISH_GP_GLOBAL = "hg_lst_global"; //非华夏大陆渠道ID
    public final String PUBLISH_GP_BETA = "hg_lst_beta"; //非华夏大陆渠道ID

    public final String PUBLISH_GP_CN_TEST = "hg_lst_cn_test"; //华夏测试渠道ID
    public final String PUBLISH_GP_PTR = "hg_lst_ptr_beta"; //PTR 渠道ID
    public final String PUBLISH_GP_PTR_TEST = "hg_lst_ptr_test"; //PTR测试渠道ID

    public final String PUBLISH_GP_PC = "hg_lst_pc"; //PC渠道ID
    public final String PUBLISH_GP_PC_TEST = "hg_lst_pc_test"; //PC测试渠道ID


    /**
     * 渠道id
     */
    public String getPublishChannel();

    //获取缓存的用户ID
    public String GetPrefUid();
}
