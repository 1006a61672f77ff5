package com.oracle.determinations.batch.dbset.jdbc;

import com.oracle.determinations.batch.exceptions.DataSourceException;
import com.oracle.determinations.util.ClasspathUtil;
import com.oracle.determinations.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A database driver proxy.
 * <p>
 * This driver proxy loads the real driver class, after adding the 
 * additional jar path specified to the class path.
 * <p>
 * All subsequent calls of the driver proxy methods will delegate to 
 * the real driver instance.
 *
 */
public class DriverProxy implements Driver {
   /**
    * The logger for this class
    */
   private static final Logger LOGGER = LogManager.getLogger(DriverProxy.class);

   /**
    * The real driver representing this proxy
    */
   private Driver realDriver;

   /**
    * Constructor used to create the driver proxy.
    * 
    * @param driverClass           A {@code String} value specifying the class of the Driver.
    * @param externalResource      A {@code String} value specifying a path to an external JAR file.
    * 
    * @throws IOException if the file does not exist, or cannot be read.
    */
   public DriverProxy(String driverClass, String externalResource) throws IOException {
      if (LOGGER.isDebugEnabled()) 
         LOGGER.debug("Initialising database driver proxy: driverClass=" + driverClass + ", externalResource=" + externalResource);
      // A blank class name is rejected before the classpath is touched, so an invalid call adds no
      // jar.
      if (StringUtil.isBlank(driverClass)) {
         throw new DataSourceException("Driver class must be provided");
      }
      // The jar must be on the classpath before instantiation so the driver class can be found in
      // it. A null or empty path skips this, and the class is then loaded from the existing
      // classpath.
      if (externalResource != null && externalResource.length() > 0) {
         ClasspathUtil.addFile(externalResource);
      }
      
      // The cast fails with ClassCastException if the named class does not implement Driver.
      realDriver = (Driver) ClasspathUtil.instantiate(driverClass);
   }

   /**
    * @see Driver#acceptsURL
    */
   @Override
   public boolean acceptsURL(String url) throws SQLException {
      return realDriver.acceptsURL(url);
   }

   /**
    * @see Driver#connect
    */
   @Override
   public Connection connect(String url, Properties props) throws SQLException {
      return realDriver.connect(url, props);
   }

   /**
    * @see Driver#getMajorVersion
    */
   @Override
   public int getMajorVersion() {
      return realDriver.getMajorVersion();
   }

   /**
    * @see Driver#getMinorVersion
    */
   @Override
   public int getMinorVersion() {
      return realDriver.getMinorVersion();
   }

   /**
    * @see Driver#getPropertyInfo
    */
   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
      return realDriver.getPropertyInfo(url, props);
   }

   /**
    * @see Driver#jdbcCompliant
    */
   @Override
   public boolean jdbcCompliant() {
      return realDriver.jdbcCompliant();
   }

   /**
    * Expose the real instantiated driver for this proxy 
    */
   protected Driver getRealDriver() {
      return realDriver;
   }
   
   /**
    * @see java.sql.Driver#getParentLogger()
    */
   @Override
   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
      try {
         // Invoked reflectively; an SQLFeatureNotSupportedException thrown by the driver is passed on.
         Method m = realDriver.getClass().getDeclaredMethod("getParentLogger");
         return (java.util.logging.Logger) m.invoke(realDriver);
      } catch (InvocationTargetException e) {
         // The driver's own SQLFeatureNotSupportedException is unwrapped so callers see it as the
         // declared exception. Any other failure from the driver is wrapped.
         if (e.getTargetException() instanceof SQLFeatureNotSupportedException) {
            throw (SQLFeatureNotSupportedException) e.getTargetException();
         } else {
            throw new DataSourceException(e.getMessage(), e);
         }
      } catch (Exception e) {
         // Covers reflection failures such as NoSuchMethodException and IllegalAccessException.
         throw new DataSourceException(e.getMessage(), e);
      }
   }

}
