/*
 * Wraps a DataTransformer class given at construction and forwards transform and dispose to it. In
 * singleton mode one instance is created up front and reused for every call; otherwise a wrapper
 * creates a fresh instance on each transform. Either way the class needs an accessible no-argument
 * constructor.
 */
package com.jalmedex.applications.duplo.invocation;

import com.jalmedex.applications.duplo.DataTransformer;

import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;

public class InvocationDataTransformer implements DataTransformer {
	private DataTransformer instance;

	public InvocationDataTransformer(Class cls, boolean isSingleton) throws ServiceException {
		// The type is checked before any instance is created, so a wrong class fails at
		// construction even in per-call mode.
		if (!DataTransformer.class.isAssignableFrom(cls)) {
			throw new ServiceException("invocation class must implement DataTransformer interface");
		}
		
		if (isSingleton) {
			try {
				instance = (DataTransformer)cls.newInstance();
			} catch(Exception e) {
				throw new ServiceException("failed to instantiate invocation class '"
					+ cls.getName() + "': " + e.getMessage(), e);
			}
		} else {
			this.instance = new InstanceWrapper(cls);
		}
	}

	public DataHandler transform(DataHandler data) throws RemoteException {
		return instance.transform(data);
	}

	public void dispose() {
		if (instance != null) {
			instance.dispose();
		}
		// Cleared after disposal, so calling transform after dispose throws NullPointerException.
		this.instance = null;
	}

	// creates a new transformer instance for every call
	private static class InstanceWrapper implements DataTransformer {
		private Class cls;
		
		public InstanceWrapper(Class cls) { this.cls = cls; }

		public DataHandler transform(DataHandler data) throws RemoteException {
			DataTransformer transformer;
			try {
				transformer = (DataTransformer)cls.newInstance();
			} catch(Exception e) {
				throw new RemoteException("failed to create transformer instance of class "
					+ cls.getName() + ": " + e.getMessage(), e);
			}
			
			// The fresh instance is dropped after this call, and the wrapper's dispose does
			// nothing to it.
			return transformer.transform(data);
		}

		public void dispose() {}
	}
}
