/*
 * Hands every bound client the one PclService instance given at construction, so all clients share
 * its state.
 */
package com.alnolix.pclservice;

import android.os.Binder;

/**
 * Binder returned by PclService.onBind; a bound client gets the service from it.
 */
public class PclBinder extends Binder {

    private final PclService mService;

    public PclBinder(PclService service) {
        mService = service;
    }

    public PclService getService() {
        return mService;
    }
}
