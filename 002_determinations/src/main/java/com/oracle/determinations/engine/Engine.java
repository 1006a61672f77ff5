/*
 * Engine is the single entry point for loading rulebases and opening sessions on them. Each
 * getRulebase overload builds a unified file container through RulebaseLoader and then loads the
 * rulebase from it. createSession hands out sequential session ids and notifies the rulebase's
 * listeners of each new session. The import and export methods wrap XML stream failures in
 * XDSException.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.local.EngineLoggingManager;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.local.LocalVersion;
import com.oracle.determinations.engine.RulebaseLoader;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.engine.xds.SessionImportUtils;
import com.oracle.determinations.util.PlatformClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class Engine {

  public static final Engine INSTANCE = new Engine();

  private Engine() {}

  public Rulebase getRulebase(String path) {
    File rulebaseFile = new File( path );
    // A relative path is resolved against the working directory, so getParent below yields a real
    // directory; new File("rb.zip").getParent() is null, but its absolute form has the working
    // directory as parent.
    if ( !rulebaseFile.isAbsolute() )
      rulebaseFile = rulebaseFile.getAbsoluteFile();
    if (!rulebaseFile.exists())
      throw new RulebaseLoadException("Rulebase file '" + rulebaseFile.getAbsolutePath() + "' does not exist.");

    FileInputStream fis = null;
    try {
      fis = new FileInputStream( rulebaseFile );
      // With no resolver given, dependent modules are looked up as files in the same directory as
      // the rulebase file.
      FilesContainer rbContainer = RulebaseLoader.createUnifiedRulebase(fis, new FileModuleResolver(rulebaseFile.getParent()));
      return RulebaseLoader.loadRulebase(rbContainer);

    } catch( IOException ex ) {
      // The message quotes the path as the caller gave it, not the absolute path checked above.
      throw new RulebaseLoadException("Can not load rulebase '" + path + "': " + ex.getMessage(), ex);
    } finally {
        // Errors on close are swallowed so they cannot replace the returned rulebase or the load
        // exception already in flight.
        try {
            if( fis != null )
                fis.close();
        } catch( Exception ex ) {
            // ignore any exceptions
        }
    }
  }

  public Rulebase getRulebase(String path, ModuleResolver moduleResolver ) {
    File rulebaseFile = new File( path );
    if ( !rulebaseFile.isAbsolute() )
      rulebaseFile = rulebaseFile.getAbsoluteFile();
    if (!rulebaseFile.exists())
      throw new RulebaseLoadException("Rulebase file '" + rulebaseFile.getAbsolutePath() + "' does not exist.");

    FileInputStream fis = null;
    try {
      fis = new FileInputStream( rulebaseFile );
      FilesContainer rbContainer = RulebaseLoader.createUnifiedRulebase(fis, moduleResolver);
      return RulebaseLoader.loadRulebase(rbContainer);

    } catch( IOException ex ) {
      throw new RulebaseLoadException("Can not load rulebase '" + path + "': " + ex.getMessage(), ex);
    } finally {
        try {
            if( fis != null )
                fis.close();
        } catch( Exception ex ) {
            // ignore any exceptions
        }
    }
  }

  public Rulebase getRulebase(InputStream zipStream) {
    // No module resolver is passed here, so the stream is loaded with null as its resolver.
    FilesContainer rbContainer = RulebaseLoader.createUnifiedRulebase(zipStream, null);
    return RulebaseLoader.loadRulebase(rbContainer);
  }
  
  public Rulebase getRulebase(InputStream zipStream, ModuleResolver moduleResolver) {
    FilesContainer rbContainer = RulebaseLoader.createUnifiedRulebase(zipStream, moduleResolver);
    return RulebaseLoader.loadRulebase(rbContainer);
  }
  
  public String getVersion() {
    return LocalVersion.VERSION_ID;
  }

  public Session createSession(Rulebase rulebase) {
    // The typed local selects the (Rulebase, String) overload; a null locale goes through the same
    // normalization.
    String nullLocale = null;
    return createSession( rulebase, nullLocale );
  }
  
  public Session createSession(Rulebase rulebase, String locale) {
    Rulebase localRulebase = (Rulebase)rulebase;

    locale = RulebaseLoader.getNormalizedLocaleString( locale );

    // create a unique session identifier
    String sessionId;
    // The lock makes concurrent callers get distinct ids; the first session is "1", the next "2",
    // and so on.
    synchronized(this) {
      sessionId = Long.toString( m_SessionId++ );
    }
    
    // log the event
    EngineLoggingManager.INSTANCE.logSessionCreate( sessionId );

    Session newSession = new Session( localRulebase, locale, sessionId );

    // The rulebase's custom class loader stays active only while listeners run; the finally block
    // deactivates it even if a listener throws.
    PlatformClassLoader.activate( localRulebase.getCustomClassLoader() );
    Iterator pluginsIter = localRulebase.getRulebaseListeners().iterator();

    try {
      while ( pluginsIter.hasNext() ) {
        RulebaseListener listener = (RulebaseListener) pluginsIter.next();
        listener.sessionCreated( newSession );
      }
    } finally {
      PlatformClassLoader.deactivate( localRulebase.getCustomClassLoader() );
    }
    
    return newSession;
  }

  public boolean isLoggingEnabled() {
    return EngineLoggingManager.isLogging();
  }

  public void setLoggingEnabled(boolean enabled) {
    EngineLoggingManager.setLogging(enabled);
  }
  
  /**
   * This is the JVM default time zone, not one taken from any rulebase or session.
   */
  public TimeZone getTimeZone() {
    return TimeZone.getDefault();
  }

  public void importSessionData(Session session, XMLStreamReader stream) {
    try {
      SessionImportUtils.importSession( session, stream );
    } catch( XMLStreamException ex ) {
      throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
    }
  }

  public void exportSessionData(Session session, XMLStreamWriter stream, boolean verbose) {
    try {
      new SessionExporter( verbose ).writeSessionData( stream, session );
    } catch( XMLStreamException ex ) {
      throw new XDSException("Failed to export session: " + ex.getMessage(), ex);
    }
  }

  /**
   * Next session id to hand out; it starts at 1 and is read and incremented only inside the
   * synchronized block in createSession.
   */
  protected long m_SessionId = 1;

}
