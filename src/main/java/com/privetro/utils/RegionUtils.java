/*
 * Answers province, city and district lookups from one list of six-digit region codes, read once
 * from a classpath yml and kept in file order. Each lookup filters that whole map by code pattern
 * and returns a new LinkedHashMap.
 */
package com.privetro.utils;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 行政区划：6 位代码，XX0000 为省，XXXX00 为市，其余为所属市的区县
 */
public class RegionUtils {

  private static final String AREA_CODE_FILE = "/file/data/prov_city_area.yml";

  private static final LinkedHashMap<String, String> REGIONS = ToolUtils.readResource2Map(AREA_CODE_FILE, new String[] {"-"});

  public static LinkedHashMap<String, String> provData() {
    return filter(code -> code.endsWith("0000"));
  }

  /**
   * 直辖市没有市一级时为空
   */
  public static LinkedHashMap<String, String> cityData(String provCode) {
    // Only the first two digits of provCode matter; a code shorter than two characters throws.
    String prefix = provCode.substring(0, 2);
    return filter(code -> code.startsWith(prefix) && isCity(code));
  }

  public static LinkedHashMap<String, String> areaData(String cityName) {
    LinkedHashMap<String, String> r = Maps.newLinkedHashMap();
    for (Map.Entry<String, String> entry : REGIONS.entrySet()) {
      // Cities are matched by name, so every city with that name adds its districts, meaning the
      // codes that share its four-digit prefix: prefix 1234 takes 123401 but not 123400.
      if (isCity(entry.getKey()) && entry.getValue().equals(cityName)) {
        String prefix = entry.getKey().substring(0, 4);
        r.putAll(filter(code -> code.startsWith(prefix) && !code.endsWith("00")));
      }
    }
    return r;
  }

  private static boolean isCity(String code) {
    return code.endsWith("00") && !code.endsWith("0000");
  }

  private static LinkedHashMap<String, String> filter(Predicate<String> codeFilter) {
    LinkedHashMap<String, String> r = Maps.newLinkedHashMap();
    REGIONS.forEach((code, name) -> {
      if (codeFilter.test(code)) {
        r.put(code, name);
      }
    });
    return r;
  }
}
