/*
 * Serves the v2 REST endpoint for a deployed policy model. It loads the model named in the request
 * URI and reads the path segments after the deployment to pick one action: return the generated
 * swagger.json, assess one case, or assess a batch. The JSON answer is first built in an in-memory
 * buffer, then sent with status 200. Exceptions raised while processing are logged, turned into a
 * SwaggerException and written as a JSON error body with that exception's status and headers. Both
 * kinds of body go out through writeResponse, which sets the shared CORS and no-cache headers.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.engine.json.InvalidRequestException;
import com.oracle.determinations.engine.json.SwaggerException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.swagger.FourOhFourException;
import com.oracle.determinations.server.swagger.InvalidOperationException;
import com.oracle.determinations.server.swagger.NoSuchDeploymentException;
import com.oracle.determinations.server.swagger.SwaggerAssess;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.contract.ModuleContractInterface;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwaggerServiceHandler {
	private static Logger logger = LogManager.getLogger(SwaggerServiceHandler.class);
	private final DSServletContext context;


	/**
	 * Private, so a handler exists only inside handleSwaggerRequest, which binds a fresh instance
	 * to the servlet context for each request.
	 */
	private SwaggerServiceHandler(DSServletContext context) {
		this.context = context;
	}
	
	public static void handleSwaggerRequest(final DSRequest request, final HttpServletResponse response,
											final DSServletContext context) {
		// Callers must route only v2 requests here; any other service name throws before the try
		// block, so it is neither logged nor written as a JSON error.
		if (!request.getServiceName().equals("v2"))
			throw new IllegalArgumentException("Expected request service name of v2 but got: " + request.getServiceName());
		
		new SwaggerServiceHandler(context).processRequest(request, response);
	}
	
	private void processRequest(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			
			// The cast holds because handleSwaggerRequest always passes its DSRequest through.
			DSRequest dsRequest = (DSRequest)request;
			URI uri = dsRequest.getOPAURI();
			
			// Fetch the specified deployment
			
			InterviewRulebase model = null;
			// Any failure while loading the model is logged with its cause, then reported to the
			// client only as a missing deployment.
			try {
				model = context.getPolicyModelManager().getPolicyModel(uri.getNamespace(), uri.getRulebase(), 
										DeploymentService.SWAGGER_ASSESS, true);
			} 
			catch (Exception ex) {
				logger.error("Error loading policy model: " + uri.getNamespace(), ex);
				throw new NoSuchDeploymentException(uri.getNamespace(), uri.getRulebase());
			}
			
			boolean isGetSwaggerRequest = false;
			boolean isBatchRequest = false;
			String contractName = "";
			// Dispatch by segment count: [swagger.json] fetches the spec, [batch] is a batch with
			// contractName left empty, [Foo] assesses one case against contract Foo, [Foo, batch]
			// is a batch against Foo, and [Foo, x] or three or more segments give 404; no segments
			// means a single assess with contractName empty.
			String[] params = uri.getAdditionalParams();
			if (params.length == 1) {
				if (params[0].equals("swagger.json")) {
					isGetSwaggerRequest = true;
				} else if (params[0].equals("batch")) {
					isBatchRequest = true;
				} else {
					contractName = params[0];
				}
			} else if (params.length == 2) {
				contractName = params[0];
				if (params[1].equals("batch")) {
					isBatchRequest = true;
				} else {
					throw new FourOhFourException(request.getPathInfo());
				}
			} else if (params.length != 0) {
				throw new FourOhFourException(request.getPathInfo());
			}
			
			// Writing into a buffer means nothing reaches the client until the whole body has been
			// produced, so an error part-way can still become a clean error response.
			ByteBufferOutputStream bos = new ByteBufferOutputStream();
			try (OutputStreamWriter osw = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {

				// A GET is accepted only for swagger.json; the exception carries the method that
				// would have been accepted.
				if (request.getMethod().equals("GET")) {
					if (!isGetSwaggerRequest) {
						throw new InvalidOperationException("Only swagger.json requests are allowed via a GET operation", "POST");
					}
					SwaggerAssess.getSwaggerJSON(osw, model, dsRequest);
				} else if (request.getMethod().equals("POST")) {
					if (isGetSwaggerRequest) {
						throw new InvalidOperationException("Requests for swagger.json must be via a GET operation", "GET");
					}
					// The contract is looked up only for POST; an unknown name gives 404 rather
					// than an assessment error.
					ModuleContractInterface contract = model.getContract().getInterface(contractName);
					if (contract == null) {
						throw new FourOhFourException(request.getPathInfo());
					}
					// A body that fails to parse as JSON is rewrapped so it reports as an invalid
					// request rather than falling through to the generic error.
					try {
						if (isBatchRequest) {
							SwaggerAssess.batchAssess(osw, model, contract, new JSONArray(request.getInputStream()));
						} else {
							SwaggerAssess.assess(osw, model, contract, new JSONObject(request.getInputStream()));
						}
					} catch (JSONException ex) {
						throw new InvalidRequestException(ex);
					}
				}
			
			}

			// the writer is closed (and flushed) before the buffer is read
			writeResponse(response, 200, bos.toByteBuffer());
		}
		catch (SwaggerException ex) {
			// SwaggerException subtypes keep their own code, message and status.
			logger.error(ex.getMessage(), ex);
			writeErrorResponse(ex, response);
		}
		catch (Exception ex) {
			// Any other failure is logged in full, but the client sees only the generic message.
			logger.error(ex.getMessage(), ex);
			writeErrorResponse(new SwaggerException(SwaggerException.GENERIC_ERROR_MESSAGE, ex), response);
		}
	}
	

	/**
	 * Writes a body of the form {"code": ..., "message": ...}; public so other callers can send
	 * the same error shape.
	 */
	public static void writeErrorResponse(final SwaggerException error, final HttpServletResponse resp) {
		ByteBufferOutputStream bos = new ByteBufferOutputStream();
		try (OutputStreamWriter osw = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {
						
			try (JSONWriter jsonWriter = new JSONWriter(osw)) {
												
				jsonWriter.object();
				jsonWriter.key("code").value(error.getMessageCode());
				jsonWriter.key("message").value(error.getMessage());
				jsonWriter.endObject();
			}
			
		}
		catch (Exception ex) {
			// If the error body cannot be built, nothing is written and a SwaggerException is
			// thrown to the caller instead.
			throw new SwaggerException(ex.getMessage(), ex);
		}
		
		// Extra headers from the exception are set before writeResponse, because headers must
		// precede the body.
		for (Map.Entry<String, String> entry : error.getAdditionalHeaders().entrySet()) {
			resp.setHeader(entry.getKey(), entry.getValue());
		}
		
		writeResponse(resp, error.getHttpStatusCode(), bos.toByteBuffer());
	}
	
	/**
	 * The output stream is closed by try-with-resources after the flush; any write failure is
	 * logged and rethrown as a SwaggerException.
	 */
	private static void writeResponse(HttpServletResponse response, int statusCode, ByteBuffer content) {
		
		response.setStatus(statusCode);
		response.addHeader("access-control-allow-origin", "*");
		response.setContentType("application/json");

		// response headers
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setHeader("Expires", "-1");
		response.setHeader("Pragma", "no-cache");

		try (OutputStream out = response.getOutputStream()) {
			StreamUtils.writeBufferToStream(content, out);
			response.flushBuffer();
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new SwaggerException(ex);
		}
	}
}
