/*
 * Supplies a position's ad-sense entries by index, along with their count.
 */
package com.norrinix.cache;

import com.norrinix.config.ReaperAdSense;

/**
 * 按投放策略提供广告位配置
 */

public interface AdSource {

    ReaperAdSense getAdSense(int index);

    int getCount();
}
