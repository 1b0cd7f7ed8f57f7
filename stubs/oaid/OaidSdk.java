/*
 * Stand-in for the device's OAID SDK, which OaidExtensionHelper reaches by reflection; a run sets
 * the value it answers and reads how often it was asked.
 */
package oaid;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class OaidSdk {

    public static volatile String oaid = "";
    public static final AtomicInteger calls = new AtomicInteger();

    public static void init(Context context) {
    }

    public static String getOaid(Context context) {
        calls.incrementAndGet();
        return oaid;
    }
}
