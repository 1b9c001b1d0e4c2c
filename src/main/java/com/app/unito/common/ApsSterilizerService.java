package com.app.unito.common;

/**
 * Converts the sterilization schedule of message 34 0C: a day mask in the same layout as the
 * timers (bit 0 Sunday) and a start time counted in quarter hours from 00:00.
 */
public class ApsSterilizerService {

    public static int[] DaysProtocolToArr(byte days) {
        return ApsTimerService.DaysProtocolToArr(days & 0xFF);
    }

    public static int DaysArrayToProtocol(int[] days) {
        return ApsTimerService.DaysArrayToProtocol(days);
    }

    /** @return {hour, minute} */
    public static int[] SterilizerTimeProtocolToDisplay(byte time) {
        // The byte is read unsigned, so counts above 127 quarters don't turn negative.
        int quarters = time & 0xFF;
        // For example, 30 quarters gives {7, 30}, which is 07:30.
        return new int[]{quarters / 4, (quarters % 4) * 15};
    }

    /** {hour, minute} to quarter hours; minutes are taken in quarter hours. */
    public static int SterilizerDisplayTimeToProtocol(int[] time) {
        // Minutes round down to the quarter: {7, 40} gives 28 + 2 = 30.
        return time[0] * 4 + time[1] / 15;
    }
}
