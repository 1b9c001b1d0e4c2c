package com.app.unito.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the timer records of messages 2B 0C / 2C 0C. A record is nine values: the day mask
 * (bit 0 Sunday ... bit 6 Saturday, the order of Calendar.DAY_OF_WEEK and of R.array.days), then
 * four intervals of two bytes each: the on time with the enable flag in bit 7, and the off time.
 * Times count quarter hours from 00:00 (0 .. 96, where 96 is 24:00); 0x7F marks an empty interval.
 * On screen an interval is a row [hour_on, min_on, hour_off, min_off, enable], an empty one 99s.
 */
public class ApsTimerService {

    private static final int EMPTY_TIME = 0x7F;
    private static final int ENABLE_BIT = 0x80;
    /**
     * 96 is the largest valid time and means 24:00.
     */
    private static final int QUARTERS_PER_DAY = 24 * 4;
    /**
     * No valid hour or minute is 99, so 99 marks an empty row on screen.
     */
    private static final int NO_TIME = 99;

    /** A timer with no days and four empty intervals. Both timers share the layout. */
    public static int[] TimerDefaultProtocol(int timerId) {
        // Index 0, the day mask, stays 0, and timerId does not change the record.
        int[] record = new int[9];
        for (int i = 1; i < record.length; i++) {
            record[i] = EMPTY_TIME;
        }
        return record;
    }

    /** Day mask to seven flags (1 = on), index 0 Sunday. */
    public static int[] DaysProtocolToArr(int days) {
        int[] flags = new int[7];
        for (int i = 0; i < flags.length; i++) {
            // Bit 7 is never read.
            flags[i] = (days >> i) & 0x01;
        }
        return flags;
    }

    /** Seven flags (1 = on), index 0 Sunday, to the day mask. */
    public static int DaysArrayToProtocol(int[] days) {
        int mask = 0;
        // Flags past the seventh are ignored. Any value other than 1 counts as off.
        for (int i = 0; i < days.length && i < 7; i++) {
            if (days[i] == 1) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /** Index of Calendar.DAY_OF_WEEK (1 = Sunday) in the day flags. */
    public static int getCalendarDayIndex(int calendarDayOfWeek) {
        // For example, Calendar.MONDAY (2) gives index 1.
        return calendarDayOfWeek - 1;
    }

    /** Eight interval bytes (signed or not) to four display rows. */
    public static int[][] TimerFullIntervalsProtocolToDisplay(int[] intervals) {
        int[][] rows = new int[4][];
        for (int i = 0; i < rows.length; i++) {
            // Masking with 0xFF accepts both signed bytes and 0..255 ints.
            int on = intervals[2 * i] & 0xFF;
            int off = intervals[2 * i + 1] & 0xFF;
            // The enable bit is cleared before the range test, so 0x85 reads as 5 quarters, which
            // is 01:15.
            int onTime = on & ~ENABLE_BIT;
            int offTime = off & ~ENABLE_BIT;
            // Any time past 96, including the 0x7F empty marker, makes the whole row empty and
            // disabled.
            if (onTime > QUARTERS_PER_DAY || offTime > QUARTERS_PER_DAY) {
                rows[i] = new int[]{NO_TIME, NO_TIME, NO_TIME, NO_TIME, Const.TIMER_DISABLE};
            } else {
                // For example, on 0x9E and off 0x48 give 30 quarters enabled (07:30) and 72
                // quarters (18:00).
                rows[i] = new int[]{onTime / 4, (onTime % 4) * 15, offTime / 4, (offTime % 4) * 15,
                        (on & ENABLE_BIT) != 0 ? Const.TIMER_ENABLE : Const.TIMER_DISABLE};
            }
        }
        return rows;
    }

    /** Four display rows to the eight interval bytes; minutes are taken in quarter hours. */
    public static int[] TimerDisplayFullIntervalsToProtocol(int[][] rows) {
        // rows needs at least four entries. Any beyond four are ignored.
        int[] intervals = new int[8];
        for (int i = 0; i < 4; i++) {
            int[] row = rows[i];
            // A row counts as empty when any of its four times is 99.
            if (isEmpty(row)) {
                intervals[2 * i] = EMPTY_TIME;
                intervals[2 * i + 1] = EMPTY_TIME;
            } else {
                // For example, {7, 30, 18, 0, enable} gives 30 | 0x80 = 0x9E here and 72 below.
                intervals[2 * i] = (row[0] * 4 + row[1] / 15) | (row[4] == Const.TIMER_ENABLE ? ENABLE_BIT : 0);
                // The off time never carries the enable bit.
                intervals[2 * i + 1] = row[2] * 4 + row[3] / 15;
            }
        }
        return intervals;
    }

    /** Moves the set rows up in their order and fills the rest with copies of emptyRow. */
    public static int[][] MakeNewTimerIntervals(int[][] rows, int[] emptyRow) {
        // The result has rows.length entries, and the clones leave the caller's rows unchanged.
        int[][] compacted = new int[rows.length][];
        int next = 0;
        for (int[] row : rows) {
            if (!isEmpty(row)) {
                compacted[next++] = row.clone();
            }
        }
        while (next < compacted.length) {
            // Each gap gets its own copy, so editing one row later does not change the others.
            compacted[next++] = emptyRow.clone();
        }
        return compacted;
    }

    /** True when a row runs 00:00 to 24:00. */
    public static boolean is24HoursOperation(int[][] rows) {
        for (int[] row : rows) {
            // Only an exact 00:00 to 24:00 row counts, and the enable flag is not checked.
            if (row[0] == 0 && row[1] == 0 && row[2] == 24 && row[3] == 0) {
                return true;
            }
        }
        return false;
    }

    /** Status byte of the timer reply: bit 0 is set while the timer output is on. */
    public static String TimerDescreteProtocolToJsonString(byte status) {
        JSONObject json = new JSONObject();
        try {
            // The other status bits are ignored.
            json.put("timerOn", (status & 0x01) != 0);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    /**
     * This logs at debug level, and every row needs five values.
     */
    public static void printTimerData(int timerNo, int[][] rows) {
        StringBuilder text = new StringBuilder();
        for (int[] row : rows) {
            text.append(String.format("[%02d:%02d-%02d:%02d %d]", row[0], row[1], row[2], row[3], row[4]));
        }
        Log.d(ApsTimerService.class.getSimpleName(), "Timer " + timerNo + " " + text);
    }

    private static boolean isEmpty(int[] row) {
        // Only the four times are checked. Index 4 may hold anything.
        return row[0] == NO_TIME || row[1] == NO_TIME || row[2] == NO_TIME || row[3] == NO_TIME;
    }
}
