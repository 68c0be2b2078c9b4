/*
 * Shows a full-screen consent dialog that cannot be cancelled, with body text chosen by the
 * publish channel that getPublisher reports. getClickableSpan turns each 《…》 title in that text
 * into an underlined red link. It numbers the titles in order, and getPrivacyUrl maps each number
 * to a URL for that channel. Tapping a link either opens a PrivacyAlertDialog or hands the URL to
 * a view intent. Agreeing calls onPrivacyAgreed, stores a flag in SharedPreferences and closes the
 * dialog; the static hasShowPrivacyDialog reads that flag back.
 */
package com.obsatix.notifylib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.obsatix.platform.PlatformProcessManager;
import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PublishImpl;

public class PrivacyDialog extends Dialog {
    TextView mCancelView;
    TextView mConfirmView;
    TextView mTitleView;
    TextView mCenterContainer;
    private int mIndex;
    /**
     * The constructor's context, kept so the consent callback and the stored flag both use the
     * context the dialog was built with.
     */
    private Context activityContext;
    /**
     * Created on first use by getPublisher and reused by later calls.
     */
    protected IPublishChannel m_gamePublisher = null;

    public PrivacyDialog(Context context) {
        super(context);
        activityContext = context;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public IPublishChannel getPublisher() {
        if (m_gamePublisher == null) {
            m_gamePublisher = new PublishImpl();
        }
        return m_gamePublisher;
    }

    public Context getActivityContext() {
        return activityContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("PrivacyDialog", "==========PrivacyDialog.onCreate");
        // Window features must be requested before content is set, so this stays ahead of
        // super.onCreate and setContentView; moving it later makes the framework throw.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // With both set to false, neither an outside tap nor the back key closes the dialog; only
        // the two buttons can.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // 设置宽高
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mCancelView = findViewById(R.id.cancel);
        mConfirmView = findViewById(R.id.confirm);
        mTitleView = findViewById(R.id.title);
        mCenterContainer = findViewById(R.id.center_container);

        // The spans are built once here, so the channel is read when the dialog is created.
        mCenterContainer.setText(getClickableSpan());
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan objects,
        // and the titles would not respond.
        mCenterContainer.setMovementMethod(LinkMovementMethod.getInstance());

        // The cancel button does not reject directly: it opens a second AlertDialog that restates
        // why the data is collected and offers agree or refuse.
        mCancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("收集个人信息为我们向您提供服务所必需。我们仅会将您的个人信息用于向您提供服务，且已采用符合业界标准的安全防护措施保护这些信息。");
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.e("PrivacyDialog", "==========builder.setPositiveButton");
                        // Same three steps as the confirm button, in the same order: notify the
                        // platform, store the flag, then close.
                        PlatformProcessManager.Instance().onPrivacyAgreed(activityContext);
                        PrivacyDialog.this.setHasShowPrivacyDialog(true);
                        PrivacyDialog.this.dismiss();
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.e("PrivacyDialog", "==========builder.setNegativeButton");
                        // Refusing ends the whole process with status 0 instead of only closing
                        // the dialog.
                        System.exit(0);
                    }
                });
                builder.show();
            }
        });

        mConfirmView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("PrivacyDialog", "==========mConfirmView.setOnClickListener");
                // The flag is written only after onPrivacyAgreed returns, so if that call throws,
                // hasShowPrivacyDialog keeps returning false.
                PlatformProcessManager.Instance().onPrivacyAgreed(activityContext);
                PrivacyDialog.this.setHasShowPrivacyDialog(true);
                dismiss();
            }
        });

        Log.e("PrivacyDialog", "==========PrivacyDialog.onCreate over");
    }

    private String getPrivacyContent() {
        // Exact channel ids are tested before the startsWith prefix test, so exact matches win;
        // the prefix test needs a non-null channel.
        String channel = getPublisher().getPublishChannel();
        if ("lst_channel_cn".equals(channel) || "lst_channel_cn_sub_taptap".equals(channel)) {
            return "尊敬的玩家：\n感谢您选择本游戏。请您在操作前仔细阅读《星河互娱游戏用户协议》《星河互娱个人信息保护政策》及《第三方SDK收集个人信息情况表》。" +
                    "其中需要您特别注意的内容，我们已进行重点标注。\n我们会依法处理您的个人信息，包括为实名认证的要求*收集您的身份证信息*，详见《星河互娱个人信息保护政策》 。\n" +
                    "提示：点击“同意”即视为您已阅读并接受上述所有文件。\n";
        }
        else if ("lst_channel_cn_baidu".equals(channel)) {
            return "尊敬的玩家：\n感谢您选择本游戏。请您在操作前仔细阅读《星河互娱游戏用户协议》《星河互娱个人信息保护政策》及《第三方SDK收集个人信息情况表》。" +
                    "其中需要您特别注意的内容，我们已进行了重点标注。\n提示：点击“同意”代表您知悉和接受上述所有文件。\n" +
                    "关于您的账号注册、实名认证及支付相关的内容请参考联运渠道的用户协议和隐私政策。" +
                    "当您通过百度手机助手等百度渠道下载和运行我们的应用时，<b>我们的应用中所接入的百度联运渠道SDK将会要求获取您设备的“位置”权限，通过该权限获得的您的个人信息由百度自行收集和处理。";
        }
        else if ("lst_channel_cn_mi".equals(channel)) {
            return "尊敬的玩家：\n感谢您选择本游戏。请您在操作前仔细阅读《星河互娱游戏用户协议》《星河互娱个人信息保护政策》及《第三方SDK收集个人信息情况表》。" +
                    "其中需要您特别注意的内容，我们已进行了重点标注。\n提示：点击“同意”代表您知悉和接受上述所有文件。\n" +
                    "本游戏接入了小米游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《小米游戏服务隐私政策》。\n您也可查看星河互娱个人信息保护政策了解联运渠道方SDK收集的信息。";
        }
        else if ("lst_channel_cn_tt".equals(channel)) {
            return "尊敬的玩家：\n感谢您选择本游戏。请您在操作前仔细阅读《星河互娱游戏用户协议》《星河互娱个人信息保护政策》及《第三方SDK收集个人信息情况表》。" +
                    "其中需要您特别注意的内容，我们已进行了重点标注。\n提示：点击“同意”代表您知悉和接受上述所有文件。\n" +
                    "本游戏接入了TT玩加游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《TT玩加隐私保护指引》。\n您也可查看星河互娱个人信息保护政策了解联运渠道方SDK收集的信息。";
        }
        else if (channel.startsWith("lst_channel_cn_jka")) {
            return "请您审慎阅读《用户协议》和《隐私协议》条款，如您已了解各条款，请点击同意开始接受我们提供的服务。\n" +
                    "为了提供完整的游戏体验，我们会向你申请必要的权限和信息。您可以选择允许和拒绝权限，如果拒绝可能会导致部分游戏体验异常。";
        }
        else {
            // The number of 《…》 titles drives link numbering. This text has four, the fourth
            // repeating the second, so indexes 2 and 4 both reach the closing default URL in
            // getPrivacyUrl.
            return "尊敬的玩家：\n感谢您选择本游戏。请您在操作前仔细阅读《星河互娱游戏用户协议》《星河互娱个人信息保护政策》及《第三方SDK收集个人信息情况表》。" +
                    "其中需要您特别注意的内容，我们已进行了重点标注。\n提示：点击“同意”代表您知悉和接受上述所有文件。如您不同意且有待解决的资费等问题，您可通过上述协议中列明的方式与我们联系。\n" +
                    "账号注册、实名认证及支付等内容请参考联运渠道的用户协议和隐私政策。您也可查看《星河互娱个人信息保护政策》了解联运渠道方SDK收集的信息。";
        }
    }

    /**
     * index is the 1-based position of a 《…》 title from getClickableSpan. Any index without a
     * branch falls through to the final return. Example for a channel that matches no branch:
     * indexes 1 and 3 get their own URLs, while 2 and 4 both reach the last line.
     */
    private String getPrivacyUrl(int index) {
        String channel = getPublisher().getPublishChannel();
        if ("lst_channel_cn_mi".equals(channel)) {
            if (index == 1) {
                return "http://privacy.xinghe-games.example/cn/agreement_cn.html";
            } else if (index == 3) {
                return "http://privacy.xinghe-games.example/cn/sdk_privacy_cn.html";
            } else if (index == 4){
                return "https://privacy.mi.com/xiaomigame-sdk/zh_CN/";
            }
        } else if ("lst_channel_cn_tt".equals(channel)) {
            if (index == 1) {
                return "http://privacy.xinghe-games.example/cn/agreement_cn.html";
            } else if (index == 3) {
                return "http://privacy.xinghe-games.example/cn/sdk_privacy_cn.html";
            } else if (index == 4){
                return "http://tg.ttwanjia.com/tt/yisi20210316.html";
            }
        } else if (channel.startsWith("lst_channel_cn_jka")) {
            if (index == 1) {
                return "https://www.channel-partner.example/web/wap/userAgreement.html?appId=YOUR_APP_ID";
            } else if (index ==2 ){
                return "https://www.channel-partner.example/web/wap/privacy.html?appId=YOUR_APP_ID";
            } else if (index == 3) {
                return "https://www.channel-partner.example/web/wap/userAgreement.html?appId=YOUR_APP_ID";
            } else if (index == 4) {
                return "https://www.channel-partner.example/web/wap/privacy.html?appId=YOUR_APP_ID";
            }
        } else {
            if (index == 1) {
                return "http://privacy.xinghe-games.example/cn/agreement_cn.html";
            } else if (index == 3) {
                return "http://privacy.xinghe-games.example/cn/sdk_privacy_cn.html";
            }
        }

        return "http://privacy.xinghe-games.example/cn/privacy_cn.html";
    }

    private SpannableString getClickableSpan() {
        String privacyContent = getPrivacyContent();
        int leftPrivacyIndex, rightPrivacyIndex;
        SpannableString spannableString = new SpannableString(privacyContent);

        // 设置下划线文字
        leftPrivacyIndex = privacyContent.indexOf("《");
        rightPrivacyIndex = privacyContent.indexOf("》");
        int i = 0;
        while (leftPrivacyIndex != -1 && rightPrivacyIndex != -1) {
            // i counts pairs from 1, which is the index getPrivacyUrl expects.
            i++;

            UnderlineSpan spanText = new UnderlineSpan();
            // The end is rightPrivacyIndex + 1 because span ends are exclusive. For "《A》《B》" the
            // first pair gives 0 and 2, so the span covers 0 to 3, including both brackets.
            spannableString.setSpan(spanText, leftPrivacyIndex, rightPrivacyIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 设置文字的点击事件
            spannableString.setSpan(new MyClickableSpan(getPrivacyUrl(i)), leftPrivacyIndex, rightPrivacyIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            spannableString.setSpan(colorSpan, leftPrivacyIndex, rightPrivacyIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Searching from one past each found bracket moves on to the next pair; in the example
            // above the next searches find 3 and 5.
            leftPrivacyIndex = privacyContent.indexOf("《", leftPrivacyIndex + 1);
            rightPrivacyIndex = privacyContent.indexOf("》", rightPrivacyIndex + 1);
        }

        return spannableString;
    }

    /**
     * An inner class, so onClick can call the enclosing dialog's showDialog. Each instance holds
     * the URL chosen for its title when the spans were built.
     */
    class MyClickableSpan extends ClickableSpan {
        private String mUrl = "";
        public MyClickableSpan(String url) {
            super();
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            showDialog(mUrl);
        }
    }

    private void showDialog(String url) {
        // For this one channel id the URL is shown inside the app; all other channels open it with
        // an ACTION_VIEW intent.
        if ("lst_channel_cn_oppo".equals(getPublisher().getPublishChannel())) {
            PrivacyAlertDialog dialog = new PrivacyAlertDialog(getContext());
            dialog.setUrl(url);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    PrivacyDialog.this.show();
                }
            });
            dialog.show();
            // hide keeps this dialog alive instead of dismissing it. The dismiss listener can then
            // bring it back with show, returning the user to the same consent screen.
            hide();
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is started through StartActivity.sInstance, not through this dialog's
            // context.
            StartActivity.sInstance.startActivity(intent);
        }
    }

    private boolean setHasShowPrivacyDialog(boolean isShown) {
        // Writes under the same key that hasShowPrivacyDialog reads; the return value is commit's
        // success result.
        return putBoolean(activityContext, "key_privacy_dialog_has_show", isShown);
    }

    public static boolean hasShowPrivacyDialog(Context context) {
        // Defaults to false, so until an agreement has been written this reports the dialog as not
        // yet accepted.
        return getBoolean(context, "key_privacy_dialog_has_show", false);
    }

    public static final boolean getBoolean(Context context, String key, boolean defaultValue) {
        // Both helpers open the preferences named "settings_prefs.xml", so they share one store;
        // changing the name in only one of them breaks reads of earlier writes.
        SharedPreferences settings = context.getSharedPreferences("settings_prefs.xml", Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static final boolean putBoolean(Context context, String key, boolean val) {
        SharedPreferences settings = context.getSharedPreferences("settings_prefs.xml", Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        // commit writes synchronously and returns whether the write succeeded, unlike apply.
        return editor.putBoolean(key, val).commit();
    }
}
