package com.jalmedex.applications.duplo.excel;

/**
 * Interface with content common to all transformers.
 */
public interface ExcelConstants {
	/**
	 * Default suffix for generated CSV files.
	 */
	public static final String CSV_FILE_SUFFIX = ".csv";
	/**
	 * Default suffix for generated Excel files.
	 */
	public static final String EXCEL_FILE_SUFFIX = ".xls";
	/**
	 * The default name of the CSV file transformed from an Excel file.
	 */
	public static final String DEFAULT_CSV_FILE_NAME = "excel-to-csv";
	/**
	 * The default name of the Excel file transformed from an CSV file.
	 */
	public static final String DEFAULT_EXCEL_FILE_NAME = "csv-to-excel";
	
	/**
	 * The prefix marker used to delimit the sheets in CSV data.
	 */
	public static final String DELIMITER_SHEET_PREFIX = "--csv sheet--";
	/**
	 * The suffix marker used to delimit the sheets in CSV data.
	 */
	public static final String DELIMITER_SHEET_SUFFIX = "--\n";
	/**
	 * The row delimiters.
	 */
	public static final char DELIMITER_ROW = '\n';
	/**
	 * The cell delimiters.
	 */
	public static final char DELIMITER_CELL = ',';
	/**
	 * The index flag used to indicate all sheets, i.e. the entire workbook, are
	 * to be transformed.
	 */
	public static final int ALL_SHEETS = -1;
}
