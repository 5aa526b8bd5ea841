/*
 * Looks up a dotted key in application.yml on the classpath, walking the nested YAML maps one part
 * at a time.
 */
package com.privetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * 读取类路径下 application.yml 的配置，键以点分隔，如 system.jdbc.url
 */
public class PropUtils {

  private static final String APP_CONFIG_FILE = "/application.yml";

  public static String read(String key) {
    // The file is read and parsed again on every call.
    Object value = load();
    for (String part : key.split("\\.")) {
      // Once a part is missing or lands on a non-map, the value stays null; a number such as a
      // port comes back as its text.
      value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
    }
    return value == null ? null : String.valueOf(value);
  }

  private static Object load() {
    try (InputStream in = PropUtils.class.getResourceAsStream(APP_CONFIG_FILE)) {
      return in == null ? null : new Yaml().load(in);
    } catch (IOException e) {
      throw new IllegalStateException("读取配置失败：" + APP_CONFIG_FILE, e);
    }
  }
}
