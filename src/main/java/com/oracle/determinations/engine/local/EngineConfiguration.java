package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.CustomFunctionHandler;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.engine.exceptions.RulebaseExtensionException;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.PlatformClassLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Captures the engine configuration information passed when a rulebase is
 * loaded.
 */
public class EngineConfiguration
{
  // The container that the configuration was loaded from.
  private FilesContainer    m_Container     = null;

  // The platform specific classloader associated with the configuration.
  private PlatformClassLoader    m_Loader        = null;

  // Suffix of the configuration file name
  public static final String
    CONFIG_FILE_EXT = "-config.xml";


  // Used to specify the platform our engine is running on
  protected static final String
    PLATFORM_ATTRIBUTE = "platform";

  // Used to specify the extension class name
  protected static final String
    CLASS_NAME_ATTRIBUTE = "class";

  // Used to specify the path to a jar file for the extension
  protected static final String
    LIBRARY_PATH_ATTRIBUTE = "library-path";

  /**
   * Read buffer size in bytes for the configuration file stream.
   */
  protected static final int BUFFER_SIZE = 8192;

  // Captures all the information for a particular custom component,
  // indexed by the component id.
  protected HashMap[] m_Configuration = new HashMap[4];

  /**
   * Parses the file at once, so load and parse failures are thrown from construction.
   */
  private EngineConfiguration (FilesContainer p_Container, String p_ConfigFileName,
                              PlatformClassLoader p_Loader)
  {
    m_Container = p_Container;
    m_Loader = p_Loader;
    loadConfig(p_ConfigFileName);
  }

  /**
   * Accessor to retrieve the engine configuration based on a base file name.
   *
   * @param p_Container - This is the container the rulebase was opened with,
   * here for convenience.
   * @param p_BaseName - This is the base name of the rulebase
   * @param p_Loader - The platform class loader used for the custom components.
   *
   * @return EngineConfiguration - This will be null if no configuration file
   * prefixed on this baseName exists in this container.
   */
  public static EngineConfiguration getEngineConfiguration(FilesContainer p_Container,
                                                    String p_BaseName,
                                                    PlatformClassLoader p_Loader)
  {
    // A base name "rb" gives "rb-config.xml".
    String configFileName = p_BaseName + CONFIG_FILE_EXT;

    if (p_Container.hasFile(configFileName))
    {
      return new EngineConfiguration(p_Container, configFileName, p_Loader);
    }
    else
    {
      // A missing configuration file gives null rather than an exception.
      return null; // indicate there is no configuration file
    }
  }

  /**
   * Load a rulebase configuration file.  This method will read through the
   * configuration XML file and load all the configuration elements for the
   * current platform.  If a library path is specified, it will attempt to load
   * this library into the classloader associated with the engine configuration.
   *
   * @param p_ConfigFile - Name of the configuration XML file.
   */
  private void loadConfig(String p_ConfigFile)
  {
    XMLEventReader  xr  = null;  // Reader for XML parsing
    BufferedInputStream             bs  = null;  // Input Stream for file stream

    // platform id 1 is the platform this engine runs on
    String thisPlatform = ConfigPlatform.toString((byte) 1);

    try
    {
      bs = new BufferedInputStream(m_Container.getFile(p_ConfigFile),
                                   BUFFER_SIZE);

      XMLInputFactory factory = XMLInputFactory.newInstance();
      // DTD processing and external entities are disabled, so the parser only sees the file's own
      // content.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      xr = factory.createXMLEventReader(bs);
      XMLEvent event = xr.peek();

      // Skips the start-document event so the loop below only handles content events.
      if (event.isStartDocument())
      {
        xr.nextEvent();
      }

      while (xr.hasNext())
      {
        event = xr.nextEvent();

        if (event.isStartElement())
        {
          StartElement element = event.asStartElement();

          String elementName = element.getName().getLocalPart();

          // component ids: 1 = custom function, 2 = formatter, 3 = inferencing listener
          if (!ConfigComponent.toString((byte) 1).equals(elementName)
              && !ConfigComponent.toString((byte) 2).equals(elementName)
              && !ConfigComponent.toString((byte) 3).equals(elementName))
          {
            // Other elements are ignored. Events arrive flat, so elements nested inside them are
            // still examined.
            continue;
          }

          String platform = null;
          HashMap params = new HashMap();

          Iterator itr = element.getAttributes();

          while (itr.hasNext())
          {
            Attribute attr = (Attribute)itr.next();

            // The platform attribute name is matched in any case, and its value is lowercased.
            if (attr.getName().getLocalPart().equalsIgnoreCase(PLATFORM_ATTRIBUTE))
            {
              platform = attr.getValue().toLowerCase();
            }
            else
            {
              // Store all other attributes with the key being the local name
              // of the attributes and store the values as specified.
              params.put(attr.getName().getLocalPart().toLowerCase(), attr.getValue());
            }
          }

          // Checked before the platform filter, so a component without a platform fails the whole
          // load even when it targets another platform.
          if (platform == null)
          {
            // All custom components must specify a platform.
            throw new IllegalArgumentException("No platform attribute specified for configuration component: " + elementName);
          }

          // This is one of our allowed elements and a platform has been specified.
          byte component = ConfigComponent.fromString(elementName);

          // Components for other platforms are validated but discarded. A later element for the
          // same component and platform replaces the earlier one.
          if (platform.equalsIgnoreCase(thisPlatform))
          {
            m_Configuration[component] = params;

            // Load the configured library into the platform class loader.
            if (params.get(LIBRARY_PATH_ATTRIBUTE) != null &&
                ((String)params.get(LIBRARY_PATH_ATTRIBUTE)).length() > 0)
            {
              // An empty library path is treated as absent and loads nothing.
              String libFile = (String)params.get(LIBRARY_PATH_ATTRIBUTE);

              if (!m_Container.hasFile(libFile))
              {
                throw new RulebaseLoadException("Library file does not exist: " + libFile);
              }
              else
              {
                try
                {
                  m_Loader.addLibrary(m_Container, libFile);
                }
                catch (Exception ex)
                {
                  // Any failure while adding the library is reported as RulebaseLoadException.
                  throw new RulebaseLoadException("Error loading Libaray file: " + libFile);
                }
              }
            }
          }
        }
      }
    }
    catch (XMLStreamException ex)
    {
      // Only XML parse errors are wrapped here. IllegalArgumentException and RulebaseLoadException
      // from the loop propagate unchanged.
      throw new RulebaseLoadException("Error loading configuration file: " + p_ConfigFile, ex);
    }
    finally
    {
      // Close errors are swallowed, so they cannot replace an exception already in flight.
      try
      {
        if (bs != null)
        {
          bs.close();
        }

        if (xr != null)
        {
          xr.close();
        }
      }
      catch (Exception ex1)
      {
      }
    }
  }

  /**
   * This method returns all the information needed to construct the custom
   * function handler if one has been configured and that it is appropriate for
   * this platform.
   *
   * @return CustomFunctionHandler - The configured instance of a custom
   * function handler or null if one is not configured for the current platform.
   *
   * @throws IOException
   */
  public CustomFunctionHandler getCustomFunction() throws IOException
  {
    Object handler = getCustomComponent((byte) 1);

    if (handler != null)
    {
      // We have the custom function, make sure it implements the handler interface.
      if (handler instanceof CustomFunctionHandler)
      {
        return (CustomFunctionHandler)handler;
      }
      else
      {
        // A configured class of the wrong type is an error, not a null result.
        String interfaceName =
          CustomFunctionHandler.class.toString();

        throw new RulebaseExtensionException("The specified custom function handler " +
            handler.getClass().toString() +
            " does not implement " +
            interfaceName);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * This method returns all the information needed to construct the formatter if one has been configured and appropriate for this platform.
   *
   * @return Formatter The formatter instance or null it is not configured for the current platform.
   *
   * @throws IOException
   */
  public Formatter getFormatter() throws IOException
  {
    Object format = getCustomComponent((byte) 2);

    if (format != null)
    {
      if (format instanceof Formatter)
      {
        return (Formatter)format;
      }
      else
      {
        String interfaceName =
          Formatter.class.toString();

        throw new RulebaseExtensionException("The specified formatter " +
            format.getClass().toString() +
            " does not implement " +
            interfaceName);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * This method returns all the information needed to construct the inferencing listener if one has been configured and appropriate for this platform.
   *
   * @return InferencingListener The inferencing listener instance or null if it is not configured for the current platform.
   *
   * @throws IOException
   */
  public InferencingListener getInferencingListener() throws IOException
  {
    Object listener = getCustomComponent((byte) 3);

    if (listener != null)
    {
      if (listener instanceof InferencingListener)
      {
        return (InferencingListener)listener;
      }
      else
      {
        throw new RulebaseExtensionException("The inferencing listener " +
            listener.getClass().toString() +
            " does not implement " +
            InferencingListener.class.toString());
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Common backend for retrieving all our custom components.
   *
   * @param p_Component - Identifies the custom component.
   *
   * @return The instance of the custom component or null if it does not exist.
   */
  public Object getCustomComponent(byte p_Component)
  {
    // The component id indexes the array directly, so it must lie in 0 to 3 or this throws
    // ArrayIndexOutOfBoundsException.
    HashMap parameters = m_Configuration[p_Component];
    String         className  = null;

    if (parameters != null)
    {
      // "class" takes precedence over "classpath". Both keys were lowercased at load, so any case
      // used in the file matches.
      className = (String)parameters.get(CLASS_NAME_ATTRIBUTE);

      if (className == null)
      {
        className = (String)parameters.get("classpath");
      }

      // If a Custom Component is configured, then we expect a class or
      // classpath key to identify it.
      if (className == null)
      {
        // A component that is configured but has no class is an error. Only an unconfigured
        // component yields null.
        throw new IllegalArgumentException("Class must be specified for component: " +
                                           ConfigComponent.toString(p_Component));
      }

      // The loader is active only around instantiation. The finally deactivates it even when
      // construction fails. Each call creates a new instance.
      m_Loader.activate();

      try
      {
        return m_Loader.newInstance(className);
      }
      catch (Exception ex2)
      {
        throw new RulebaseExtensionException("Error attempting to create instance of '" + className + "'", ex2);
      }
      finally
      {
        m_Loader.deactivate();
      }
    }
    else
    {
      // If no parameters, then none were configured for this component so
      // we return null.
      return null;
    }
  }
}
