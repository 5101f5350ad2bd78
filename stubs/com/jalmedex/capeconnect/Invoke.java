// Stand-in for the CapeConnect host: does the host's part of one call from the command line.
//   Invoke <service class> <operation> <argument>...
// An argument @path is the file as a DataHandler, an int parameter is parsed, anything else is
// a String. A ServiceLifecycle service is first given init-params: the system properties.
package com.jalmedex.capeconnect;

import com.jalmedex.capeconnect.application.CallContextFactory;
import com.jalmedex.capeconnect.application.ServerApplicationContext;
import com.jalmedex.utils.io.IOUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.rpc.server.ServiceLifecycle;

public class Invoke
{
  public static void main( String[] args )
  {
    Throwable failure = null;
    try
    {
      if( args.length < 2 )
      {
        throw new IllegalArgumentException( "usage: Invoke <service class> <operation> <argument>..." );
      }
      Object result = invoke( args );
      if( result instanceof DataHandler )
      {
        IOUtils.readWriteStreams( ((DataHandler) result).getInputStream(), System.out, 8192 );
      }
    }
    catch( InvocationTargetException e )
    {
      failure = e.getTargetException();
    }
    catch( Throwable t )
    {
      failure = t;
    }
    finally
    {
      CallContextFactory.disposeCurrentContext();
    }

    if( failure != null )
    {
      System.err.println( failure.getMessage() == null ? failure.toString() : failure.getMessage() );
      System.exit( 1 );
    }
  }

  private static Object invoke( String[] args ) throws Exception
  {
    Object service = Class.forName( args[0], true, Thread.currentThread().getContextClassLoader() ).newInstance();
    if( service instanceof ServiceLifecycle )
    {
      ((ServiceLifecycle) service).init( new ServerApplicationContext( System.getProperties() ));
    }

    int count = args.length - 2;
    Method[] methods = service.getClass().getMethods();
    for( int i = 0; i < methods.length; i++ )
    {
      if( methods[i].getName().equals( args[1] ) && methods[i].getParameterTypes().length == count )
      {
        Class[] types = methods[i].getParameterTypes();
        Object[] values = new Object[count];
        for( int j = 0; j < count; j++ )
        {
          String arg = args[j + 2];
          if( arg.startsWith( "@" ))
          {
            values[j] = new DataHandler( new FileDataSource( arg.substring( 1 )));
          }
          else if( types[j] == int.class )
          {
            values[j] = new Integer( arg );
          }
          else
          {
            values[j] = arg;
          }
        }
        return methods[i].invoke( service, values );
      }
    }
    throw new NoSuchMethodException( args[0] + " has no public operation " + args[1] + " taking " + count + " arguments" );
  }
}
