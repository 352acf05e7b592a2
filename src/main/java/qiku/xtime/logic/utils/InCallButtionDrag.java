/*
 * Stores a drag callback on one lazily created shared object, so code that starts or ends a drag
 * can reach the registered listener.
 */
package qiku.xtime.logic.utils;

public class InCallButtionDrag {

    static InCallButtionDrag instance ;
    /**
     * Null until setDragCallback is called, so getDragCallback may return null.
     */
    DragCallback dragCallback;

    public static synchronized InCallButtionDrag getInstance() {
        if (instance == null) {
            instance = new InCallButtionDrag();
        }
        return instance;
    }

    public void setDragCallback(DragCallback cb) {
        this.dragCallback = cb;
    }

    public DragCallback getDragCallback() {
        return this.dragCallback;
    }

    public interface DragCallback {
        void onDragStart();
        void onDragEnd();
    }
}
