/*
 * Declares two-way conversions between Excel workbook content and CSV, each taking a DataHandler
 * and returning the converted content as a DataHandler.
 */
package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Interface definition as far as Excel stuff is concerned.
 */
public interface ExcelConvertor
{
    DataHandler workbookToCSV( DataHandler handler ) throws RemoteException;

    /**
     * The int argument selects a single sheet rather than the whole workbook.
     */
    DataHandler sheetToCSV( DataHandler handler, int sheet ) throws RemoteException;

    DataHandler csvToWorkbook( DataHandler handler ) throws RemoteException;

    DataHandler csvToSheet( DataHandler handler, int sheet ) throws RemoteException;
}
