/*
 * Indexes a list of data services by name, with a second index of just the service-cloud ones so
 * that a caller can fetch that service when exactly one exists.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RuntimeDataServices
{
  private HashMap<String, RuntimeDataService> dataServiceByName;
  private HashMap<String, RuntimeDataService> serviceCloudByName;

  public RuntimeDataServices(List<RuntimeDataService> dataServices)
  {
    dataServiceByName = new HashMap<>(dataServices.size());
    serviceCloudByName = new HashMap<>(1);

    // HashMap.put keeps the last service for a repeated name, in both maps. A type string that
    // fromString rejects makes this constructor throw, while a null type just counts as not
    // service cloud.
    for (RuntimeDataService d : dataServices) {
      dataServiceByName.put(d.getName(), d);
      if (RuntimeDataServiceType.fromString(d.getType()) == RuntimeDataServiceType.SERVICE_CLOUD) {
        serviceCloudByName.put(d.getName(), d);
      }
    }
  }

  public RuntimeDataService getByName(String name)
  {
    return dataServiceByName.get(name);
  }

  /**
   * Builds each element with a fresh builder, in array order.
   */
  public static RuntimeDataServices fromJSONArray(JSONArray items)
  {
    ArrayList<RuntimeDataService> dataServices = new ArrayList<>(items.length());
    for (int idx=0; idx < items.length(); idx++) {
      RuntimeDataService.RuntimeDataServiceBuilder builder = RuntimeDataService.builder();
      JSONSerialiser.deserialise(builder, items.getJSONObject(idx));
      dataServices.add(builder.build());
    }
    return new RuntimeDataServices(dataServices);
  }

  /**
   * The form fromJSONArray reads (see {@link RuntimeDataService#toJSONArray(List)}).
   */
  public static JSONArray toJSONArray(List<RuntimeDataService> dataServices)
  {
    return RuntimeDataService.toJSONArray(dataServices);
  }

  public RuntimeDataService getSingleServiceCloudService()
  {
    // Counts distinct names, so zero matches, or two differently named matches, both give null.
    if (serviceCloudByName.size() == 1) {
      return serviceCloudByName.values().iterator().next();
    } else {
      return null;
    }
  }
}
