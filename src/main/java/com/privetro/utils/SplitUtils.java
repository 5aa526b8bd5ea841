/*
 * Splits lists into fixed-size chunks and integers into near-equal shares.
 */
package com.privetro.utils;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 拆分工具类
 */
public class SplitUtils {

  /**
   * 按顺序拆成每份 size 个，最后一份可能不足
   */
  public static <T> List<List<T>> split(List<T> list, int size) {
    return Lists.partition(list, size);
  }

  /**
   * 将 total 尽量平均地分成 groups 份，如 (5, 3) 为 [2, 2, 1]
   */
  public static int[] groupAvg(int total, int groups) {
    int[] r = new int[groups];
    for (int i = 0; i < groups; i++) {
      // The first total % groups shares get one extra; (2, 3) gives [1, 1, 0], and zero groups
      // gives an empty array.
      r[i] = total / groups + (i < total % groups ? 1 : 0);
    }
    return r;
  }
}
