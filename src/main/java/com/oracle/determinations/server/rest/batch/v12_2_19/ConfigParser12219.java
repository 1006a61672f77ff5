package com.oracle.determinations.server.rest.batch.v12_2_19;

import com.oracle.determinations.server.rest.batch.v12_2_7.ConfigParser1227;

/**
 * Reads the outcome list of a 12.2.19 batch request. The request names its outcomes as 12.2.7
 * does: a JSON array of attribute and relationship names.
 */
public class ConfigParser12219 extends ConfigParser1227 {
}
