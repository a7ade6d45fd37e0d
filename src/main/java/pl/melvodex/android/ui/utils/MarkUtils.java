/*
 * Holds a fixed, ordered list of brand names for a drop-down, read by index, as the whole array or
 * as a count.
 */
package pl.melvodex.android.ui.utils;

public class MarkUtils {

  private static String[] dropDowns = new String[]{"ASOS",
      "Bershka",
      "H&M",
      "New Look",
      "Pull&Bear",
      "Stradivarius",
      "Topshop",
      "ZARA"};

  public static String getDropDownString(int id) {
    return dropDowns[id];
  }

  /**
   * Returns the shared array itself, so a caller that writes to it changes what every later lookup
   * returns.
   */
  public static String[] getDropDownsTable(){
    return dropDowns;
  }

  public static int getNumberOfDropDowns(){
    return dropDowns.length;
  }

}
