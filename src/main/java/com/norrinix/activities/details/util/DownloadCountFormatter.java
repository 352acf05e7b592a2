/*
 * Builds the one-line size-and-downloads label for an app from its AppDetails. The package size is
 * converted to MB with SizeUtils and shown with at most two decimals. The download count then
 * chooses the string resource: raw text when it is not a whole number, ten-thousand and
 * hundred-million units when LocaleUtils reports Chinese, and comma grouping otherwise. With no
 * count the label shows only the size, and it is empty when the size formats as zero.
 */
package com.norrinix.activities.details.util;

import android.content.Context;
import android.text.TextUtils;

import com.norrinix.aidl.AppDetails;
import com.norrinix.loader.R;

import java.text.DecimalFormat;

public class DownloadCountFormatter {
    private static final String ZERO = "0";
    private static final double TEN_THOUSAND = 10000;
    private static final double HUNDRED_MILLION = 100000000d;

    public static String formatActiveText(Context context, AppDetails details) {
        String activeText = "";

        if (details != null) {
            DecimalFormat formatOneDecimal = new DecimalFormat("#.##");

            // A size of 5,242,880 bytes is 5.0 MB and formats as "5"; 0 bytes formats as "0".
            String pkgSize = formatOneDecimal.format(SizeUtils.bytesToMb(details.getPkgSize()));
            String downloadTimes = details.getDownloadTimes();
            if (!TextUtils.isEmpty(downloadTimes)) {
                boolean isIntegerType = false;
                long times = 0;
                try {
                    times = Long.parseLong(downloadTimes);
                    isIntegerType = true;
                } catch (Exception e) {
                }
                // A value that Long.parseLong rejects, such as one with a suffix or a decimal
                // point, is shown exactly as received.
                if (!isIntegerType) {
                    activeText = String.format(
                            context.getString(R.string.app_active_original_download_times),
                            pkgSize, downloadTimes);
                } else {
                    if (LocaleUtils.isChinese()) {
                        if (times < TEN_THOUSAND) {
                            activeText = String.format(
                                    context.getString(R.string.app_active), pkgSize,
                                    String.valueOf(times));
                        } else if (times < HUNDRED_MILLION) {
                            // Counts in this band are shown in units of ten thousand, rounded to a
                            // whole number: 123,456 gives 12.
                            double tenThousand = ((double) times) / TEN_THOUSAND;

                            activeText = String.format(
                                    context.getString(R.string.app_active_million), pkgSize,
                                    String.valueOf(Math.round(tenThousand)));
                        } else {
                            // 250,000,000 gives 2.5, kept to at most two decimals.
                            double hundredMillion = ((double) times) / HUNDRED_MILLION;

                            activeText = String.format(
                                    context.getString(R.string.app_active_billion), pkgSize,
                                    formatOneDecimal.format(hundredMillion));
                        }
                    } else {
                        DecimalFormat formatComma = new DecimalFormat("#,###");
                        // 1234567 becomes "1,234,567".
                        String timesStr = formatComma.format(times);

                        activeText = String.format(
                                context.getString(R.string.app_active), pkgSize, timesStr);
                    }
                }
            } else {
                if (!ZERO.equals(pkgSize)) {
                    activeText = String.format(
                            context.getString(R.string.app_active_pkg_size), pkgSize);
                }
            }
        }

        return activeText;
    }
}
