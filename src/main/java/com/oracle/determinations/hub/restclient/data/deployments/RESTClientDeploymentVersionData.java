package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;
import com.oracle.determinations.web.restclient.data.RESTDateTimeUtil;

import java.io.IOException;
import java.util.Date;

/**
 *  HTTP REST client service data object for <i>Deployment Version</i>
 *  resource type.
 *
 */
public final
class RESTClientDeploymentVersionData
  implements
    RESTClientResponse
{
  // ==
  // == Private Instance Data Members
  // ==

  private int                                  versionNo;
  private String                               description;
  private String                               opaVersion;
  private boolean                              activeVersion;
  private String                               addedBy;
  private Date                                 date;
  private DataSource                           dataSource;
  private RESTClientErrorData                  errorData;

  private RESTClientDeploymentVersionSnapshotData
                                               snapshotData;
  /**
   * Only set through setParseSnapshot or Factory.parseData. When false, a nested snapshot object
   * is skipped and snapshotData stays null.
   */
  private boolean                              parseSnapshot;


  // ==
  // == Public Methods
  // ==

  public int getVersionNo()
  {
    return versionNo;
  }

  public String getDescription()
  {
    return description;
  }

  public String getOpaVersion()
  {
    return opaVersion;
  }

  public boolean isActiveVersion()
  {
    return activeVersion;
  }

  public String getAddedBy()
  {
    return addedBy;
  }

  public Date getDate()
  {
    return date;
  }

  public DataSource getDataSource()
  {
    return dataSource;
  }

  public RESTClientDeploymentVersionSnapshotData getSnapshotData()
  {
    return snapshotData;
  }

  public void setParseSnapshot(boolean doParse)
  {
    parseSnapshot = doParse;

    return;
  }

  public boolean isError()
  {
    return (errorData != null);
  }

  public RESTClientErrorData getErrorData()
  {
    return errorData;
  }

  public void parseResponse(final HttpResponse response)
  {
    try
    {
      final String contentType = response.getHeader("Content-Type");
      // Only a success code with a JSON content type is parsed as a deployment version. An error
      // code fills errorData instead. Any other response leaves every field at its default, and
      // isError() returns false.
      if(HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json"))
      {
        // D E P L O Y M E N T   V E R S I O N  -  P A R S E
        //   D E P L O Y M E N T   V E R S I O N  -  O B J E C T

        final JSONLimitStreamReader jsonStream = HttpRESTClient.createJSONStream(response);

        // The document and object states are consumed here because parseDeploymentVersion expects
        // to start already positioned on the object.
        jsonStream.assertNextState(ParseState.DOCUMENT);
        jsonStream.assertNextState(ParseState.OBJECT);

        parseDeploymentVersion(jsonStream);

        // Requiring the end of document after the object rejects trailing content after it.
        jsonStream.assertNextState(ParseState.END_DOCUMENT);
      }
      else
      if(HttpRESTClient.isErrorCode(response.getResponseCode()))
      {
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    }
    catch(final IOException e)
    {
      // Read failures surface as the unchecked RESTClientException, so callers need no IOException
      // handling.
      throw new RESTClientException(e);
    }

    return;
  }


  // D E P L O Y M E N T   V E R S I O N
  //             P A R S E

  private void parseDeploymentVersion(
    final JSONLimitStreamReader jsonStream
  )
  {
    // Precondition: the OBJECT state has already been consumed by the caller, either parseResponse
    // or an enclosing parser through Factory.parseData.
    jsonStream.assertCurrentState(ParseState.OBJECT);

    // Keys may come in any order, and a repeated key overwrites the earlier value. An absent key
    // leaves its field at the default: versionNo 0, activeVersion false, strings, date and
    // dataSource null.
    while(jsonStream.nextState() == ParseState.KEY)
    {
      final String key = jsonStream.nextKey();
      switch(key)
      {
        case "versionNo":
        {
          // v e r s i o n  N o
          //

          jsonStream.assertNextState(ParseState.VALUE);
          this.versionNo = jsonStream.nextIntValue();
        }
        break;

        case "description":
        {
          // d e s c r i p t i o n
          //

          jsonStream.assertNextState(ParseState.VALUE);
          this.description = jsonStream.nextStringValue();
        }
        break;

        case "opaVersion":
        {
          // o p a  V e r s i o n
          //

          jsonStream.assertNextState(ParseState.VALUE);
          this.opaVersion = jsonStream.nextStringValue();
        }
        break;

        case "activeVersionFlag":
        {
          // a c t i v e  V e r s i o n  F l a g
          //

          jsonStream.assertNextState(ParseState.VALUE);
          this.activeVersion = jsonStream.nextBooleanValue();
        }
        break;

        case "addedBy":
        {
          // a d d e d  B y
          //

          jsonStream.assertNextState(ParseState.VALUE);
          this.addedBy = jsonStream.nextStringValue();
        }
        break;

        case "date":
        {
          // d a t e
          //

          jsonStream.assertNextState(ParseState.VALUE);
          // The date arrives as an ISO text value in GMT and is stored as a Date.
          this.date = RESTDateTimeUtil.parseISOGMT(jsonStream.nextStringValue());
        }
        break;

        // Unlike the snapshot and links cases, parseDataSource consumes the OBJECT state itself,
        // so no assertion is made here.
        case "dataSource":
        {
          // d a t a  S o u r c e
          //

          final DataSource dataSource = parseDataSource(jsonStream);

          this.dataSource = dataSource;
        }
        break;

        case "snapshot":
        {
          // s n a p s h o t
          //

          jsonStream.assertNextState(ParseState.OBJECT);

          // The OBJECT state is consumed before branching, so both the snapshot factory and the
          // skip start on the object.
          if(this.parseSnapshot)
          {
            final RESTClientDeploymentVersionSnapshotData.Factory factory =
              new RESTClientDeploymentVersionSnapshotData.Factory();

            final RESTClientDeploymentVersionSnapshotData snapshot =
              factory.parseData(jsonStream);

            this.snapshotData = snapshot;
          }
          else
          {
            // The skip is needed even when the snapshot is not wanted. Without it, the snapshot's
            // own keys would be read as properties of this object.
            jsonStream.skipToEndStructure();
          }
        }
        break;

        case "links":
        {
          // l i n k s
          //

          jsonStream.assertNextState(ParseState.ARRAY);
          // Link entries are not kept; the whole array is consumed to keep the stream aligned.
          jsonStream.skipToEndStructure();
        }
        break;

        default:
          // Unknown properties are fatal rather than ignored, so any new server field fails the
          // parse until a case is added here.
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    jsonStream.assertCurrentState(ParseState.END_OBJECT);

    return;
  }


  // D A T A   S O U R C E
  //            P A R S E

  private DataSource parseDataSource(
    final JSONLimitStreamReader jsonStream
  )
  {
    jsonStream.assertNextState(ParseState.OBJECT);

    final DataSource dataSource = new DataSource();

    while(jsonStream.nextState() == ParseState.KEY)
    {
      final String key = jsonStream.nextKey();
      switch(key)
      {
        case "name":
        {
          // n a m e
          //

          jsonStream.assertNextState(ParseState.VALUE);
          dataSource.dataSourceName = jsonStream.nextStringValue();
        }
        break;

        case "type":
        {
          // t y p e
          //

          jsonStream.assertNextState(ParseState.VALUE);
          dataSource.dataSourceType = DataServiceType.fromString(jsonStream.nextStringValue());
        }
        break;

        default:
          // The same strictness applies inside the data source: only name and type are accepted.
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    jsonStream.assertCurrentState(ParseState.END_OBJECT);

    return dataSource;
  }


  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("RESTClientDeploymentVersionData { ");

    sb               .append("versionNo = ").append(versionNo);
    sb.append(", ").append("description = '").append(description).append('\'');
    sb.append(", ").append("opaVersion = '").append(opaVersion).append('\'');
    sb.append(", ").append("activeVersion = ").append(activeVersion);
    sb.append(", ").append("addedBy = '").append(addedBy).append('\'');
    sb.append(", ").append("date = '").append(date).append('\'');
    sb.append(", ").append("dataSource = ").append(dataSource);

    // The snapshot and error summaries are appended only when present, and without a field label.
    if(snapshotData != null)
    {
      sb.append(", ").append(snapshotData);
    }

    if(errorData != null)
    {
      sb.append(", ").append(errorData);
    }

    sb.append(" }");

    return sb.toString();
  }


  // +================================+
  // | RESTClientDeploymentVersionData.DataSource |
  // +================================+

  public static final
  class DataSource
  {
    // ==
    // == Package-Private Instance Data Members
    // ==

    String          dataSourceName;
    /**
     * Package-private so that parseDataSource in the enclosing class can fill these directly;
     * callers only get getters.
     */
    DataServiceType dataSourceType;


    // ==
    // == Public Methods
    // ==

    public String getDataSourceName()
    {
      return dataSourceName;
    }

    public DataServiceType getDataSourceType()
    {
      return dataSourceType;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder("DataSource { ");

      sb               .append("dataSourceName = '").append(dataSourceName);
      sb.append('\'').append(", ")  .append("dataSourceType = ").append(dataSourceType);
      sb.append(" }");

      return sb.toString();
    }
  }


  // +===========================================+
  // | RESTClientDeploymentVersionData.Factory   |
  // +===========================================+

  public static final
  class Factory
    implements RESTClientDataFactory<RESTClientDeploymentVersionData>
  {
    // ==
    // == Constants
    // ==

    public static final int
      EXPAND_SNAPSHOT = 1,

      // c o m b o s
      //
      EXPAND_ALL = 255;


    // ==
    // == Private Instance Data Members
    // ==

    private final int expands;


    // ==
    // == Constructors
    // ==

    public Factory()
    {
      super();

      // With no expand bits, parsed versions never include snapshot data.
      this.expands = 0;
    }

    public Factory(
      final int expands
    )
    {
      super();

      // A bit mask of the EXPAND_ constants.
      this.expands = expands;
    }


    // ==
    // == Public Methods
    // ==

    @Override
    public RESTClientDeploymentVersionData parseData(
      final JSONLimitStreamReader jsonStream
    )
    {
      final RESTClientDeploymentVersionData data = new RESTClientDeploymentVersionData();

      // Only the EXPAND_SNAPSHOT bit is tested. For example, 255 & 1 = 1, so EXPAND_ALL turns
      // snapshot parsing on; other bits have no effect here.
      data.setParseSnapshot((this.expands & EXPAND_SNAPSHOT) != 0);

      // The stream must already be on this version's OBJECT state. The method returns with the
      // stream on END_OBJECT, so the caller can continue with the next value.
      data.parseDeploymentVersion(jsonStream);

      return data;
    }
  }
}
