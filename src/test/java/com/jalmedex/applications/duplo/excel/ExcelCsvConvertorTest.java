/*
 * Round-trips CSV text through ExcelCsvConvertor and the two data transformers. A multi-sheet CSV
 * ends each sheet's rows with a line "--csv sheet--" plus the sheet name plus "--". A single sheet
 * has no such line. Each test converts to a workbook and back and expects the same text.
 */
package com.jalmedex.applications.duplo.excel;

import static org.junit.Assert.assertEquals;

import com.jalmedex.applications.duplo.ExcelCsvConvertor;
import com.jalmedex.applications.duplo.Fixtures;

import javax.activation.DataHandler;

import org.junit.Test;

public class ExcelCsvConvertorTest {
	private static final String FIRST = "Name,Note\nAnn,\"a,b\"\n";
	private static final String SECOND = "x,y\n1,2\n";
	/**
	 * Two sheets named First and Second, holding FIRST and SECOND.
	 */
	private static final String WORKBOOK = FIRST + "--csv sheet--First--\n" + SECOND + "--csv sheet--Second--\n";

	private final ExcelCsvConvertor convertor = new ExcelCsvConvertor();

	@Test
	public void aWorkbookOfNamedSheetsComesBackTheSame() throws Exception {
		DataHandler excel = convertor.csvToWorkbook(Fixtures.data("data.csv", "text/plain", WORKBOOK));
		// The workbook's name is the CSV's name with ".xls" appended.
		assertEquals("data.csv.xls", excel.getName());
		assertEquals("application/vnd.ms-excel", excel.getContentType());

		DataHandler csv = convertor.workbookToCSV(excel);
		assertEquals(WORKBOOK, Fixtures.text(csv));
		// Sheet indices are zero-based, so 1 is Second.
		assertEquals(SECOND, Fixtures.text(convertor.sheetToCSV(excel, 1)));
	}

	@Test
	public void aSingleSheetHasNoSheetLine() throws Exception {
		// Index 0 turns the whole single-sheet CSV into one sheet.
		DataHandler excel = convertor.csvToSheet(Fixtures.data("data.csv", "text/plain", FIRST), 0);
		assertEquals(FIRST, Fixtures.text(convertor.workbookToCSV(excel)));
	}

	@Test
	public void csvToSheetConvertsTheSheetOfThatIndex() throws Exception {
		// From the two-sheet text, index 1 picks only SECOND's rows.
		DataHandler excel = convertor.csvToSheet(Fixtures.data("data.csv", "text/plain", WORKBOOK), 1);
		assertEquals(SECOND, Fixtures.text(convertor.workbookToCSV(excel)));
	}

	/**
	 * The timeout fails the test if a conversion runs past 60 seconds.
	 */
	@Test(timeout = 60000)
	public void cellsComeBackWholeWithQuotesAtTheEndOfABufferAndWithNoLastNewline() throws Exception {
		// Inside quotes, a doubled quote stands for one quote character.
		String quoted = "Quote\n\"say \"\"hi\"\", she said\"\n\"\"\"hi\"\"\"\n";
		assertEquals(quoted, roundTrip(quoted));

		// the hyphen is the last of the 5120 characters read first
		StringBuffer edge = new StringBuffer();
		// 1279 lines of 4 characters make 5116 characters, so "33," takes characters 5117 to 5119.
		for (int i = 0; i < 1279; i++) {
			edge.append("1,2\n");
		}
		edge.append("33,-5\n");
		assertEquals(edge.toString(), roundTrip(edge.toString()));

		// A CSV without a final newline comes back with one.
		assertEquals("a,bcd\n", roundTrip("a,bcd"));
	}

	private String roundTrip(String csv) throws Exception {
		return Fixtures.text(convertor.workbookToCSV(convertor.csvToWorkbook(Fixtures.data("data.csv", "text/plain", csv))));
	}

	@Test
	public void theTransformersConvertOneSheetOrAll() throws Exception {
		// ALL_SHEETS converts every sheet in both directions, while 0 reads back only the first
		// sheet.
		DataHandler excel = new CsvToExcelDataTransformer(ExcelConstants.ALL_SHEETS).transform(Fixtures.data("data.csv", "text/plain", WORKBOOK));
		assertEquals(WORKBOOK, Fixtures.text(new ExcelToCsvDataTransformer(ExcelConstants.ALL_SHEETS).transform(excel)));
		assertEquals(FIRST, Fixtures.text(new ExcelToCsvDataTransformer(0).transform(excel)));

		DataHandler sheet = new CsvToExcelDataTransformer(0).transform(Fixtures.data("data.csv", "text/plain", SECOND));
		assertEquals(SECOND, Fixtures.text(new ExcelToCsvDataTransformer(0).transform(sheet)));
	}
}
