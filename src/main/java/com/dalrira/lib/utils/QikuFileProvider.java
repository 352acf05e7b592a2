/*
 * Declares a FileProvider subclass with no added behavior.
 */
package com.dalrira.lib.utils;

import android.support.v4.content.FileProvider;

public final class QikuFileProvider extends FileProvider {
}
