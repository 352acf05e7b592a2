/*
 * Chooses and configures the per-position AdSource for an ad position. create reads the position
 * and its ad-sense list from ReaperConfigManager and takes the policy name from the text before
 * the first colon of adv_exposure. It then returns the shared instance for that position from the
 * matching source class, after giving it the current context. For the weight policy, the
 * colon-separated values after the name become the weights. Missing config, an empty sense list,
 * an unknown policy name or a weight policy without values all yield null.
 */
package com.norrinix.cache;

import android.content.Context;

import com.norrinix.common.utils.Logger;
import com.norrinix.config.ReaperAdSense;
import com.norrinix.config.ReaperAdvPos;
import com.norrinix.config.ReaperConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建生成广告列表算法的策略对象
 *
 * 策略由广告位的 adv_exposure 字段定义：
 *  1. first：先到先得
 *  2. loop：循环策略
 *  3. weight：权重策略
 */
public class AdSourceFactory {

    private static final String TAG = "f";

    /**
     * 创建生成广告列表算法的策略对象
     *
     * @param posId 广告位置 id
     */
    public static AdSource create(Context context, String posId) {
        //由id取到广告位信息
        ReaperAdvPos reaperAdvPos = ReaperConfigManager.getReaperAdvPos(context, posId);
        if (reaperAdvPos == null) {
            return null;
        }
        //由广告位信息，取到该广告位中的广告位投放策略列表
        List<ReaperAdSense> reaperAdSenses = ReaperConfigManager.getReaperAdSenses(context, posId);
        if (reaperAdSenses == null || reaperAdSenses.size() == 0) {
            return null;
        }
        //由广告位信息，取到该广告位所用到的算法参数字段
        String adv_exposure = reaperAdvPos.adv_exposure;
        //从广告位算法参数字段中，取到广告位策略的描述【first、loop、weight】
        String policyName = getPolicyName(adv_exposure);
        // Guards the switch, which would throw NullPointerException on a null string; policyName
        // is null only when adv_exposure is null.
        if (policyName == null) {
            return null;
        }
        //【first：先到先得、loop：循环策略、weight：权重策略】
        switch (policyName) {
            case "first":
                FirstAdSource firstAdSource = FirstAdSource.getInstance(posId);
                firstAdSource.setContext(context);
                return firstAdSource;
            case "loop":
                LoopAdSource loopAdSource = LoopAdSource.getInstance(posId);
                loopAdSource.setContext(context);
                return loopAdSource;
            // Weights are set again on every create call, so a changed adv_exposure takes effect
            // the next time the source is created.
            case "weight":
                WeightAdSource weightAdSource = WeightAdSource.getInstance(posId);
                weightAdSource.setContext(context);
                List<String> weights = parseWeights(adv_exposure);
                if (weights == null) {
                    return null;
                }

                weightAdSource.setWeights(weights);
                return weightAdSource;
            default:
                Logger.error(TAG, "not match policy!");
                return null;
        }

    }

    /**
     * 从广告位算法参数字段中，取到广告位策略的描述【first、loop、weight】
     *
     * adv_exposure 字段示例：
     * “loop:1:3:3:3”
     * “loop”
     * “loop:1”
     */
    private static String getPolicyName(String adv_exposure) {
        if (adv_exposure == null) {
            return null;
        }
        // Example: "loop:1:3:3:3" gives "loop", while "weight" with no colon is returned whole.
        int index = adv_exposure.indexOf(':');
        if (index == -1) {
            //没有参数：loop
            return adv_exposure;
        } else {
            //带参数：loop:1:3:3:3
            return adv_exposure.substring(0, index);
        }
    }

    /**
     * 解析权重策略参数
     */
    private static List<String> parseWeights(String adv_exposure) {
        if (adv_exposure == null) {
            return null;
        }

        // Example: "weight:2:1:3" splits into four parts and yields ["2","1","3"]; split drops
        // trailing empty strings, so "weight:" yields one part and is rejected.
        String[] weights = adv_exposure.split(":");
        if (weights.length < 2) {
            Logger.error(TAG, "policy format err");
            return null;
        }

        List<String> result = new ArrayList<>();
        for (int i=0; i<weights.length; i++) {
            if (i == 0) {
                continue;
            }
            result.add(weights[i]);
        }

        return result;
    }
}
