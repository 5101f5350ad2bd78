// Stand-in for the maker's com.jalmedex.xml.utils.XmlFormatter: only the member IntegrationUtils
// calls; no operation reaches it.
package com.jalmedex.xml.utils;

public interface XmlFormatter
{
  String formatXmlText( String xml );
}
