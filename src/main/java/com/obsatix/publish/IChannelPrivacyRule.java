/*
 * Holds fixed consent-dialog texts as string constants, one per distribution channel; the existing
 * comments mark them as default pop-ups. Each text is built by concatenating literal pieces, so it
 * is a compile-time constant that referencing classes can inline. The texts are plain strings
 * broken with newline characters. Most of them cite the same three documents, whose links match
 * the constants in IChannelPrivacyRuleUrl.
 */
package com.obsatix.publish;

/**
 * PRIVACY_MI and PRIVACY_TT share their names with constants in IChannelPrivacyRuleUrl. A class
 * that implements both interfaces must qualify those names with the interface name, or the
 * reference will not compile. Nothing here maps a channel to its text, so callers pick the
 * constant themselves.
 */
public interface IChannelPrivacyRule {

    //国内默认弹窗
    public static final String PRIVACY_CN =
            "尊敬的玩家：\n"
                    + "感谢您选择本游戏。请您在操作前仔细阅读《星辰工坊游戏用户协议》《星辰工坊个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行重点标注。\n"
                    + "我们会依法处理您的个人信息，包括为实名认证的要求*收集您的身份证信息*，详见《星辰工坊个人信息保护政策》 。\n"
                    + "提示：点击“同意”即视为您已阅读并接受上述所有文件。\n";

    //百度默认弹窗
    public static final String PRIVACY_BAIDU =
            "尊敬的玩家：\n"
                    + "感谢您选择本游戏。请您在操作前仔细阅读《星辰工坊游戏用户协议》《星辰工坊个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n"
                    + "提示：点击“同意”代表您知悉和接受上述所有文件。\n"
                    + "关于您的账号注册、实名认证及支付相关的内容请参考联运渠道的用户协议和隐私政策。"
                    + "当您通过百度手机助手等百度渠道下载和运行我们的应用时，<b>我们的应用中所接入的百度联运渠道SDK将会要求获取您设备的“位置”权限，通过该权限获得的您的个人信息由百度自行收集和处理。";

    //TT默认弹窗
    public static final String PRIVACY_TT =
            "尊敬的玩家：\n"
                    + "感谢您选择本游戏。请您在操作前仔细阅读《星辰工坊游戏用户协议》《星辰工坊个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n"
                    + "提示：点击“同意”代表您知悉和接受上述所有文件。\n"
                    + "本游戏接入了TT玩加游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《TT玩加隐私保护指引》。\n"
                    + "您也可查看星辰工坊个人信息保护政策了解联运渠道方SDK收集的信息。";

    //冒险君
    public static final String PRIVACY_JKGAME =
            "请您审慎阅读《用户协议》和《隐私协议》条款，如您已了解各条款，请点击同意开始接受我们提供的服务。\n"
                    + "为了提供完整的游戏体验，我们会向你申请必要的权限和信息。您可以选择允许和拒绝权限，如果拒绝可能会导致部分游戏体验异常。";

    //货币化
    public static final String PRIVACY_CYRRENCY =
            "尊敬的玩家：\n"
                    + "感谢您选择本游戏。请您在操作前仔细阅读《星辰工坊游戏用户协议》《星辰工坊个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n"
                    + "提示：点击“同意”代表您知悉和接受上述所有文件。如您不同意且有待解决的资费等问题，您可通过上述协议中列明的方式与我们联系。\n"
                    + "账号注册、实名认证及支付等内容请参考联运渠道的用户协议和隐私政策。您也可查看《星辰工坊个人信息保护政策》了解联运渠道方SDK收集的信息。";

    //小米
    public static final String PRIVACY_MI =
            "尊敬的玩家：\n"
                    + "感谢您选择本游戏。请您在操作前仔细阅读《星辰工坊游戏用户协议》《星辰工坊个人信息保护政策》"
                    + "及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n"
                    + "提示：点击“同意”代表您知悉和接受上述所有文件。\n"
                    + "本游戏接入了小米游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《小米游戏服务隐私政策》。\n"
                    + "您也可查看星辰工坊个人信息保护政策了解联运渠道方SDK收集的信息。";
}
