/*
 * Holds drawing sizes for the logbook plot, plus conversions between dp and pixels that round to
 * the nearest whole number.
 */
package dorlaren.android.dlog.util;

public class LogbookValues {

  public static int LEFT_MARGIN = 28;
  public static int RIGHT_MARGIN = 46;
  public static int TOP_MARGIN = 13;

  public static int HORIZONTAL_PLOT_LINE_THICKNESS = 5;
  public static int VERTICAL_PLOT_LINE_THICKNESS = 1;

  public static int VIOLATION_INNER_CIRCLE_DIAMETER = 5;
  public static int VIOLATION_OUTER_CIRCLE_DIAMETER = 13;

  public static int STATUS_ROW_SIZE = 15;

  public static int toPixels(float density, int dps) {
    // Adding 0.5 before truncation rounds. For example, density 1.5 and 15 dp gives 22.5 + 0.5,
    // which becomes 23 pixels.
    return (int)(dps * density + 0.5f);
  }

  public static int toDip(float density, int pixels) {
    // This is the inverse of toPixels, rounded the same way. For example, 23 pixels at density 1.5
    // gives 15.33 + 0.5, which becomes 15 dp.
    return (int)(pixels / density + 0.5f);
  }
}
