/*
 * Jetty handler that answers two health probes from a shared, lock-guarded list of HealthBlock
 * entries: /health/ready fails while any startup block is present and /health/ping fails while any
 * other block is present. Blocks are added through addHealthBlock and removed through
 * HealthBlock.clear, and each change recomputes the cached isReady flag.
 */
package com.oracle.determinations.cloud.jetty;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HealthHandler extends AbstractHandler {

    /**
     * Every read and write of this list and of isReady synchronizes on the list itself.
     */
    static ArrayList<HealthBlock> blocks = new ArrayList<>();

    static final String READY_URL = "/health/ready";
    static final String HEALTHY_URL = "/health/ping";

    static boolean isReady = true;

    public static HealthBlock addHealthBlock(boolean isStartup, String message) {
        HealthBlock block = new HealthBlock(isStartup, message);

        synchronized (blocks) {
            blocks.add(block);
        }
        
        updateReadiness();

        return block;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        String uri = request.getRequestURI();

        // Other URIs are left unhandled so later handlers can serve them.
        if (uri.equals(READY_URL) || uri.equals(HEALTHY_URL)) {
            boolean isStartup = (uri.equals(READY_URL));
            boolean isHealthy = true;
            StringBuilder blockMessages = new StringBuilder();
            int status;
            
            synchronized(blocks) {
                // Example: with a startup block "Loading" and a non-startup block "DB down",
                // /health/ready returns 500 with "Loading\n" and /health/ping returns 500 with "DB
                // down\n".
                for (HealthBlock b : blocks) {
                    if (b.isStartup() == isStartup) {
                        isHealthy = false;
                        blockMessages.append(b.getMessage());
                        blockMessages.append('\n');
                    }
                }
                
                status = isHealthy ? 200 : 500;
            }
            
            response.setStatus(status);
            response.setContentType("text/plain; charset=utf-8");

            try (OutputStream op = response.getOutputStream()) {
                if (isHealthy) {
                    op.write("OK".getBytes());
                }
                else {
                    op.write(blockMessages.toString().getBytes());
                }
            }

            baseRequest.setHandled(true);
        }
    }

    private static void updateReadiness() {
        synchronized(blocks) {
            isReady = true;
            
            for (HealthBlock b : blocks) {
                if (b.isStartup()) {
                    isReady = false;
                }
            }
        }
    }
    
    public static boolean isReady() {
        synchronized(blocks) {
            return isReady;
        }
    }
    
    static void clearBlock(HealthBlock block) {
        synchronized(blocks) {
            // ArrayList.remove uses equals, which HealthBlock does not override, so only this
            // exact instance is removed and a second clear changes nothing.
            blocks.remove(block);
        }
        
        updateReadiness();
    }
    
}
