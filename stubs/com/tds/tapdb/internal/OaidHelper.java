/*
 * Stand-in for the analytics SDK's OAID helper, which OaidProvider reaches by reflection; a run sets
 * the value it answers and reads how often it was asked.
 */
package com.tds.tapdb.internal;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class OaidHelper {

    public static volatile String oaid = "";
    public static final AtomicInteger calls = new AtomicInteger();

    static String getOAID(Context context) {
        calls.incrementAndGet();
        return oaid;
    }
}
