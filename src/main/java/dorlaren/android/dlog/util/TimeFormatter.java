/*
 * Turns a duration in minutes into either a fixed "hh:mm:ss" string or a spoken-style string built
 * from localized unit words. The two public Object entry points dispatch on the runtime type. A
 * Double keeps its fractional minute as seconds, while Long and Integer values go through the
 * integer paths, which always report zero seconds.
 */
package dorlaren.android.dlog.util;

import android.content.Context;

import dorlaren.android.dlog.R;

public class TimeFormatter {

  /**
   * @param time - time in minutes
   */
  public static String formatTimeBrief(Object time) {
    // Only Double, Long and Integer are handled. Any other type fails the Integer cast in the last
    // branch. A Long is narrowed with intValue before formatting.
    if (time instanceof Double) {
      return formatTimeBriefFromDouble((Double)time);
    } else if (time instanceof Long) {
      return formatTimeBriefFromInteger(((Long)time).intValue());
    } else {
      return formatTimeBriefFromInteger((Integer)time);
    }
  }

  private static String formatTimeBriefFromDouble(Double time) {
    String briefDuration;

    try {
      // A zero or negative duration gives "00:00:00".
      if ( time <= 0) {
        briefDuration = "00:00:00";
      } else {
        long hours = (long)Math.floor(time / 60);
        // The remainder keeps the fraction, and the cast drops it. For example, 125.5 minutes
        // gives 2 hours, 5 minutes and 0.5 times 60, which is 30 seconds, so the result is
        // "02:05:30".
        long minutes = (long)(time % 60);
        double fractionalSeconds = time - time.intValue();
        long seconds = (long)(fractionalSeconds * 60);
        briefDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
      }
    } catch (Exception e) {
      // If formatting throws, the plain text of the number is returned.
      briefDuration = time.toString();
    }
    return briefDuration;
  }

  private static String formatTimeBriefFromInteger(Integer time) {
    String briefDuration;

    try {
      if ( time <= 0) {
        briefDuration = "00:00:00";
      } else {
        // time / 60 is already integer division, so floor has no effect here. For example, 125
        // gives "02:05:00".
        long hours = (long)Math.floor(time / 60);
        long minutes = (long)(time % 60);
        long seconds = 0;
        briefDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
      }
    } catch (Exception e) {
      briefDuration = time.toString();
    }
    return briefDuration;
  }

  /**
   * @param context
   * @param time - time in minutes
   */
  public static String formatTimeVerbose(Context context, Object time) {
    if (time instanceof Double) {
      return formatTimeVerboseFromDouble(context, (Double)time);
    } else if (time instanceof Long) {
      return formatTimeVerboseFromInteger(context, ((Long)time).intValue());
    } else {
      return formatTimeVerboseFromInteger(context, (Integer)time);
    }
  }

  public static String formatTimeVerboseFromDouble(Context context, Double time) {
    String verboseDuration = "";
    String hours = null;
    String minutes = null;
    String seconds = null;

    try {
      // A null or non-positive duration gives "0" followed by the plural minute abbreviation.
      if (time == null || time <= 0) {
        verboseDuration = "0 " + context.getString(R.string.minutes_abbreviation);
      } else {
        long hoursLong = (long)Math.floor(time / 60);
        long minutesLong = (long)(time % 60);
        double fractionalSeconds = time - time.intValue();
        long secondsLong = (long)(fractionalSeconds * 60);

        // Each unit is set only when it is above zero, and it uses the singular resource only when
        // its count is exactly 1.
        if (hoursLong > 0) {
          if ( hoursLong > 1) {
            hours = hoursLong + " " + context.getString(R.string.hours_abbreviation);
          } else {
            hours = hoursLong + " " + context.getString(R.string.hour_abbreviation);
          }
        }

        if (minutesLong > 0) {
          if (minutesLong > 1) {
            minutes = minutesLong + " " + context.getString(R.string.minutes_abbreviation);
          } else {
            minutes = minutesLong + " " + context.getString(R.string.minute_abbreviation);
          }
        }

        if (secondsLong > 0) {
          if (secondsLong > 1) {
            seconds = secondsLong + " " + context.getString(R.string.seconds_abbreviation);
          } else {
            seconds = secondsLong + " " + context.getString(R.string.second_abbreviation);
          }
        }

        // The parts present are joined with the localized "and" word, in hour, minute, second
        // order. For example, 60.5 minutes gives the hour part and the seconds part, and 60.0
        // gives the hour part alone.
        if (hours != null) {
          verboseDuration = hours;
          if (minutes != null) {
            verboseDuration = verboseDuration + " " + context.getString(R.string.and) + " " + minutes;
            if (seconds != null) {
              verboseDuration = verboseDuration + " " + context.getString(R.string.and) + " " + seconds;
            }
          } else if (seconds != null) {
            verboseDuration = verboseDuration + " " + context.getString(R.string.and) + " " + seconds;
          }
        } else if (minutes != null) {
          verboseDuration = minutes;
          if (seconds != null) {
            verboseDuration = verboseDuration + " " + context.getString(R.string.and) + " " + seconds;
          }
        } else if (seconds != null) {
          verboseDuration = seconds;
        }
      }
    } catch (Exception e) {
      // If anything above throws, the raw number's text is returned.
      verboseDuration = time.toString();
    }

    return verboseDuration;
  }

  /**
   * This is the Integer counterpart of the Double version, with no seconds part. For example, 61
   * gives 1 hour and 1 minute, each with its singular abbreviation, joined by the "and" word.
   */
  public static String formatTimeVerboseFromInteger(Context context, Integer time) {
    String verboseDuration = "";
    String hours = null;
    String minutes = null;

    try {
      if (time == null || time <= 0) {
        // A null value also lands here through formatTimeVerbose, because the final cast lets null
        // through.
        verboseDuration = "0 " + context.getString(R.string.minutes_abbreviation);
      } else {
        long hoursInt = (long)Math.floor(time / 60);
        int minutesInt = (time % 60);

        if (hoursInt > 0) {
          if ( hoursInt > 1) {
            hours = hoursInt + " " + context.getString(R.string.hours_abbreviation);
          } else {
            hours = hoursInt + " " + context.getString(R.string.hour_abbreviation);
          }
        }

        if (minutesInt > 0) {
          if (minutesInt > 1) {
            minutes = minutesInt + " " + context.getString(R.string.minutes_abbreviation);
          } else {
            minutes = minutesInt + " " + context.getString(R.string.minute_abbreviation);
          }
        }

        if (hours != null) {
          verboseDuration = hours;
          if (minutes != null) {
            verboseDuration = verboseDuration + " " + context.getString(R.string.and) + " " + minutes;
          }
        } else if (minutes != null) {
            verboseDuration = minutes;
        }
      }
    } catch (Exception e) {
      verboseDuration = time.toString();
    }

    return verboseDuration;
  }

}
