package com.oracle.determinations.remote;

import com.oracle.determinations.engine.Session;

import java.io.Reader;
import java.io.Serializable;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A single session engine manager.
 */
public final class SessionEngineXmlManager implements Serializable {
  private static final long serialVersionUID = 3396182789236773521L;

  /**
   * SessionData object shared by the engine and XML managers.
   */
  private final SessionData m_SessionData;

  /**
   * SessionData manager used for session data updates resulting from engine session changes
   */
  private SessionDataEngineManager m_SessionDataEngineManager;

  /**
   * XML based Session manager used for session data updates resulting from updates to XML.
   */
  private SessionDataXmlManager m_SessionDataXmlManager;

  /**
   * Construct SessionEngineXmlManager with a session.
   * @param engineSession the session to manage.
   */
  public SessionEngineXmlManager(final Session engineSession) {
    // One SessionData is shared by both managers, so an XML read and an engine refresh act on the
    // same object.
    m_SessionData = new SessionData();
    // With this constructor, sentence texts are included, following the two-argument
    // SessionDataEngineManager constructor.
    m_SessionDataEngineManager = new SessionDataEngineManager(m_SessionData, engineSession);
    m_SessionDataXmlManager = new SessionDataXmlManager(m_SessionData, true);
  }

  /**
   * Construct SessionEngineXmlManager with a session, where sentence strings are to be included in the
   * session data if the parameter is SessionSentenceText.INCLUDE.
   * @param engineSession the session to manage.
   * @param includeSentenceText if sentence texts are to be included in the session data
   */
  public SessionEngineXmlManager(final Session engineSession,
                                 final SessionSentenceText includeSentenceText) {
    m_SessionData = new SessionData();
    m_SessionDataEngineManager = new SessionDataEngineManager(m_SessionData, engineSession, includeSentenceText);
    m_SessionDataXmlManager = new SessionDataXmlManager(m_SessionData, true);
  }

  /**
   * @return the EngineSession
   */
  public Session getEngineSession() {
    return m_SessionDataEngineManager.getEngineSession();
  }

  /**
   * @param sessionUuid the Session Data Uuid
   * used to match internal IDs with Session Data constructed from prior runs of the Session
   */
  public void setSessionUuid(final String sessionUuid) {
    m_SessionDataXmlManager.setSessionUuid(sessionUuid);
  }

  /**
   * @return the Session Data Uuid
   * used to match internal IDs with Session Data constructed from prior runs of the Session
   */
  public String getSessionUuid() {
    return m_SessionDataXmlManager.getSessionUuid();
  }

  /**
   * Set the engine session.
   * @param session the session to use.
   */
  public void setEngineSession(final Session session) {
    // Both managers are rebuilt around the same SessionData, so existing data stays and is matched
    // against the new session on the next update. This overload always includes sentence text.
    m_SessionDataEngineManager = new SessionDataEngineManager(m_SessionData, session);
    m_SessionDataXmlManager = new SessionDataXmlManager(m_SessionData, true);
  }

  /**
   * Set the engine session, indicating whether sentence strings are to be included.
   * @param session the session to use.
   * @param includeSentenceText if sentence texts are to be included in the session data
   */
  public void setEngineSession(final Session session,
                               final SessionSentenceText includeSentenceText) {
    m_SessionDataEngineManager = new SessionDataEngineManager(m_SessionData, session, includeSentenceText);
    m_SessionDataXmlManager = new SessionDataXmlManager(m_SessionData, true);
  }

  /**
   * Write session updates as XML, as necessary.
   * @param writer writer stream to write on
   * @throws XMLStreamException if the session data could not be written.
   */
  public void writeSessionUpdateXml(final XMLStreamWriter writer) throws XMLStreamException {
    // The data is refreshed from the engine first, so the XML written reflects the engine state at
    // this moment.
    m_SessionDataEngineManager.updateSessionData();
    m_SessionDataXmlManager.writeSessionUpdateXml(writer);
  }

  /**
   * Read session updates from XML, and update engine session.
   * @param reader reader stream to read from.
   * @throws XMLStreamException if the session data could not be read/parsed.
   * @throws SessionDataUuidException
   */
  public void applySessionUpdateXml(final XMLStreamReader reader) throws XMLStreamException, SessionDataUuidException {
    applySessionUpdateXml(reader, new RuleEngineUpdater(m_SessionDataEngineManager.getEngineSession()));
  }

  /**
   * Read session updates from XML text, and update a real Session using an EngineUpdater (see
   * {@link #applySessionUpdateXml(XMLStreamReader, EngineUpdater)}). The text is outside input, so
   * DTDs and external entities are not resolved.
   * @param reader reader of the XML text.
   * @param updater the updater to use.
   * @throws XMLStreamException if the session data could not be read/parsed.
   * @throws SessionDataUuidException
   */
  public void applySessionUpdateXml(final Reader reader,
                                    final EngineUpdater updater) throws XMLStreamException, SessionDataUuidException {
    final XMLInputFactory xif = XMLInputFactory.newInstance();
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    applySessionUpdateXml(xif.createXMLStreamReader(reader), updater);
  }

  /**
   * Clears the inferencing events and errors held for the next update XML.
   */
  public void clearEventsAndErrors() {
    m_SessionData.clearInferencingEvents();
    m_SessionData.clearErrors();
  }

  /**
   * @return the errors held for the next update XML (ErrorData).
   */
  public List getErrors() {
    return m_SessionData.getErrors();
  }

  /**
   * Adds an error to be written with the next update XML.
   * @param error the error.
   */
  public void addError(final ErrorData error) {
    m_SessionData.addError(error);
  }

  /**
   * Read session updates from XML, and update a real Session using an EngineUpdater.
   * @param reader reader stream to read from.
   * @param updater the updater to use. By default RuleEngineUpdater is used,
   * but an alternate EngineUpdater implementation can be substituted to achieve
   * a different result. The supplied EngineUpdater implementation must be consistent
   * with the Session being updated. The implementation must also throw
   * IllegalArgumentException for arguments which are inconsistent with the Session
   * (i.e. what it would throw if SessionDataEngineManager was left to apply
   * the same arguments).
   * @throws XMLStreamException if the session data could not be read/parsed.
   * @throws SessionDataUuidException
   */
  public void applySessionUpdateXml(final XMLStreamReader reader,
                                    final EngineUpdater updater) throws XMLStreamException, SessionDataUuidException {
    // Change flags and decision reports are cleared before reading. Afterwards, only those
    // supplied by this XML remain.
    m_SessionData.clearChangeFlags();
    m_SessionData.clearDecisionReports();
    m_SessionDataXmlManager.applySessionDataUpdateXml(reader);
    // Only attributes marked dirty by the XML read are pushed. Removing an entry from the data
    // deletes the engine instance, because the engine's child instances are compared with the
    // updated data.
    m_SessionDataEngineManager.updateEngineSession(updater);
  }
}
