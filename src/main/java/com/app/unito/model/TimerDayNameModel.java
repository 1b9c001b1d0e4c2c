package com.app.unito.model;

/**
 * A day name shown in a timer or sterilization day list, with whether that day is on.
 */
public class TimerDayNameModel {
  private final String name;
  private final boolean enabled;

  /**
   * Both fields are final, so turning a day on or off needs a new instance.
   */
  public TimerDayNameModel(String name, boolean enabled) {
    this.name = name;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
