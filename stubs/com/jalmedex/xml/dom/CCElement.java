// Stand-in for the maker's com.jalmedex.xml.dom.CCElement: only the member IntegrationUtils
// calls; no operation reaches it.
package com.jalmedex.xml.dom;

import java.io.IOException;
import java.io.Writer;

public interface CCElement
{
  void write( Writer writer ) throws IOException;
}
