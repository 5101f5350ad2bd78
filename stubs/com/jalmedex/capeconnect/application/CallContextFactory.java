// Stand-in for the CapeConnect host's CallContextFactory: one call context per thread.
package com.jalmedex.capeconnect.application;

public class CallContextFactory
{
  private static final ThreadLocal current = new ThreadLocal();

  public static CallContext getCurrentContext()
  {
    CallContext context = (CallContext) current.get();
    if( context == null )
    {
      context = new CallContext();
      current.set( context );
    }
    return context;
  }

  /**
   * Ends the thread's call: disposes what it registered.
   */
  public static void disposeCurrentContext()
  {
    CallContext context = (CallContext) current.get();
    current.remove();
    if( context != null )
    {
      context.dispose();
    }
  }
}
