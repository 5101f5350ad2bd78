package com.jalmedex.applications.duplo.excel.jxl;

import com.jalmedex.activation.CCDataSource;
import com.jalmedex.applications.duplo.ExcelConvertor;
import com.jalmedex.applications.duplo.IntegrationUtils;
import com.jalmedex.applications.duplo.excel.ExcelConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.internet.ParseException;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class JxlExcelConvertor implements ExcelConvertor {

	// Constants ////////////////////////////////////////////////////////////////////////////////////

	protected static final SimpleDateFormat DATE_FORMATTER;
	protected static final String CSV_FILE_SUFFIX = ".csv";
	protected static final String EXCEL_FILE_SUFFIX = ".xls";
	protected static final String DEFAULT_CSV_FILE_NAME = "excel-to-csv";
	protected static final String DEFAULT_EXCEL_FILE_NAME = "csv-to-excel";
	protected static final String DELIMITER_SHEET_PREFIX = "--csv sheet--";
	protected static final String DELIMITER_SHEET_SUFFIX = "--\n";
	protected static final char DELIMITER_ROW = '\n';
	protected static final char DELIMITER_CELL = ',';
	protected static final WorkbookSettings DEFAULT_SETTINGS;

	static {
		DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy");
		// Dates print in GMT rather than the host's zone, so a cell gives the same day on every
		// server.
		DATE_FORMATTER.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		DEFAULT_SETTINGS = new WorkbookSettings();
	}

	// Constructors /////////////////////////////////////////////////////////////////////////////////

	/**
	 * Public constructor.
	 */
	public JxlExcelConvertor() {
	}

	// Public Methods ///////////////////////////////////////////////////////////////////////////////

	/*
	 * @see ExcelConvertor#workbookToCSV(DataHandler)
	 */
	public DataHandler workbookToCSV(DataHandler excel) throws RemoteException {

		return sheetToCSV(excel, ExcelConstants.ALL_SHEETS);
	}

	/*
	 * @see ExcelConvertor#sheetToCSV(DataHandler, int)
	 */
	public DataHandler sheetToCSV(DataHandler excel, int index) throws RemoteException {

		return toCsv(excel, index);
	}

	/*
	 * @see ExcelConvertor#csvToWorkbook(DataHandler)
	 */
	public DataHandler csvToWorkbook(DataHandler csv) throws RemoteException {

		return csvToSheet(csv, ExcelConstants.ALL_SHEETS);
	}

	/*
	 * @see ExcelConvertor#csvToSheet(DataHandler, int)
	 */
	public DataHandler csvToSheet(DataHandler csv, int index) throws RemoteException {

		return toExcel(csv, index);
	}

	// Protected Methods ////////////////////////////////////////////////////////////////////

	/**
	 * Convert the specified Excel file stored in the given DataHandler instance to a DataHandler instance where the given index
	 * represents the zero-based sheet, or -1 for all sheets.
	 * 
	 * @param handler the Excel file to convert.
	 * @param sheetIndex the zero-based index of the sheet found in the Excel file, or -1 for all sheets.
	 * 
	 * @return DataHandler instance containing the CSV data.
	 * 
	 * @throws RemoteException if an error occurs.
	 */
	protected DataHandler toCsv(DataHandler handler, int sheetIndex) throws RemoteException {

		IntegrationUtils.debug(" + ExcelCsvConvertor#toCsv", handler);

		/* Initialize locally scoped instance variables. */
		Workbook workbook = null;
		ByteArrayOutputStream out = null;
		Writer writer = null;
		InputStream istream = null;
		try {

			istream = handler.getInputStream();
			workbook = Workbook.getWorkbook(istream, getSettings(handler));

			/* Count the sheets in the workbook. */
			int numsheets = workbook.getNumberOfSheets();

			// A workbook with no sheets is reported as unreadable rather than turned into an empty
			// file.
			if (0 == numsheets) {
				throw new IOException("Can not read the Excel file " + handler.getName() + ", this is due to one of the following problems:\n" + "\tThe Excel file is corrupt.\n"
						+ "\tThe Excel file contains a Visual Basic Module.");
			}

			out = new ByteArrayOutputStream(numsheets * 2048);
			// Bytes are encoded with the default text encoding, and the content type below names
			// the same charset; the two must stay in step.
			writer = new OutputStreamWriter(out, IntegrationUtils.getDefaultTextEncoding());
			toCsv(workbook, sheetIndex, writer);

			writer.flush();
			out.flush();
			byte[] content = out.toByteArray();

			// Empty output ends in a RemoteException, e.g. for a chosen sheet with no rows or a
			// workbook whose cells are all blank.
			if (content == null || content.length == 0) {
				throw new RemoteException("Convertion did not produce any output");
			}

			/* Get the content type and name of the CSV file. */
			String contentType = new StringBuffer("text/plain; charset=\"").append(IntegrationUtils.getDefaultTextEncoding()).append('"').toString();
			String name = handler.getName();
			// The suffix is appended, not substituted: "book.xls" becomes "book.xls.csv", and a
			// nameless handler gives "excel-to-csv.csv".
			name = new StringBuffer(name == null ? DEFAULT_CSV_FILE_NAME : name).append(CSV_FILE_SUFFIX).toString();

			DataHandler csvhandler = new DataHandler(new CCDataSource(content, contentType, name));

			/* Return the CSV file. */
			IntegrationUtils.debug(" - ExcelCsvConvertor#toCsv", handler);
			return csvhandler;

		} catch (ParseException e) {

			/* Rethrow as a relevant remote exception. */
			throw new RemoteException("while converting " + handler.getName() + " to a csv file", e);

		} catch (IOException e) {

			/* Rethrow as a relevant remote exception. */
			throw new RemoteException("while converting " + handler.getName() + " to a csv file", e);

		} catch (BiffException e) {

			/* Rethrow as a relevant remote exception. */
			IOException ioe = new IOException("Can not read the Excel file [" + e + "]" + handler.getName() + ", this is due to one of the following problems:\n"
					+ "\tThe Excel file is corrupt.\n" + "\tThe Excel file contains a Visual Basic Module.");
			throw new RemoteException("while converting " + handler.getName() + " to a csv file", ioe);

		} catch (IllegalArgumentException e) {

			/* Rethrow as a relevant remote exception. */
			throw new RemoteException("while converting " + handler.getName() + " to a csv file", e);

		} finally {

			/* Clean locally scoped instance variables. */
			if (istream != null) {

				try {
					istream.close();
				} catch (IOException ioExc) {
					/* Intentionally blank */
				}
			}

			if (workbook != null) {
				workbook.close();
			}

			try {

				if (out != null) {
					out.close();
				}

				if (writer != null) {
					writer.close();
				}

			} catch (IOException e) {
				/* Intentionally blank */
			}
		}
	}

	/**
	 * Writes the selected sheet, or all non-empty sheets when the index is -1, to the given writer. When more than one sheet is
	 * written, the rows of each sheet are followed by a sheet delimiter holding the sheet name.
	 * 
	 * @param workbook to convert.
	 * @param sheetIndex the zero-based index of the sheet found in the Excel file, or -1 for all sheets.
	 * @param writer to receive the CSV content.
	 */
	protected void toCsv(Workbook workbook, int sheetIndex, Writer writer) throws IOException, BiffException, IllegalArgumentException {

		/* Get all the sheets of the workbook. */
		Sheet[] sheets = getSheets(workbook, sheetIndex);

		/* Convert each sheet contained within the worksheet */
		for (int i = 0; i < sheets.length; i++) {

			int written = toCsv(sheets[i], writer);

			// The delimiter follows a sheet's rows and is written only when several sheets are
			// converted, so a single sheet comes out as plain CSV. A sheet whose cells are all
			// blank writes nothing, not even its name.
			if (0 < written && 1 != sheets.length) {
				writer.write(DELIMITER_SHEET_PREFIX);
				writer.write(sheets[i].getName());
				writer.write(DELIMITER_SHEET_SUFFIX);
			}
		}
	}

	/**
	 * Writes the rows of the given sheet to the writer, dropping trailing empty rows.
	 * 
	 * @return the number of characters written, 0 if the sheet holds no content.
	 */
	protected int toCsv(Sheet sheet, Writer writer) throws IOException {

		/* Write the contents of the sheet to the buffer. */
		StringWriter sheetWriter = new StringWriter(5120);
		int lastRowWritten = 0;

		int rows = sheet.getRows();
		for (int i = 0; i < rows; i++) {

			/* Get the current row, and append to the current sheet. */
			Cell[] row = sheet.getRow(i);
			int rowLength = toCsv(row, sheetWriter);

			// Every row, empty ones too, ends in a newline so rows keep their positions. Cutting
			// at the end of the last row with content drops only trailing empty rows: "a", "", ""
			// buffers "a\n\n\n" and writes "a\n", returning 2.
			sheetWriter.write('\n');

			if (0 != rowLength) {
				lastRowWritten = sheetWriter.getBuffer().length();
			}
		}

		if (0 != lastRowWritten) {

			/* Get the contents of the row buffer, and remove any trailing empty rows. */
			String sheetString = sheetWriter.getBuffer().length() == lastRowWritten ? sheetWriter.getBuffer().toString() : sheetWriter
					.getBuffer().substring(0, lastRowWritten);
			writer.write(sheetString);
		}

		// Returns 0 when every cell is blank, even though the sheet has rows.
		return lastRowWritten;
	}

	/**
	 * Writes the given row of cells as one comma-delimited line of text to the provided <code>writer</code>, leaving out trailing
	 * empty cells.
	 * 
	 * @return the number of characters written.
	 */
	protected int toCsv(Cell[] cells, Writer writer) throws IOException {

		// lastCell ends one past the last cell that is non-blank after trimming. Blanks before it
		// stay as empty fields and blanks after it are dropped, so " a", "", "b", " " writes
		// "a,,b".
		int lastCell = 0;
		for (int i = 0; i < cells.length; i++) {
			String contents = cells[i].getContents().trim();

			if (null != contents && 0 < contents.length()) {
				lastCell = i + 1;
			}
		}

		int written = 0;
		for (int i = 0; i < lastCell; i++) {

			written += toCsv(cells[i], writer);

			if (lastCell - 1 > i) {
				writer.write(',');
			
				written++;
			}
		}

		return written;
	}

	/**
	 * Writes the content of the {@link Cell} to the given writer, formatting dates and numbers appropriately. Other type
	 * information from the Cell contents will be lost.
	 * 
	 * @param cell to write.
	 * @param writer to receive the content from the cell.
	 */
	protected int toCsv(Cell cell, Writer writer) throws IOException {

		int written = 0;
		// Numeric formulas use their computed value. Other formulas and text use the displayed
		// contents, and empty cells write nothing.
		if (CellType.DATE == cell.getType()) {
			written = toCsv((DateCell) cell, writer);
		} else if (CellType.NUMBER == cell.getType() || CellType.NUMBER_FORMULA == cell.getType()) {
			written = toCsv((NumberCell) cell, writer);
		} else if (CellType.EMPTY == cell.getType()) {
			written = toCsv(writer);
		} else {
			written = toCsv(cell.getContents(), writer);
		}

		return written;
	}

	protected int toCsv(DateCell cell, Writer writer) throws IOException {

		synchronized (DATE_FORMATTER) { // SimpleDateFormat is not thread safe
			return toCsv(DATE_FORMATTER.format(cell.getDate()), writer);
		}
	}

	protected int toCsv(NumberCell cell, Writer writer) throws IOException {

		double dvalue = cell.getValue();
		long ivalue = (long) Math.floor(dvalue);
		// Whole values print with no decimal part, fractions in double form: 3.0 gives "3", 2.5
		// gives "2.5", and -2.5 gives "-2.5" because its floor is -3. Values past the long range
		// saturate the cast, so 1.0E20 prints as "1.0E20".
		String value = dvalue > ivalue ? String.valueOf(dvalue) : String.valueOf(ivalue);

		return toCsv(value, writer);
	}

	protected int toCsv(Writer writer) throws IOException {

		return 0;
	}

	protected int toCsv(String contents, Writer writer) throws IOException {
		
		if (null == contents) {
			
			return 0;
		}
		
		/* Strip whitespace off the ends of the string. */
		contents = contents.trim();
		
		if (0 == contents.length()) {
			
			return 0;
		}

		// A value holding a comma or quote is wrapped in quotes with each quote doubled: say "hi",
		// ok becomes "say ""hi"", ok". Text is flushed only at a quote or at the end, so the
		// opening quote always lands before any content.
		boolean quote = false;
		int added = 0;
		char[] chars = contents.toCharArray();
		for (int i = 0; i < chars.length; i++) {

			if ('"' == chars[i]) {

				if (!quote) {

					writer.write('"');
					quote = true;
				}

				/* Write out what we've processed and add a quote. */
				writer.write(chars, added, (i + 1) - added);
				writer.write('"');

				added = i + 1;

			} else if (',' == chars[i]) {

				if (!quote) {

					writer.write('"');
					quote = true;
				}
			}
		}

		/* Write out the rest of the characters processed. */
		int contentLength = chars.length - added;
		writer.write(chars, added, contentLength);

		/* Trailing quote */
		if (quote) {

			writer.write('\"');
		}

		// Non-zero whenever the trimmed text is non-blank; the sheet writer only tests the row
		// total against zero.
		return contentLength + (quote ? 2 : 0);
	}

	private Sheet[] getSheets(Workbook workbook, int sheetIndex) {

		/* Get all the sheets of the workbook. */
		Sheet[] sheets = null;
		// A chosen sheet with no rows yields an empty array. A full conversion skips sheets with
		// no rows, so their names are lost.
		if (ExcelConstants.ALL_SHEETS != sheetIndex) {
			Sheet sheet = workbook.getSheet(sheetIndex);

			/* If the sheet has rows then add to the results, otherwise return an empty array. */
			sheets = 0 == sheet.getRows() ? new Sheet[] {} : new Sheet[] { sheet };
		} else {
			sheets = workbook.getSheets();

			/* Only process non-empty sheets. */
			List sheetList = new ArrayList(sheets.length);
			for (int i = 0; i < sheets.length; i++) {

				if (0 < sheets[i].getRows()) {

					sheetList.add(sheets[i]);
				}
			}

			/* Copy over the non-empty sheets. */
			sheets = new Sheet[sheetList.size()];
			for (int i = 0; i < sheets.length; i++) {

				sheets[i] = (Sheet) sheetList.get(i);
			}
		}

		return sheets;
	}

	/**
	 * Convert from the specified CSV file stored in the given {@link DataHandler} instance to an xls excel file contained in a new {@link DataHandler} instance.
	 * 
	 * @param handler to convert.
	 * @param sheetIndex the zero-based sheet index where the content should be written, or -1 for all sheets.
	 * 
	 * @return DataHandler instance containing the converted document in Excel format.
	 * 
	 * @throws RemoteException if an error occurs.
	 */
	protected DataHandler toExcel(DataHandler handler, int sheetIndex) throws RemoteException {

		IntegrationUtils.debug(" + ExcelCsvConvertor#toExcel", handler);

		/* Initialize locally scoped instance variables. */
		Reader reader = null;
		ByteArrayOutputStream out = null;

		try {

			reader = IntegrationUtils.toReader(handler);
			out = new ByteArrayOutputStream();

			/* Create the Excel workbook. */
			WritableWorkbook workbook = Workbook.createWorkbook(out, getSettings());
			toExcel(workbook, sheetIndex, reader);
			workbook.write();
			workbook.close();

			out.flush();

			byte[] content = out.toByteArray();

			if (content == null || content.length == 0) {
				throw new RemoteException("Convertion did not produce any output");
			}

			String name = handler.getName();
			// As for CSV, the suffix is appended: "data.csv" becomes "data.csv.xls", and a
			// nameless handler gives "csv-to-excel.xls".
			name = new StringBuffer(name == null ? DEFAULT_EXCEL_FILE_NAME : name).append(EXCEL_FILE_SUFFIX).toString();

			DataHandler excelhandler = new DataHandler(new CCDataSource(content, "application/vnd.ms-excel", name));

			/* Return the Excel file. */
			IntegrationUtils.debug(" - ExcelCsvConvertor#toExcel", excelhandler);
			return excelhandler;

		} catch (ParseException e) {
			/* If we get an error rethrow a relevant remote exception. */
			throw new RemoteException("while converting " + handler.getName() + " to an excel file", e);

		} catch (IOException e) {
			/* If we get an error rethrow a relevant remote exception. */
			throw new RemoteException("while converting " + handler.getName() + " to an excel file", e);

		} catch (WriteException e) {

			/* If we get an error rethrow a relevant remote exception. */
			throw new RemoteException("while converting " + handler.getName() + " to an excel file", e);

		} finally {

			/* Clean local instance variables */
			try {

				if (reader != null) {
					reader.close();
				}

				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				/* Intentionally blank */
			}
		}
	}

	/**
	 * Convert from CSV to Excel
	 * 
	 * @param workbook to contain new sheet.
	 * @param sheetIndex of the sheet to create, or -1 for all sheets.
	 * @param reader that contains CSV information.
	 * @throws IOException if an error occurs reading or writing.
	 * @throws WriteException if an error occurs writing to Excel.
	 */
	protected void toExcel(WritableWorkbook workbook, int sheetIndex, Reader reader) throws IOException, WriteException {

		/* Get all of the stored sheets. */
		CsvWorkbook csvbook = CsvWorkbook.getWorkbook(reader);

		// A single index builds only that sheet, at that position, from the CSV sheet with the
		// same index. The CSV must then hold at least index + 1 sheets, or the lookup throws
		// IndexOutOfBoundsException. -1 converts every sheet starting from 0.
		int numsheets = sheetIndex == ExcelConstants.ALL_SHEETS ? csvbook.getNumberOfSheets() : sheetIndex + 1;
		sheetIndex = sheetIndex == ExcelConstants.ALL_SHEETS ? 0 : sheetIndex;

		// Create the sheets with contents
		for (; sheetIndex < numsheets; sheetIndex++) {

			/* Create the new Excel sheet. */
			CsvSheet csvSheet = csvbook.getSheet(sheetIndex);
			WritableSheet sheet = workbook.createSheet(csvSheet.getName(), sheetIndex);

			toExcel(csvSheet, sheet);
		}
	}

	protected void toExcel(CsvSheet csvSheet, WritableSheet sheet) throws WriteException {

		/* Iterate over the rows. */
		int numRows = csvSheet.getRows();
		for (int i = 0; i < numRows; i++) {

			toExcel(csvSheet, sheet, i);
		}

	}

	protected void toExcel(CsvSheet csvSheet, WritableSheet sheet, int row) throws WriteException {

		/* Iterate over the cells. */
		List cells = csvSheet.getRow(row);
		for (int i = 0; i < cells.size(); i++) {

			toExcel(cells, sheet, row, i);
		}
	}

	protected void toExcel(List cells, WritableSheet sheet, int row, int column) throws WriteException {

		/* Strip the enclosing quotes from a quoted cell that contains a comma or a quote, and undouble its quotes. */
		String cell = (String) cells.get(column);
		int length = cell.length();
		// A quoted value with no comma or quote inside, such as "abc", keeps its quotes, and so
		// does a bare pair of quotes, since the writer never produces either.
		if (2 < length && '"' == cell.charAt(0) && '"' == cell.charAt(length - 1)) {

			char[] chars = cell.toCharArray();
			for (int i = 1; i < length - 1; i++) {

				if (',' == chars[i] || '"' == chars[i]) {

					cell = cell.substring(1, length - 1).replaceAll("\"\"", "\"");

					break;
				}
			}
		}

		// Every value becomes a text label, so numbers and dates come back as text.
		sheet.addCell(new Label(column, row, cell));
	}

	protected WorkbookSettings getSettings() {

		// a new one: reading a workbook sets the write access of the settings it is given
		return new WorkbookSettings();
	}

	protected WorkbookSettings getSettings(DataHandler handler) throws ParseException {

		String encoding = IntegrationUtils.getEncoding(handler);

		WorkbookSettings settings = DEFAULT_SETTINGS;
		if (null != encoding && IntegrationUtils.getDefaultTextEncoding() != encoding) {

			settings = new WorkbookSettings();
			settings.setEncoding(encoding);
		}

		return settings;
	}

	// Protected classes ///////////////////////////////////////////////////////////////////////////////////

	protected static class CsvWorkbook {

		// Instance variables ////////////////////////////////////////////////////////////////////////////////

		private List sheets;

		// Class Implementation //////////////////////////////////////////////////////////////////////////////

		private CsvWorkbook(List sheets) {

			// Null or empty input becomes the shared immutable empty list. Either way getSheet
			// with an out-of-range index throws IndexOutOfBoundsException.
			this.sheets = null == sheets || 0 == sheets.size() ? Collections.EMPTY_LIST : sheets;
		}

		public static CsvWorkbook getWorkbook(Reader reader) throws IOException {

			return new CsvWorkbook(getSheets(new CsvReader(reader)));
		}

		public int getNumberOfSheets() {

			return sheets.size();
		}

		public CsvSheet getSheet(int index) throws IllegalArgumentException {

			return (CsvSheet) sheets.get(index);
		}

		private static List getSheets(CsvReader reader) throws IOException {

			/* Get all the sheets. */
			List sheets = new ArrayList();
			for (CsvSheet sheet = CsvSheet.getSheet(reader); null != sheet; sheet = CsvSheet.getSheet(reader)) {

				sheets.add(sheet);
			}

			return sheets;
		}

		public String toString() {

			int length = getNumberOfSheets();
			StringBuffer buf = new StringBuffer(2048 * length);
			for (int i = 0; i < length; i++) {

				buf.append(getSheet(i));
			}

			return buf.toString();
		}

	}

	// Inner classes ///////////////////////////////////////////////////////////////////////////////////

	protected static class CsvSheet {

		// Instance variables ////////////////////////////////////////////////////////////////////////////////

		private static final String EMPTY_CELL = "";

		private String name;
		private List rows;

		// Class Implementation //////////////////////////////////////////////////////////////////////////////

		private CsvSheet() {

			this(null, null);
		}

		private CsvSheet(String name, List rows) {

			setName(name);
			setRows(rows);
		}

		private void setName(String name) {

			this.name = null == name ? "Sheet1" : name;
		}

		private void setRows(List rows) {

			this.rows = null == rows ? new ArrayList() : rows;
		}

		private void addRow(List row) {

			rows.add(row);
		}

		private static CsvSheet getSheet(CsvReader reader) throws IOException {

			if (!reader.hasNext()) {

				return null;
			}

			CsvSheet sheet = new CsvSheet();
			// Rows come first and the name trails them, matching the writer, which appends the
			// delimiter after a sheet's rows.
			for (List row = getRow(reader); null != row; row = getRow(reader)) {

				sheet.addRow(row);
			}

			// Without a trailing delimiter the name stays "Sheet1", so a single-sheet CSV reads
			// back as one sheet named "Sheet1".
			sheet.setName(getName(reader));

			return sheet;
		}

		private static String getName(CsvReader reader) throws IOException {

			if (!reader.isNext(DELIMITER_SHEET_PREFIX)) {

				return null;
			}

			reader.next();

			String name = reader.next();

			if (reader.isDelimiter(name)) {

				throw new IOException("Expected sheet name but got delimiter instead: " + name);

			} else if (!reader.isNext(DELIMITER_SHEET_SUFFIX)) {

				// A name holding a comma or newline is split into several tokens, so the suffix is
				// not next and reading fails. An empty name makes the suffix itself the name token
				// and fails just above.
				throw new IOException("Incorrect sheet prefix: " + DELIMITER_SHEET_PREFIX + name + reader.next());
			}

			reader.next();

			return name;
		}

		private static List getRow(CsvReader reader) throws IOException {

			/* If we are at the end of the file or sheet. */
			if (!reader.hasNext() || reader.isNext(DELIMITER_SHEET_PREFIX)) {

				return null;
			}

			String lastToken = null;
			List cells = new ArrayList();

			for (String token = reader.next(); null != token; token = reader.next()) {

				/* If the token is a cell or row separator. */
				if (CsvReader.DELIMITER_CELL == token || CsvReader.DELIMITER_ROW == token) {

					/* If empty cell, then add an empty cell. */
					if (null == lastToken || CsvReader.DELIMITER_CELL == lastToken) {

						// An empty field adds "": "a,,b" reads as a, "", b; ",\n" gives two empty
						// cells; a bare "\n" gives one.
						cells.add(EMPTY_CELL);
					}

					if (CsvReader.DELIMITER_ROW == token) {

						break;
					}

				} else {

					cells.add(token);
				}

				lastToken = token;
			}

			return cells;
		}

		public String getName() {

			return name;
		}

		public int getRows() {

			return rows.size();
		}

		public List getRow(int index) {

			return (List) rows.get(index);
		}

		public String toString() {

			StringBuffer buf = new StringBuffer(1024 * rows.size());
			for (int i = 0; i < getRows(); i++) {

				List row = getRow(i);

				for (int j = 0; j < row.size(); j++) {

					buf.append(row.get(j));
					if (row.size() - 1 != j) {

						buf.append(CsvReader.DELIMITER_CELL);
					}
				}

				buf.append(CsvReader.DELIMITER_ROW);
			}

			if (null != getName()) {

				buf.append(JxlExcelConvertor.DELIMITER_SHEET_PREFIX);
				buf.append(getName());
				buf.append(JxlExcelConvertor.DELIMITER_SHEET_SUFFIX);
			}

			return buf.toString();
		}

	}

	private static class CsvReader {

		// Instance variables ////////////////////////////////////////////////////////////////////////////////

		private static final char QUOTED = '"';
		private static final char DELIMITER_SHEET_CHAR = '-';
		private static final String DELIMITER_SHEET_PREFIX = "--csv sheet--";
		private static final String DELIMITER_SHEET_SUFFIX = "--\n";
		private static final String DELIMITER_ROW = String.valueOf('\n');
		private static final String DELIMITER_CELL = String.valueOf(',');
		private static final int BUFFER_SIZE = 5120;

		private Reader reader;
		private char[] buffer;
		private int bufferLength;
		private int index;
		private String next;
		private boolean sheetName;

		// Class Implementation //////////////////////////////////////////////////////////////////////////////

		private CsvReader(Reader reader) throws IOException {

			this.reader = reader;
			buffer = new char[BUFFER_SIZE];
			bufferLength = 0;
			index = 0;

			/* Get the next token in the file. */
			next = getNext();
		}

		private String getNext() throws IOException {

			if (-1 == bufferLength) {

				return null;
			}

			/* Internal variables. */
			String next = null;
			String delimiter = null;

			// Only a token that starts with a quote is scanned as quoted. A doubled quote inside
			// stays part of it and a single quote ends it, so "1,2",3 gives the token "1,2" with
			// its quotes, then the comma, then 3. The quotes are removed only when the cell is
			// written to Excel.
			boolean wrapped = index < bufferLength && QUOTED == buffer[index];

			/* Find the next possible token. */
			int nextIndex = wrapped ? index + 1 : index;
			findNext: for (; nextIndex < bufferLength; nextIndex++) {

				/* Switch for character. */
				switch (buffer[nextIndex]) {

				case QUOTED:

					if (wrapped) {

						/* Look ahead one to see if we have the encoded \" value. */
						if (nextIndex + 1 < bufferLength && QUOTED == buffer[nextIndex + 1]) {

							nextIndex++;
						} else {

							wrapped = false;
						}
					}
					
					break;

				case '\n':

					if (!wrapped) {

						delimiter = DELIMITER_ROW;

						break findNext;
					}

				// Falls through from the newline case: inside a quoted value a newline, like a
				// comma, is kept as cell text.
				case ',':

					if (!wrapped) {

						delimiter = DELIMITER_CELL;

						break findNext;
					}

					break;

				case DELIMITER_SHEET_CHAR:

					if (equals(DELIMITER_SHEET_PREFIX, nextIndex)) {

						delimiter = DELIMITER_SHEET_PREFIX;

						// The suffix is matched only while a sheet name is being read. Elsewhere
						// "--" before a newline stays cell text, and the newline still ends the
						// row.
						break findNext;
					} else if (sheetName && equals(DELIMITER_SHEET_SUFFIX, nextIndex)) {

						delimiter = DELIMITER_SHEET_SUFFIX;

						break findNext;
					}

					break;

				default:

					/* Intentionally do nothing, continue to next character. */
				}
			}

			/* Get the size of the next string. */
			int nextLength = nextIndex - index;

			/* We are at the end of the buffer so we'll need to read more to confirm there is a match. */
			if (nextIndex == bufferLength) {

				/* Copy the pending token to the start of the buffer, of a larger one when it fills this one. */
				char[] target = nextLength == buffer.length ? new char[2 * buffer.length] : buffer;
				// If the pending token filled the whole buffer, the buffer doubled (5120 to
				// 10240), so the read below always has room for at least one character.
				System.arraycopy(buffer, index, target, 0, nextLength);
				buffer = target;
				index = 0;

				/* Refill the buffer. */
				bufferLength = reader.read(buffer, nextLength, buffer.length - nextLength);

				// At end of input bufferLength stays -1. A token still pending in the buffer is
				// returned below, and every later call returns null at once.
				if (-1 != bufferLength) {

					bufferLength += nextLength;

					// The scan restarts from the token's start, so a delimiter split across old
					// and new data is still found. Each refill adds one level of recursion.
					return getNext();
				}
			}

			/* We are at the end of the reader. */
			if (-1 == bufferLength && 0 == nextLength) {

				return null;
			}

			/* The next token is empty so use the delimiter, otherwise the string between the token positions. */
			next = 0 == nextLength && null != delimiter ? delimiter : new String(buffer, index, nextLength);

			/* Increment the index by the length of the next token. */
			index += next.length();

			/* A sheet suffix only ends the name that follows a sheet prefix. */
			sheetName = DELIMITER_SHEET_PREFIX == next || (sheetName && DELIMITER_SHEET_SUFFIX != next);

			return next;
		}

		public boolean hasNext() {

			return next != null;
		}

		/**
		 * Keeps one token of lookahead: returns the token hasNext and isNext were looking at, then
		 * reads the one after it.
		 */
		public String next() throws IOException {

			String thisOne = next;
			next = getNext();

			return thisOne;
		}

		public boolean isNext(String next) {

			// Tokens are compared by identity, not content. getNext hands out the delimiter
			// constants themselves and a new String for any cell text, so cell text can never pass
			// for a delimiter even when it reads the same. The prefix and suffix literals here and
			// in the outer class are interned, so both name the same objects.
			return next == this.next;
		}

		public boolean isNextDelimiter() {

			return isDelimiter(next);
		}

		public boolean isDelimiter(String token) {

			return DELIMITER_CELL == token || DELIMITER_ROW == token || DELIMITER_SHEET_PREFIX == token || DELIMITER_SHEET_SUFFIX == token;
		}

		private boolean equals(String string, int offset) {

			int stringIdx = 0;
			for (; offset < bufferLength && stringIdx < string.length(); offset++) {

				/* If the two characters are not equal then the string is not equal at the given index. */
				if (buffer[offset] != string.charAt(stringIdx++)) {

					return false;
				}
			}

			/* A match cut off by the end of the data is no match; the data is read on. */
			return stringIdx == string.length();
		}

	}
	
	public static void main(String[] args) throws IOException {
				
		String csv = 
			DELIMITER_SHEET_PREFIX + "First Sheet" + DELIMITER_SHEET_SUFFIX
			+ "Heading1,Heading2,Heading3\n"
			+ "\"1,2\",2,3\n"
			+ "\",4,5,6\n"
			+ "7,8,9\n"
			+ DELIMITER_SHEET_PREFIX + "Second Sheet" + DELIMITER_SHEET_SUFFIX
			+ "Heading\n"
			+ "value\n";
			
		CsvWorkbook workbook = CsvWorkbook.getWorkbook(new StringReader(csv));
		System.out.println(workbook.toString().equals(csv));
	}

}
