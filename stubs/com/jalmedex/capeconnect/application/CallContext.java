// Stand-in for the CapeConnect host's call context: what one call registers to be disposed
// when the call ends.
package com.jalmedex.capeconnect.application;

import com.jalmedex.utils.api.IDisposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallContext implements IDisposable
{
  private List disposables = new ArrayList();

  public void addDisposable( IDisposable disposable )
  {
    disposables.add( disposable );
  }

  /**
   * Disposes all that the call registered.
   */
  public void dispose()
  {
    Iterator i = disposables.iterator();
    while( i.hasNext() )
    {
      ((IDisposable) i.next()).dispose();
    }
    disposables.clear();
  }
}
