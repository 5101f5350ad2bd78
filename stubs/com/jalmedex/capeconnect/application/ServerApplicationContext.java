// Stand-in for the CapeConnect host's ServerApplicationContext: the context handed to a
// ServiceLifecycle service's init, holding the service's init-params.
package com.jalmedex.capeconnect.application;

import java.util.Map;

public class ServerApplicationContext
{
  private Map initParams;

  public ServerApplicationContext( Map initParams )
  {
    this.initParams = initParams;
  }

  public Map getInitParams()
  {
    return initParams;
  }
}
