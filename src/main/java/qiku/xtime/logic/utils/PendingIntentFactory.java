/*
 * Builds a PendingIntent that opens XTimeActivity on a given tab, passed as the start_index extra.
 */
package qiku.xtime.logic.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import qiku.xtime.ui.main.XTimeActivity;

public class PendingIntentFactory {
    
    /**
     * 创建打开XTimeActivity的PendingIntent
     * 
     * @param context 上下文
     * @param requestCode 请求码（用于区分不同的Intent）
     * @param startIndex 启动时跳转的Tab索引
     * @return PendingIntent
     */
    public static PendingIntent buildOpenXTimePendingIntent(
            Context context, 
            int requestCode, 
            int startIndex) {
        
        Intent intent = new Intent(context, XTimeActivity.class);
        intent.putExtra("start_index", startIndex);
        
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code has its
        // start_index replaced, so different targets need distinct request codes.
        return PendingIntent.getActivity(context, requestCode, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
