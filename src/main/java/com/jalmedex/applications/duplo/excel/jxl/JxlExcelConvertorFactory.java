/*
 * Binds the ExcelConvertorFactory hook to the jxl-based convertor, which turns xls workbooks into
 * CSV text and back.
 */
package com.jalmedex.applications.duplo.excel.jxl;

import com.jalmedex.applications.duplo.ExcelConvertor;
import com.jalmedex.applications.duplo.ExcelConvertorFactory;

public class JxlExcelConvertorFactory extends ExcelConvertorFactory {

	// Class Implementation /////////////////////////////////////////////////////////////////////////////

	/**
	 * Default constructor.
	 */
	public JxlExcelConvertorFactory() {
	}

	public ExcelConvertor getConvertor() {
		// Returns a new convertor on each call.
		return new JxlExcelConvertor();
	}

}
