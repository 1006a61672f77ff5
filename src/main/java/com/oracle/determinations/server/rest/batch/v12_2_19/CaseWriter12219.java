package com.oracle.determinations.server.rest.batch.v12_2_19;

import com.oracle.determinations.server.rest.batch.v12_2_7.CaseWriter1227;

/**
 * Writes one assessed case of a 12.2.19 batch response, in the 12.2.7 case shape.
 */
public class CaseWriter12219 extends CaseWriter1227 {
}
