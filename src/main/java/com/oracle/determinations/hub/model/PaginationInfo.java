/*
 * Holds a page number, a page size and a row total for a paged list, and getPageCount works out
 * the number of pages from the last two.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;

/**
 * The page of a long list that a page shows; kept in the session.
 */
public class PaginationInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private int currentPageNo;
  private int pageSize;
  /**
   * Stays 0 until setTotalRows is called.
   */
  private int totalRows;

  public PaginationInfo(int currentPageNo, int pageSize) {
    this.currentPageNo = currentPageNo;
    this.pageSize = pageSize;
  }

  public int getCurrentPageNo() {
    return currentPageNo;
  }

  public void setCurrentPageNo(int currentPageNo) {
    this.currentPageNo = currentPageNo;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getTotalRows() {
    return totalRows;
  }

  public void setTotalRows(int totalRows) {
    this.totalRows = totalRows;
  }

  /**
   * Rounds up: 25 rows at 10 per page gives (25 + 9) / 10 = 3. Zero rows still gives 1 page, and a
   * page size of 0 or less gives 1 without dividing.
   */
  public int getPageCount() {
    return pageSize <= 0 ? 1 : Math.max(1, (totalRows + pageSize - 1) / pageSize);
  }
}
