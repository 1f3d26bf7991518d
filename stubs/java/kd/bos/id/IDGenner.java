// Stand-in for the host platform: id generator. An id is (milliseconds since 2015-01-01 << 22) plus a
// counter, so ids grow with time and getIDRangeOfDay(date) bounds the ids made on that day.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class IDGenner {

    private static final long EPOCH = 1420070400000L;
    private static final int SEQ_BITS = 22;
    private static final AtomicLong LAST = new AtomicLong();
    private static final AtomicLong PAST = new AtomicLong();

    public IDGenner(int dbId, long workerId) {
    }

    public static long genLongId() {
        long base = (System.currentTimeMillis() - EPOCH) << SEQ_BITS;
        return LAST.updateAndGet(last -> Math.max(last + 1, base));
    }

    /** An id as if made at the given time (for rows loaded with a past create date). */
    public static long genLongIdOf(Date date) {
        if (date.getTime() > System.currentTimeMillis() - 1000L) {
            return genLongId();
        }
        return ((date.getTime() - EPOCH) << SEQ_BITS) + (PAST.incrementAndGet() & ((1L << SEQ_BITS) - 1));
    }

    public IDRange getIDRangeOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, 1);
        return new IDRange(((day.getTimeInMillis() - EPOCH) << SEQ_BITS) - 1);
    }

    public static class IDRange {
        private final long maxId;

        IDRange(long maxId) {
            this.maxId = maxId;
        }

        public long getMaxId() {
            return maxId;
        }
    }
}
