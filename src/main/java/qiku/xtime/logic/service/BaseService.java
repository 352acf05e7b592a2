package qiku.xtime.logic.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's started services; none of them is bound.
 */
public abstract class BaseService extends Service {

    /**
     * Returning null refuses every bind, so subclasses can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
