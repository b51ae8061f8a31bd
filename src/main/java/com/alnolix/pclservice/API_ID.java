/*
 * Numbers each call explicitly, so getID stays fixed if the constants are reordered;
 * DO_TRANSACTION gives 1 while its ordinal is 0.
 */
package com.alnolix.pclservice;

/**
 * Terminal calls that getLastInfo can report on; getID() is the number passed to the native side.
 */
public enum API_ID {
    DO_TRANSACTION(1),
    DO_TRANSACTION_EX(2),
    DO_UPDATE(3),
    DO_TMS_INSTALL(4),
    DO_TMS_CANCEL(5),
    TMS_READ_PARAM(6),
    TMS_WRITE_PARAM(7);

    private final int mId;

    API_ID(int id) {
        mId = id;
    }

    public int getID() {
        return mId;
    }
}
