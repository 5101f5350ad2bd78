package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Convertor used to transform binary Excel to CSV and back again, delegating
 * to the convertor of the configured ExcelConvertorFactory.
 */
public class ExcelCsvConvertor implements ExcelConvertor
{
  /**
   * Resolved when this class is initialised. A load failure here makes the class itself unusable,
   * not just one call.
   */
  private static final ExcelConvertorFactory factory = ExcelConvertorFactory.getInstance();


  /**
   * Access convenience method.
   */
  public DataHandler workbookToCSV( DataHandler handler ) throws RemoteException
  {
    // A convertor is requested from the factory on every call and is never cached here.
    return factory.getConvertor().workbookToCSV(handler);
  }


  /**
   * Access convenience method.
   */
  public DataHandler sheetToCSV( DataHandler handler, int sheet ) throws RemoteException
  {
    return factory.getConvertor().sheetToCSV(handler, sheet);
  }


  /**
   * Access convenience method.
   */
  public DataHandler csvToWorkbook( DataHandler handler ) throws RemoteException
  {
    return factory.getConvertor().csvToWorkbook(handler);
  }


  /**
   * Access convenience method.
   */
  public DataHandler csvToSheet( DataHandler handler, int sheet ) throws RemoteException
  {
    return factory.getConvertor().csvToSheet(handler, sheet);
  }
}
