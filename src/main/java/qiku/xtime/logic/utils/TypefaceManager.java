/*
 * Singleton, using the holder-class idiom, that stores a typeface for the CustomTypefaceSpan
 * objects it creates. It also seeds a default thin sans-serif face into the separate TypefaceCache
 * store.
 */
package qiku.xtime.logic.utils;

import android.graphics.Typeface;

/**
 * Holds the typeface used to build CustomTypefaceSpan instances.
 */
public class TypefaceManager
{
    private Typeface typeface;
    private TypefaceManager() {

    }
    public static TypefaceManager getInstance()
    {
        return TypefaceManager.InstanceHolder.INSTANCE;
    }

    /**
     * Fills TypefaceCache only when it holds no typeface; it never touches this manager's own
     * typeface field.
     */
    public void applyDefaultTypeface()
    {
        if (TypefaceCache.getTypeface() == null)
        {
            TypefaceCache.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        }
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }

    public CustomTypefaceSpan createTypefaceSpan()
    {
        // Each call returns a new span bound to the current field; until setTypeface is called,
        // the span receives null.
        return new CustomTypefaceSpan(this.typeface);
    }

    private static final class InstanceHolder {
        private static final TypefaceManager INSTANCE = new TypefaceManager();
    }
}
