/*
 * Turns one NUL-separated data row into a JSON string that holds only the requested columns. When
 * both coordinate columns are requested, the coordinates are then rewritten from the dataset
 * version and a hash string. The per-thread formatter means each thread formats coordinates with
 * its own DecimalFormat instance.
 */
package com.alibaba.sec.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public final class GeoCoordinateUtil
{
  // DecimalFormat is not thread-safe, so each thread that parses records gets its own
  private static final ThreadLocal<DecimalFormat> decimalFormat =
      ThreadLocal.withInitial(() -> new DecimalFormat("###.0000000"));
  
  public static final String digestMd5(byte[] srcBytes)
  {
    return DigestUtils.md5Hex(srcBytes);
  }
  
	public static final String parseRecord(String dataVersion, String hashStr, String rawContent, List<String> dictColNames, Set<String> loadCols)
  {
    // The split limit equals the column count, so the last column keeps any further separators,
    // and rows with fewer fields leave the missing columns as "".
    String[] colArr = rawContent.split("\000", dictColNames.size());
    JSONObject jsonObject = new JSONObject();
    for (int i = 0; i < dictColNames.size(); i++)
    {
      String colVal = "";
      if (i < colArr.length) {
        // Values are trimmed, and whitespace-only values become "".
        colVal = colArr[i].trim().length() > 0 ? colArr[i].trim() : "";
      }
      if (loadCols.contains(dictColNames.get(i))) {
        jsonObject.put(dictColNames.get(i), colVal);
      }
    }
    // Both keys must be requested; if only one is, coordinates are left exactly as read.
    if ((loadCols.contains("longitude")) && (loadCols.contains("latitude"))) {
      jsonObject = fixCoordinates(dataVersion, hashStr, jsonObject);
    }
    return jsonObject.toJSONString();
  }
  
  // replaces the last three digits of both coordinates with a suffix taken from the version and hash
  private static final JSONObject fixCoordinates(String dataVersion, String hashStr, JSONObject jsonObject)
  {
    String latitude = jsonObject.getString("latitude");
    String longitude = jsonObject.getString("longitude");
    // Rewriting happens only when latitude has the form value_index; any other latitude is left
    // untouched.
    if ((latitude.contains("_")) && (!StringUtils.isAnyBlank(latitude, longitude)))
    {
      String[] splits = latitude.split("\\_", 2);
      // The pattern pads to seven decimals with no forced leading zero, so 120.5 becomes
      // "120.5000000" and 0.5 becomes ".5000000".
      String realLatitude = decimalFormat.get().format(Double.valueOf(splits[0]));
      String realLongitude = decimalFormat.get().format(Double.valueOf(longitude));
      List<String> versionNums = Lists.newArrayList(Splitter.fixedLength(1).split(dataVersion));
      // Two "0" entries are put in front of the version digits, so index 0 or 1 picks "0" and
      // index 2 picks the first version digit.
      versionNums.addAll(0, Arrays.asList("0", "0"));
      List<String> hashValues = Lists.newArrayList(Splitter.fixedLength(2).split(hashStr));
      int latOrder = Integer.parseInt(splits[1]);
      // Example: version "123", hash "ab12cd", latitude "30.1234567_2" gives versionNums
      // [0,0,1,2,3] and hash chunks [ab,12,cd], so index 2 gives offset "1cd". An index past
      // either list throws IndexOutOfBoundsException.
      String offsetStr = versionNums.get(latOrder) + hashValues.get(latOrder);
      // Continuing the example, "30.1234567" keeps "30.1234" and becomes "30.12341cd", and a
      // longitude of 120.5 becomes "120.50001cd".
      String latiFixStr = realLatitude.substring(0, realLatitude.length() - 3) + offsetStr;
      String longFixStr = realLongitude.substring(0, realLongitude.length() - 3) + offsetStr;
      jsonObject.put("longitude", longFixStr);
      jsonObject.put("latitude", latiFixStr);
    }
    return jsonObject;
  }
  
}
