/*
 * Centered popup that shows the privacy text, makes its first and last 《…》 titles tappable, and
 * records the user's choice. onCreate calls initView, which styles the string resource through
 * updateTextStyle and installs LinkMovementMethod so the spans receive taps. Each title passes a
 * URL string resource and the tapped view's context to b.openUrl. Both buttons store the choice
 * under "is_agree" and then start ScreenMainActivity in a new task with a "CloseApp" extra: false
 * on agree, true on cancel. Only the agree path dismisses the popup.
 */
package com.talrarex.client.view.xpopup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.motion.widget.b;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;
import com.talrarex.client.activity.ScreenMainActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;

/**
 * Description: 隐私政策弹框
 *
 */
public class PrivacyTipsWindow extends CenterPopupView implements View.OnClickListener {
    private TextView tvCancel,tvDefine,tvPrivacyTipsTitle,tvPrivacyTipsContent;
    public PrivacyTipsWindow(@NonNull Context context) {
        super(context);
    }
    private void initView(){
        tvCancel = findViewById(R.id.tv_cancel);
        tvDefine = findViewById(R.id.tv_define);
        tvPrivacyTipsContent = findViewById(R.id.tv_privacy_tips_content);
        String privacyContent = getResources().getString(R.string.privacy_and_rill);
        tvPrivacyTipsContent.setText(updateTextStyle(privacyContent));
        // Without this movement method the ClickableSpans would be drawn but would not respond to
        // taps.
        tvPrivacyTipsContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvDefine.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }
    /**
     * Span ranges include both brackets, because each end index is one past 》. For example, in
     * "阅读《用户协议》和《隐私政策》" the first range is 2–8 and the last is 9–15. With a single pair, the first
     * and last indexes coincide, so both clickable spans cover the same title. With no 《 the index
     * is -1, and setSpan rejects that range.
     */
    private SpannableStringBuilder updateTextStyle(String text) {
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(text);
        int startFirst = text.indexOf("《");
        int endFirst = text.indexOf("》") + 1;
        int startTwo = text.lastIndexOf("《");
        int endTwo = text.lastIndexOf("》") + 1;
        // The first title passes the str_user_agreement string and the tapped view's context to
        // b.openUrl.
        ClickableSpan userProtocol = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                b.openUrl(widget.getContext(),getResources().getString(R.string.str_user_agreement));
            }
        };
        // The last title does the same with the str_privacy_rill string.
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                b.openUrl(widget.getContext(),getResources().getString(R.string.str_privacy_rill));
            }
        };
        style.setSpan(privacyPolicy, startTwo, endTwo, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(userProtocol, startFirst, endFirst, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // These UnderlineSpan subclasses paint each title in a fixed color with the underline
        // switched off. The same styling is applied to both ranges.
        style.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FF2962FF"));
                ds.setUnderlineText(false);
            }
        }, startTwo, endTwo, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FF2962FF"));
                ds.setUnderlineText(false);
            }
        }, startFirst, endFirst, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.privacy_tips_window;
    }
    @Override
    protected void onCreate() {
        super.onCreate();
        initView();

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_define:
                // The agreement is stored before the popup closes and the activity launches.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                // Activity.
                SharedPreferencesUtil.putData("is_agree", true);
                dismiss();
                Intent intent = new Intent(getContext(), ScreenMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("CloseApp",false);
                getContext().startActivity(intent);
                break;
            // Cancel stores false and relaunches ScreenMainActivity with CloseApp true. This
            // branch does not dismiss the popup.
            case R.id.tv_cancel:
                SharedPreferencesUtil.putData("is_agree", false);
                Intent intentClose = new Intent(getContext(), ScreenMainActivity.class);
                intentClose.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentClose.putExtra("CloseApp",true);
                getContext().startActivity(intentClose);
                break;
        }
    }
}
