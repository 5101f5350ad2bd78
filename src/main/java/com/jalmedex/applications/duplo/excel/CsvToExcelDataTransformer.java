/*
 * Turns CSV data into Excel data with a convertor from the shared ExcelConvertorFactory,
 * converting the whole workbook or one sheet depending on the sheet number fixed at construction.
 */
package com.jalmedex.applications.duplo.excel;

import com.jalmedex.applications.duplo.DataTransformer;
import com.jalmedex.applications.duplo.ExcelConvertor;
import com.jalmedex.applications.duplo.ExcelConvertorFactory;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Converts CSV data to Excel data.
 */
public class CsvToExcelDataTransformer implements DataTransformer {
	private static final ExcelConvertorFactory factory = ExcelConvertorFactory.getInstance();

	private int sheetNumber;

	public CsvToExcelDataTransformer(int sheetNumber) {
		this.sheetNumber = sheetNumber;
	}

	public DataHandler transform(DataHandler original) throws RemoteException {
		ExcelConvertor convertor = factory.getConvertor();
		
		// ALL_SHEETS (-1) selects the workbook conversion; any other value, such as 2, is passed
		// to csvToSheet as the sheet number.
		if(sheetNumber == ExcelConstants.ALL_SHEETS) {
			return convertor.csvToWorkbook(original);
		} else {
			return convertor.csvToSheet(original, sheetNumber);
		}
	}

	public void dispose() {
	}
}
