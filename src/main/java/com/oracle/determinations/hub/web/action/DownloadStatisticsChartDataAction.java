/*
 * Serves the statistics data of one chart as a CSV download to a logged-in caller. The chart
 * arrives as JSON in the "chart" parameter and is parsed into a StatisticsChart. That chart and
 * the caller's permission context go to the statistics service, and the resulting data is turned
 * into localized CSV bytes and written with download headers.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * /statistics/download: the data of the chart posted in the "chart" parameter (its JSON form),
 * as a CSV file.
 */
public final class DownloadStatisticsChartDataAction extends Action
{
  @Override
  public void submit() throws ServletException, IOException
  {
    AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
    PermissionContext ctx = new PermissionContext(auth, null);
    HttpServletResponse response = getResponse();
    try
    {
      assertLoggedIn(ctx);
      String chartJson = getRequest().getParameter("chart");
      if (chartJson == null)
      {
        // A missing parameter is answered with 400 before any parsing or service call.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No chart given");
        return;
      }
      StatisticsChart chart = StatisticsChart.parseFromJSONString(chartJson);
      StatisticsData data = ServiceLocator.getInstance().getStatisticsService().getStatisticsData(chart, ctx);
      byte[] csv = data.toCsvData(getLocalizer());
      response.setContentType("text/csv; charset=UTF-8");
      response.setHeader("Content-Disposition", "attachment; filename=\"statistics.csv\"");
      // The length comes from the same byte array that is written, so the header and the body
      // agree.
      response.setContentLength(csv.length);
      response.getOutputStream().write(csv);
    }
    catch (HubPermissionException e)
    {
      // Only permission failures are handled here. Any other exception, such as a failed chart
      // parse, leaves submit.
      handlePermissionsException(e);
    }
  }
}
