/*
 * Opens legal and policy documents by index in whatever app handles VIEW for the URL. It also
 * builds text where given substrings become colored links that open those documents. The locale
 * picks one of two URL lists, and MyClickableSpan routes clicks back to openLicenseOrPolicy.
 */
package qiku.xtime.logic.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class UserLicenseAndPolicy {
    private static final String TAG = "UserLicenseAndPolicy";

    /**
     * Both lists follow the order of the LinkType constants, so a LinkType value indexes either
     * array directly.
     */
    private static final String[] ENGLISH_URLS = {
        "http://www.os-portal.example/docs/fuwuxieyi_en.html",
        "http://www.os-portal.example/docs/baohuzhengce_en.html",
        "https://400.os-portal.example/en/privacypolicy.html",
        "https://400.os-portal.example/en/license.html",
        "https://400.os-portal.example/en/userexperience.html",
        "https://400.os-portal.example/en/ad.html",
    };

    private static final String[] CHINESE_URLS = {
        "http://www.os-portal.example/docs/fuwuxieyi.html",
        "http://www.os-portal.example/docs/baohuzhengce.html",
        "https://400.os-portal.example/cn/privacypolicy.html",
        "https://400.os-portal.example/cn/license.html",
        "https://400.os-portal.example/cn/userexperience.html",
        "https://400.os-portal.example/cn/ad.html",
    };

    public static class LinkType {
        public static final int TERMS = 0;
        public static final int POLICY = 1;
        public static final int PRIVACY = 2;
        public static final int LICENSE = 3;
        public static final int USER_EXPERIENCE = 4;
        public static final int AD = 5;
    }

    /**
     * The last test accepts any locale string starting with "zh", so zh_TW and zh_HK also select
     * the Chinese list.
     */
    public static boolean isChineseLocale() {
        return (Locale.getDefault().equals(Locale.CHINA)) ||
            (Locale.getDefault().toString().contains("zh_CN")) ||
            (Locale.getDefault().toString().contains("zh-CN")) ||
            (Locale.getDefault().equals(Locale.CHINESE)) ||
            (Locale.getDefault().toString().startsWith("zh"));
    }

    /**
     * linkType must be between 0 and 5, because the array lookup happens outside the try.
     */
    public static void openLicenseOrPolicy(Context context, int linkType) {
        String path;
        if (isChineseLocale()) {
            path = CHINESE_URLS[linkType];
        } else {
            path = ENGLISH_URLS[linkType];
        }
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "view License Or Policy path is null");
            return;
        }

        // startActivity failures, such as no app handling the URL, are logged and swallowed.
        try {
            Intent licenseIntent = new Intent();
            licenseIntent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(path);
            licenseIntent.setData(content_url);
            context.startActivity(licenseIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to view info : ", e);
        }
    }

    // Utility method to calculate New Span Start and End
    private static int[] findSpanRange(String src, String spanString) {
        // Returns the first occurrence only. When spanString is absent, the range is -1 to length
        // minus 1. Example: src "Read Terms and Policy" with "Terms" gives 5 to 10.
        int startSpan = src.indexOf(spanString);
        int endSpan = startSpan + spanString.length();
        return new int[]{
            startSpan,
            endSpan
        };
    }

    public static SpannableStringBuilder buildDualLinkText(String src, String span1, String span2, int spanIndex1, int spanIndex2) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(src);
        // Two separate color span objects are needed, because setting the same span object again
        // only moves it to the new range.
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#4599F7"));
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor("#4599F7"));

        int[] span1Range = findSpanRange(src, span1);
        int[] span2Range = findSpanRange(src, span2);
        // A substring that is not found gives a negative start, so setSpan throws and is caught
        // here. Spans set before the failure remain, and the builder is still returned.
        try {
            // SPAN_EXCLUSIVE_INCLUSIVE stretches the span over text inserted at its end but not at
            // its start.
            builder.setSpan(new MyClickableSpan(spanIndex1), span1Range[0], span1Range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(colorSpan1, span1Range[0], span1Range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            builder.setSpan(new MyClickableSpan(spanIndex2), span2Range[0], span2Range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(colorSpan2, span2Range[0], span2Range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    public static SpannableStringBuilder buildLinkText(String src, String span1, int spanIndex1) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(src);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#4599F7"));

        int[] span1Range = findSpanRange(src, span1);
        try {
            builder.setSpan(new MyClickableSpan(spanIndex1), span1Range[0], span1Range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(colorSpan1, span1Range[0], span1Range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * Holds a LinkType index and opens the matching document with the clicked view's context.
     */
    public static class MyClickableSpan extends ClickableSpan {
        int linkIndex;

        MyClickableSpan(int linkIndex) {
            this.linkIndex = linkIndex;
        }

        @Override
        public void onClick(@NonNull View widget) {
            openLicenseOrPolicy(widget.getContext(), linkIndex);
        }
    }

}
