/*
 * Loads a Swagger JSON document for the chat API from the classpath and replaces its {serverRoot}
 * placeholder with a base URL built from the incoming request.
 */
package com.oracle.determinations.web.chat;

import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.web.util.WebUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class ChatSwagger {

	public static String generateChatSwaggerResource(HttpServletRequest req) throws IOException {
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("chat/swagger.json")) {
			String json = StreamUtils.toUTF8String(is);
			String host = WebUtil.getServerPath(req) + req.getContextPath();
			if (!req.getContextPath().isEmpty()) {
				// Drops the last segment of the context path. For example, server path S with
				// context "/web/chat" gives S + "/web", and context "/app" gives just S.
				host = host.substring(0, host.lastIndexOf('/'));
			}
			json = json.replace("{serverRoot}", host);
			return json;
		}
	}

}
