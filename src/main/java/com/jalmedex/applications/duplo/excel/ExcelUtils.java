package com.jalmedex.applications.duplo.excel;

/**
 * The Excel util functions.
 */
public class ExcelUtils {
}
