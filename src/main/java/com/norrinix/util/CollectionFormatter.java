/*
 * Builds a bracketed, comma-separated text of any collection, such as "[1, 2]"; a null collection
 * gives "[]" and null elements print as "null".
 */
package com.norrinix.util;

import java.util.Collection;

public class CollectionFormatter {

    public static String format(Collection<?> collection) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        if (collection != null) {
            int index = 0;
            for (Object obj : collection) {
                // The separator goes before every element except the first, so a single element
                // gives "[a]".
                if (index > 0) {
                    builder.append(", ");
                }
                index++;
                builder.append(obj);
            }
        }
        builder.append("]");
        return builder.toString();
    }

}
