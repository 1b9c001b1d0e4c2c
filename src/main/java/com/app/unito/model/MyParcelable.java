/*
 * Moves a timer's interval rows through a Parcel so they can travel in a Bundle. writeToParcel
 * writes the row count, then each row with its own length. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so both sides must stay in step.
 */
package com.app.unito.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a timer's interval rows (int[][]) in a Bundle.
 */
public class MyParcelable implements Parcelable {
  private int[][] intervalArray;

  public MyParcelable() {}

  protected MyParcelable(Parcel in) {
    int rows = in.readInt();
    // Any negative count leaves intervalArray null. A count of 0 gives an empty array, which is
    // not null.
    if (rows >= 0) {
      intervalArray = new int[rows][];
      for (int i = 0; i < rows; i++) {
        intervalArray[i] = in.createIntArray();
      }
    }
  }

  public int[][] getIntervalArray() {
    return intervalArray;
  }

  public void setIntervalArray(int[][] intervalArray) {
    this.intervalArray = intervalArray;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // -1 rows stands for a null array.
    if (intervalArray == null) {
      dest.writeInt(-1);
      return;
    }
    dest.writeInt(intervalArray.length);
    for (int[] row : intervalArray) {
      dest.writeIntArray(row);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<MyParcelable> CREATOR = new Creator<MyParcelable>() {
    @Override
    public MyParcelable createFromParcel(Parcel in) {
      return new MyParcelable(in);
    }

    @Override
    public MyParcelable[] newArray(int size) {
      return new MyParcelable[size];
    }
  };
}
