/*
 * One row's unique-key text, tagged with the table it belongs to.
 */
package com.privetro.core.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一行数据的唯一键校验内容
 */
@Data
@AllArgsConstructor
public class CheckData {

    private int tableId;

    private String content;
}
