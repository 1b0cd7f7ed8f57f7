/*
 * Keeps a process-wide list of names with a bounded size, ordered from oldest to most recent and
 * shared through static methods.
 */
package ad.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentList {

    private static final List<String> entries = Collections.synchronizedList(new ArrayList<String>());
    private static final Object lock = new Object();

    public static boolean contains(String name) {
        return entries.contains(name);
    }

    // 已存在则移到末尾; 超过 30 条时先移除最早的一条
    public static void addRecent(String name) {
        // The check, remove and add steps of one call run under a separate lock, so two addRecent
        // calls do not interleave.
        synchronized (lock) {
            List<String> list = entries;
            if (list.contains(name)) {
                list.remove(name);
                list.add(name);
                return;
            }
            // The size check runs before the add, so the list settles at 31 entries: at 31 the
            // oldest is dropped and the new name brings it back to 31.
            if (list.size() > 30) {
                list.remove(0);
            }
            list.add(name);
        }
    }

    public static void remove(String name) {
        entries.remove(name);
    }
}
