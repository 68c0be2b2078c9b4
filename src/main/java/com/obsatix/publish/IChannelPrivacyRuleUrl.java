/*
 * Keeps the web addresses of the legal documents that the consent texts in IChannelPrivacyRule
 * refer to, as string constants.
 */
package com.obsatix.publish;

public interface IChannelPrivacyRuleUrl {

    public static final String PRIVACY_AGREEMENT = "http://privacy.starworks.example/cn/agreement_cn.html";
    public static final String PRIVACY_POLICY = "http://privacy.starworks.example/cn/privacy_cn.html";
    public static final String PRIVACY_SDKCOLLECT = "http://privacy.starworks.example/cn/sdk_privacy_cn.html";
    /**
     * These two names also exist in IChannelPrivacyRule, so a class implementing both interfaces
     * must write IChannelPrivacyRuleUrl.PRIVACY_MI or IChannelPrivacyRuleUrl.PRIVACY_TT.
     */
    public static final String PRIVACY_MI = "https://privacy.mi.com/xiaomigame-sdk/zh_CN/";
    public static final String PRIVACY_TT = "http://tg.ttwanjia.com/tt/yisi20210316.html";

    //冒险君 《用户协议》URL
    public static final String PRIVACY_AGREEMENT_JKGAME = "https://www.52beishen.com/web/wap/userAgreement.html?appId=YOUR_APP_ID";
    //冒险君 《隐私保护政策》URL
    public static final String PRIVACY_POLICY_JKGAME = "https://www.52beishen.com/web/wap/privacy.html?appId=YOUR_APP_ID";
}
