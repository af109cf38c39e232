package net.za.pwnconsulting.javaconfig.utils;

public class StringUtils {
  // replace every occurrence of pSearch as literal text; replaced text is not scanned again
  public static String replaceAll(String pSource, String pSearch,
                                  String pReplace) {
    return pSource.replace(pSearch, pReplace);
  }
}
