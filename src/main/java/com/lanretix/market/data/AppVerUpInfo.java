/*
 * Parses an interval in days and comma-separated start and end times of day into UpdateTime
 * windows held as milliseconds since midnight, then derives the first access date from them. A new
 * date falls at a random moment inside a randomly chosen window, shifted by a random number of
 * whole days below the interval. A date saved earlier is instead moved forward by whole intervals
 * until it is not in the past. The three raw strings are kept as given for save and hashCode,
 * while the access date is stored through saveAccessDate and read back only by load.
 */
package com.lanretix.market.data;

import android.content.Context;

import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KStringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

/**
 * アプリ情報のうちアプリ更新に関する設定情報。
 */
public class AppVerUpInfo {

    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_START_TIMES = "start_times";
    private static final String KEY_END_TIMES = "end_times";
    private static final String KEY_FIRST_ACCESS_TIME = "first_access_time";

    /**
     * One day in milliseconds, used both to wrap windows past midnight and to step the access
     * date.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;

    private final String mIntervalStr;
    private final String mStartTimesStr;
    private final String mEndTimesStr;

    private int mInterval = 0;
    private List<UpdateTime> mUpdateTimes = new ArrayList<>();
    private long mFirstAccessDate = 0;

    public AppVerUpInfo(String intervalStr, String startTimesStr, String endTimesStr) {
        mIntervalStr = intervalStr;
        mStartTimesStr = startTimesStr;
        mEndTimesStr = endTimesStr;
        init();
    }

    /**
     * Pairs start and end entries by index. When the counts differ no window is kept, so hasError
     * reports true. Windows of zero length, which includes unparseable ones, are dropped.
     */
    private void init() {
        mInterval = KStringUtil.parseInt(mIntervalStr, 0);
        String[] startTimes = mStartTimesStr.split(",");
        String[] endTimes = mEndTimesStr.split(",");
        if (startTimes == null || endTimes == null ||
                startTimes.length != endTimes.length) {
            return;
        }

        for (int i = 0; i < startTimes.length; i++) {
            UpdateTime updateTime = new UpdateTime(startTimes[i], endTimes[i]);
            if (updateTime.getLength() > 0) {
                mUpdateTimes.add(updateTime);
            }
        }
    }

    public int getInterval() {
        return mInterval;
    }

    @Override
    public int hashCode() {
        // Built from the three raw strings only, so instances made from the same settings hash
        // alike whatever their access date.
        return (mIntervalStr + mStartTimesStr + mEndTimesStr).hashCode();
    }

    public void save(Context context) {
        KPreferenceUtil.setString(context, KEY_INTERVAL, mIntervalStr);
        KPreferenceUtil.setString(context, KEY_START_TIMES, mStartTimesStr);
        KPreferenceUtil.setString(context, KEY_END_TIMES, mEndTimesStr);
    }

    public static AppVerUpInfo load(Context context) {
        String intervalStr = KPreferenceUtil.getString(context, KEY_INTERVAL, "");
        String startTimesStr = KPreferenceUtil.getString(context, KEY_START_TIMES, "");
        String endTimesStr = KPreferenceUtil.getString(context, KEY_END_TIMES, "");
        AppVerUpInfo appInfo =
                new AppVerUpInfo(intervalStr, startTimesStr, endTimesStr);
        // The access time is read here rather than in the constructor, so an instance built
        // directly starts with 0 and picks a new random date.
        appInfo.mFirstAccessDate = KPreferenceUtil.getLong(context, KEY_FIRST_ACCESS_TIME, 0);
        return appInfo;
    }

    /**
     * An interval of 0, which is also the fallback passed to the parser, or the absence of any
     * usable window makes the settings unusable; getFirstAccessDate then returns 0.
     */
    public boolean hasError() {
        if (mInterval == 0) {
            return true;
        } else if (mUpdateTimes.size() == 0) {
            return true;
        }
        return false;
    }

    public long getFirstAccessDate() {
        if (hasError()) {
            return 0;
        }

        if (mFirstAccessDate > 0) {
            return getSavedAccessDate();
        }

        Random random = new Random();

        int index = random.nextInt(mUpdateTimes.size());
        UpdateTime updateTime = mUpdateTimes.get(index);

        int randomTimeInMillis = updateTime.getRandomTime();

        // 初回アクセスが発生するのでアクセス時間日時を設定する。
        Calendar calendar = new GregorianCalendar();
        int nowTimeInMillis = ((((calendar.get(Calendar.HOUR_OF_DAY)) * 60 +
                calendar.get(Calendar.MINUTE)) * 60 +
                calendar.get(Calendar.SECOND)) * 1000) + calendar.get(Calendar.MILLISECOND);
        // When the current time of day is past the chosen window's start, the random moment moves
        // to the next day. For example, the window 01:00 to 03:00 is 3,600,000 to 10,800,000 ms. A
        // random offset of 1,800,000 gives 01:30, and at 14:00 one DAY is added, giving tomorrow
        // 01:30.
        if (nowTimeInMillis > updateTime.getStartTime()) {
            randomTimeInMillis += DAY;
        }
        long currentTime = calendar.getTimeInMillis();
        // Subtracting the time of day gives today's local midnight, to which the chosen moment is
        // added.
        currentTime = currentTime - nowTimeInMillis + randomTimeInMillis;
        calendar.setTimeInMillis(currentTime);
        // Adds between 0 and mInterval - 1 extra days to spread first accesses over the interval.
        calendar.add(Calendar.DAY_OF_MONTH, random.nextInt(mInterval));

        return calendar.getTimeInMillis();
    }

    private long getSavedAccessDate() {
        long now = System.currentTimeMillis();
        long firstAccessDate = mFirstAccessDate;
        // Rounds up the number of whole intervals needed to reach now. With a 7-day interval and
        // now 10 days after the saved date, plusCount = ceil(10 / 7) = 2, giving the saved date
        // plus 14 days. A date equal to now or still in the future is returned unchanged.
        if (now > firstAccessDate) {
            long period = (long) DAY * mInterval;
            long plusCount = (now - firstAccessDate + period - 1) / period;
            firstAccessDate += period * plusCount;
        }
        return firstAccessDate;
    }

    public static void saveAccessDate(Context context, long accessDate) {
        KPreferenceUtil.setLong(context, KEY_FIRST_ACCESS_TIME, accessDate);
    }

    public static void deleteAccessDate(Context context) {
        KPreferenceUtil.delete(context, KEY_FIRST_ACCESS_TIME);
    }


    private static class UpdateTime {
        private final String mStartTimeStr;
        private final String mEndTimeStr;

        private int mStartTime;
        private int mEndTime;

        UpdateTime(String startTimeStr, String endTimeStr) {
            mStartTimeStr = startTimeStr;
            mEndTimeStr = endTimeStr;
            init();
        }

        /**
         * An unparseable start or end collapses the window to zero length, so AppVerUpInfo.init
         * drops it. An end before the start means the window crosses midnight; for example 23:00
         * to 01:00 becomes 82,800,000 to 90,000,000 ms, a length of two hours.
         */
        void init() {
            mStartTime = calc(mStartTimeStr);
            mEndTime = calc(mEndTimeStr);

            if (mStartTime == -1 || mEndTime == -1) {
                mStartTime = 0;
                mEndTime = 0;
            } else if (mEndTime < mStartTime) {
                mEndTime += DAY;
            }
        }

        /**
         * Returns -1 unless the text has exactly two colon-separated parts that both parse;
         * "01:30" gives (1 * 60 + 30) * 60 * 1000 = 5,400,000.
         */
        private int calc(String timeStr) {
            int result = -1;
            String[] times = timeStr.split(":");
            if (times == null || times.length != 2) {
                return result;
            }

            int hour = KStringUtil.parseInt(times[0], -1);
            int minutes = KStringUtil.parseInt(times[1], -1);

            if (hour != -1 && minutes != -1) {
                result = ((hour * 60 + minutes) * 60) * 1000;
            }
            return result;
        }

        int getLength() {
            return mEndTime - mStartTime;
        }

        int getStartTime() {
            return mStartTime;
        }

        /**
         * Random.nextInt needs a positive bound, which holds because only windows of positive
         * length are kept. A wrapped window can yield a value past one day, which lands on the
         * following day once added to midnight.
         */
        int getRandomTime() {
            Random random = new Random();
            return mStartTime + random.nextInt(getLength());
        }
    }
}
