/*
 * Supplies one shared ExcelConvertorFactory, created lazily from the class named by the
 * cc.excel.factory system property, or a built-in default when that property is unset.
 */
package com.jalmedex.applications.duplo;

import com.jalmedex.utils.ClassUtils;

/**
 * ExcelConvertor loader class.
 */
public abstract class ExcelConvertorFactory
{
  public static final String PROP_EXCEL_FACTORY = "cc.excel.factory";
  private static final String DEFAULT_IMPL = "com.jalmedex.applications.duplo.excel.jxl.JxlExcelConvertorFactory";

  private static volatile ExcelConvertorFactory instance;


  /**
   * Get an instance of the underlying excel impl.
   */
  public static ExcelConvertorFactory getInstance()
  {
    // This fast path skips locking; the volatile field ensures other threads see a fully built
    // instance.
    if (instance != null)
    {
      return instance;
    }
    return createInstance();
  }


  private static synchronized ExcelConvertorFactory createInstance()
  {
    // A second check under the lock stops two racing threads from each creating an instance.
    if (instance != null)
    {
      return instance;
    }

    String name = System.getProperty(PROP_EXCEL_FACTORY);
    if (name == null)
    {
      name = DEFAULT_IMPL;
    }

    try
    {
      instance = (ExcelConvertorFactory) ClassUtils.loadClass(name).newInstance();
      return instance;
    }
    catch (Exception e)
    {
      // Any load, instantiation or cast failure leaves instance null, so a later call tries again.
      throw new IllegalStateException("could not load excel convertor class " + name + ": " + e.getMessage());
    }
  }


  /**
   * Obtains an instance of the ExcelConvertor.
   */
  public abstract ExcelConvertor getConvertor();
}
