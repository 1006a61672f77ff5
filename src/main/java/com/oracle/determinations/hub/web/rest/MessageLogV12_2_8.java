/*
 * Serves the message log endpoint. dispatch accepts only a two-segment path and gives 404 for any
 * other length. dispatchMessageList allows GET and HEAD. getMessageList writes each log entry
 * visible to the caller's permission context into an "items" array of one JSON object.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.ex.RESTMethodNotAllowedException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

/**
 * Manages the REST API for message log
 */
public class MessageLogV12_2_8 {

	static void getMessageList(PermissionContext ctx,JSONWriter writer,  RESTRequest request) {
		CustomerLoggingService service=null;

		try {
			service = ServiceLocator.getInstance().getCustomerLoggingService();
			writer.object();
			writer.key("items").array();
			// Each entry is written with its id, code, timestamp as an ISO GMT string, origin,
			// type and message.
			for(CustomerLogEntry l : service.getAllLogEntries(ctx)) {
				writer.object();
				writer.key("id").value(l.getId());
				writer.key("code").value(l.getCode());
				writer.key("date").value(DateTimeFormatter.formatISOGMT(l.getTimestamp()));
				writer.key("origin").value(l.getOrigin());
				writer.key("type").value(l.getEntryType());
				writer.key("message").value(l.getMessage());
				writer.endObject();
			}
			writer.endArray();
			writer.endObject();
		} catch(Exception ex) {
			// Any failure, including one raised partway through writing, is turned into a REST
			// exception by the request.
			throw request.getRESTException(ex);
		}
	}

	static void dispatchMessageList(final PermissionContext ctx, String[] url, final RESTRequest request) {
		switch (request.getMethod()) {
		case GET: case HEAD:
			getMessageList(ctx,request.getJSONWriter(),  request);
			break;
		default:
			// Every other method gets a 405 that names GET as the allowed method.
			throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")),"GET");
		}
	}

	static void dispatch(String[] url, RESTRequest request)	{
		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		if (url.length == 2)
			dispatchMessageList(ctx, url, request);
		else
			throw new RESTNotFoundException();
	}

}
