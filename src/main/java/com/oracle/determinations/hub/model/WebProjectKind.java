package com.oracle.determinations.hub.model;

/**
 * The kinds of web authored project.
 */
public enum WebProjectKind {
  INTERVIEW,
  MODULE
}
