package com.dalrira.android.server.context;

/**
 * Kinds of interface a context stub can hand out (the key of its interface cache).
 */
public enum EStubType {
}
