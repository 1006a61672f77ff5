package com.oracle.determinations.interview.engine;

/**
 * These options are used for an interview session to manage a contract with the 
 * back-end system on how the data needs to be provided 
 * and what is checked by the inference engine before allowing the determination to execute.  
 * The use of the options do not change any data state if they do not apply.
 */

public final class DataContractOptions {
  /**
   * This Contract option indicates that mandatory data is not validated 
   * while processing data.
   */
  public final static DataContractOptions IGNORE_MANDATORY = new DataContractOptions(true, false);
  /**
   * This Contract option indicates that mandatory data and events are 
   * not validated while processing data.
   */
  public final static DataContractOptions IGNORE_MANDATORY_EVENTS = new DataContractOptions(true, true);
  /**
   * This Contract option indicates all data is validated.
   */
  public final static DataContractOptions ENFORCE_ALL = new DataContractOptions(false, false);

  private final boolean ignoreMandatory;
  private final boolean ignoreEvents;

  /**
   * The constructor is private, so only the three constants can be created, and the pair (false,
   * true) never occurs.
   */
  private DataContractOptions(boolean ignoreMandatory, boolean ignoreEvents) {
    super();
    this.ignoreMandatory = ignoreMandatory;
    this.ignoreEvents = ignoreEvents;
  }

  /**
   * The setting for ignoring mandatory attributes
   * @return true means to ignore the "mandatory" setting for attributes
   */
  public boolean isIgnoreMandatory() {
    return ignoreMandatory;
  }

  /**
   * The setting for ignoring mandatory event
   * @return true means to ignore event rules
   */
  public boolean isIgnoreEvents() {
    return ignoreEvents;
  }

  /**
   * Compares both flags, so equality holds even for copies that are not the same object as a
   * constant.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    DataContractOptions that = (DataContractOptions)o;

    if (this.ignoreMandatory != that.ignoreMandatory) {
      return false;
    }
    return this.ignoreEvents == that.ignoreEvents;

  }

  @Override
  public int hashCode() {
    int result = (this.ignoreMandatory ? 1 : 0);
    result = 31 * result + (this.ignoreEvents ? 1 : 0);
    return result;
  }
}
