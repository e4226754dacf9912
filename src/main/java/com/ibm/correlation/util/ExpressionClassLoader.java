package com.ibm.correlation.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;

public final class ExpressionClassLoader extends SecureClassLoader
{

  private static final String COPYRIGHT =
    "\nLicensed Materials - Property of Acme\n" + //$NON-NLS-1$
    "(C)Copyright Acme Corporation 2006.\n" + //$NON-NLS-1$
    "All Rights Reserved\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication\n" + //$NON-NLS-1$
    "or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n"; //$NON-NLS-1$
  
  public static final String DYNAMIC_EXPRESSIONS_PACKAGE_PREFIX="com.ibm.correlation.expressions.java.dynamic."; //$NON-NLS-1$
  
  /**
   * The prefix minus its trailing dot.
   */
  public static final String DYNAMIC_EXPRESSIONS_PACKAGE=DYNAMIC_EXPRESSIONS_PACKAGE_PREFIX.substring(0,DYNAMIC_EXPRESSIONS_PACKAGE_PREFIX.length()-1); 
  
  
  /**
   * Given an array of byte code for a class file, create a Class object.
   * @param className The name of the class defined by the byte code
   * @param classData A byte array containing VM byte code
   * @return A new class object for the byte code.
   * @throws ClassNotFoundException in the event of an error creating the 
   * class.
   */
  public static Class loadClass(final String className, final byte[] classData)
  throws ClassNotFoundException
  {
    try
    {
      // Runs with this class's permissions, so creating the loader is checked against this code
      // rather than its callers.
      return (Class)AccessController.doPrivileged
        (new PrivilegedExceptionAction()
          {
            public Object run() throws ClassNotFoundException
            {
              ExpressionClassLoader loader=
                new ExpressionClassLoader(className,classData);
              return loader.loadClass(className);
            }
          });
    }
    catch (PrivilegedActionException pae)
    {
      // The only exception type the action can throw is this one.
      throw (ClassNotFoundException)pae.getException();
    }
  }
  
  
  public static byte[] getClassByteCode(final Class cl)
  {
    ClassLoader loader=(ClassLoader)AccessController.doPrivileged(
      new PrivilegedAction()
        {
          public Object run()
          {
            return cl.getClassLoader();
          }
        });
    byte[] data=null;
    // Gives null for classes not defined by this loader type.
    if (loader instanceof ExpressionClassLoader)
    {
      data=((ExpressionClassLoader)loader).mData; 
    }
    return data;
  }
  
  protected Class findClass(String name) throws ClassNotFoundException
  {
    // Each loader defines exactly one class. Any other name the parent cannot resolve is rejected.
    if (!mName.equals(name)) throw new ClassNotFoundException(name);

    final Class cl=getClass();
    ProtectionDomain domain=
      (ProtectionDomain)AccessController.doPrivileged(
        new PrivilegedAction()
          {
            public Object run()
            {
              return cl.getProtectionDomain();
            }
          });
          
    // The new class gets this class's protection domain, and so the same permissions.
    return defineClass(mName,mData,0,mData.length,domain);
  }
   
  private ExpressionClassLoader(String name, byte[] data) 
  throws ClassNotFoundException
  {
		super((ownClass == null ?
				(ownClass = lookupClass("com.ibm.correlation.util.ExpressionClassLoader")) : ownClass)
				.getClassLoader());
		
    mName=name;
    // Copied so later changes to the caller's array cannot alter what getClassByteCode returns.
    mData=new byte[data.length];
    System.arraycopy(data,0,mData,0,data.length);
    // Defines the class right away, so bad byte code fails here with the constructor's exception.
    // The later loadClass call then returns the class already loaded.
    loadClass(mName); // eagerly load 
  }

	static Class lookupClass(final String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnf) {
			// it always exists
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
  
  private final String mName; // The name of the java class to load
  private final byte[] mData;

	static Class ownClass;
}
