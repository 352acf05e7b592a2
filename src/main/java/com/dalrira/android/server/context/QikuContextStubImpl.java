/*
 * Implements IQikuContextStub with empty lifecycle callbacks and answers queryInterface by looking
 * the stub type up in a HashMap keyed by EStubType, returning null for any type not present.
 */
package com.dalrira.android.server.context;

import android.content.Context;

import java.util.HashMap;

public class QikuContextStubImpl implements IQikuContextStub{
    private HashMap<EStubType,Object> mInterfaceCache;
    private Context mContext;
    public QikuContextStubImpl(Context context){
        mInterfaceCache = new HashMap<EStubType,Object>();
        mContext = context;
    }
    @Override
    public void start(Context context) {

    }
    @Override
    public void systemReady() {

    }
    @Override
    public void shutdown() {

    }
    @Override
    public Object queryInterface(EStubType eStubType) {
        return mInterfaceCache.get(eStubType);
    }
}
