// Stand-in for MPAndroidChart's pie slice entry, written from this app's calls (it is only passed to a formatter).
package com.github.mikephil.charting.data;

/** One slice of a pie chart. */
public class PieEntry {
}
