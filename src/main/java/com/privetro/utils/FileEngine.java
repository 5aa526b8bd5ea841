/*
 * Keeps a per-table count of every stored unique key, backed by an append-only text file in the
 * system temp directory, so the counts outlast the JVM until clear is called. The first write or
 * query for a table loads its file into memory, and later calls use only the in-memory multiset.
 * Every public method is synchronized on the class, so a write and a query never interleave.
 */
package com.privetro.utils;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

/**
 * 唯一键校验存储：每张表一个文件（系统临时目录下），每行一个键，并在内存中计数
 */
public class FileEngine {

  private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "privetro-check");

  private static final Map<Integer, Multiset<String>> KEY_MAP = Maps.newHashMap();

  public static synchronized void clear(int tableId) {
    KEY_MAP.remove(tableId);
    file(tableId).delete();
  }

  /**
   * 每个来源只存一次同一个键：目标表中已有的键（EtlUtils），生成的每个键（CheckDataQueue）
   */
  public static synchronized void write(int tableId, List<String> keys, long total) {
    // Loading comes before the append; in the other order, a table's first write would read its
    // own new keys back from the file and then add them again, counting each twice.
    Multiset<String> stored = keys(tableId, total);
    try {
      DIR.mkdirs();
      Files.write(file(tableId).toPath(), keys, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    stored.addAll(keys);
  }

  /**
   * 返回已存在的键。一批数据自身的键与其查询在两个消费线程上先后不定，所以存过一次的键可能正是
   * 这一行自己；每个来源只存一次，存了两次以上才是真正的重复。
   */
  public static synchronized List<String> query(int tableId, List<String> keys, long total) {
    Multiset<String> stored = keys(tableId, total);
    List<String> r = Lists.newArrayList();
    for (String key : keys) {
      if (stored.count(key) > 1) {
        r.add(key);
      }
    }
    return r;
  }

  private static Multiset<String> keys(int tableId, long total) {
    return KEY_MAP.computeIfAbsent(tableId, id -> {
      // The total only sizes the multiset and is capped at 1 << 20 (1,048,576) before the int
      // cast; for example, a total of 5 gives 5.
      Multiset<String> r = HashMultiset.create((int) Math.min(total, 1 << 20));
      File file = file(id);
      try {
        if (file.exists()) {
          r.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return r;
    });
  }

  private static File file(int tableId) {
    return new File(DIR, tableId + ".txt");
  }
}
