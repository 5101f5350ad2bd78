/*
 * Turns Excel data into CSV with a convertor fetched on each call from the shared
 * ExcelConvertorFactory; the sheet number given at construction picks one sheet or the whole
 * workbook.
 */
package com.jalmedex.applications.duplo.excel;

import com.jalmedex.applications.duplo.DataTransformer;
import com.jalmedex.applications.duplo.ExcelConvertor;
import com.jalmedex.applications.duplo.ExcelConvertorFactory;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Converts Excel data to CSV data.
 */
public class ExcelToCsvDataTransformer implements DataTransformer {
	private static final ExcelConvertorFactory factory = ExcelConvertorFactory.getInstance();

	private int sheetNumber;

	public ExcelToCsvDataTransformer(int sheetNumber) {
		this.sheetNumber = sheetNumber;
	}

	public DataHandler transform(DataHandler original) throws RemoteException {
		ExcelConvertor convertor = factory.getConvertor();
		
		// Only ALL_SHEETS (-1) converts every sheet; any other number, such as 0, goes to
		// sheetToCSV as the sheet to export.
		if(sheetNumber == ExcelConstants.ALL_SHEETS) {
			return convertor.workbookToCSV(original);
		} else {
			return convertor.sheetToCSV(original, sheetNumber);
		}
	}

	public void dispose() {
	}
}
