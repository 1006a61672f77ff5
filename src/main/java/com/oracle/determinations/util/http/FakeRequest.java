package com.oracle.determinations.util.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a fake request
 *
 */
public final class FakeRequest {

    private static final String[] EMPTY_PARAMS = new String[0];

    private final String method;
    private final String path;
    private final String contentType;
    private final InputStream inputStream;
    private final String[] headers;
    private final String[] parameters;
    private final String username;
    private final String password;


    /**
     * Create a new fake request
     * @param method method for the fake request
     * @param path path for the fake request
     * @param contentType Content-Type for the fake request
     * @param inputStream input stream for the fake request
     * @param headers headers for the fake request
     * @param parameters parameters for the fake request
     * @param username username for the fake request
     * @param password password for the fake request
     */
    private FakeRequest(String method,
                        String path,
                        String contentType,
                        InputStream inputStream,
                        String[] headers,
                        String[] parameters,
                        String username,
                        String password) {
        this.method = Objects.requireNonNull(method);
        this.path = Objects.requireNonNull(path);
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.headers = headers;
        this.parameters = parameters;
        this.username = username;
        this.password = password;
    }


    public String getMethod() {
        return method;
    }


    public String getPath() {
        return path;
    }


    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getContentType() {
        return contentType;
    }


    public InputStream getInputStream() {
        return inputStream;
    }


    public String[] getHeaders() {
        return headers == null ? EMPTY_PARAMS : headers.clone();
    }


    public String[] getParameters() {
        return parameters == null ? EMPTY_PARAMS : parameters.clone();
    }

    /**
     * Get the request builder
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for a fake request
     *
     */
    public static final class Builder {
        private String method;
        private String path;
        private String contentType;
        private InputStream inputStream;
        private List<String> headers;
        private List<String> parameters;
        private String username;
        private String password;

        public Builder() {
            this.method = "GET";
        }

        /**
         * Builder with configuration data from an HttpClientRequestBuilder
         * @param requestBuilder HttpClientRequestBuilder
         * @return this builder instance
         */
        public Builder fromHttpClientRequestBuilder(HttpClientRequestBuilder requestBuilder) {
            this.method = String.valueOf(requestBuilder.method);
            this.path = requestBuilder.location.getPath();
            this.inputStream = requestBuilder.inputStream;
            this.contentType = requestBuilder.requestContentType;

            // User agent
            if(requestBuilder.userAgent != null) {
                withHeaders("User-Agent", requestBuilder.userAgent);
            }

            // Headers
            for(HttpClientRequestBuilder.HttpHeader h : requestBuilder.requestParams) {
                withHeaders(h.name, h.value);
            }

            // Parameters
            for(Map.Entry<String,String> entry : requestBuilder.queryParams.entrySet()) {
                withParameters(entry.getKey(), entry.getValue());
            }

            return this;
        }

        /**
         * Builder with method
         * @param method method for the fake request
         * @return this builder instance
         */
        public Builder withMethod(String method) {
            this.method = Objects.requireNonNull(method);
            return this;
        }


        /**
         * Builder with path
         * @param path path for the fake request
         * @return this builder instance
         */
        public Builder withPath(String path) {
            this.path = Objects.requireNonNull(path);
            return this;
        }

        /**
         * Builder with Content-Type
         * @param contentType Content-Type for the fake request
         * @return this builder instance
         */
        public Builder withContentType(String contentType) {
            this.contentType = Objects.requireNonNull(contentType);
            return this;
        }

        /**
         * Builder with input stream
         * @param stream input stream
         * @return this builder instance
         */
        public Builder withInputStream(InputStream stream) {
            this.inputStream = stream;
            return this;
        }

        /**
         * Builder with headers array
         * @param headers headers
         * @return this builder instance
         */
        public final Builder withHeaders(String... headers) {
            if(headers.length % 2 != 0) {
                throw new IllegalArgumentException("Headers array must be a pair of keys and values");
            }
            if(headers.length == 0) {
                return this;
            }

            if(this.headers == null || this.headers.isEmpty()) {
                this.headers = new ArrayList<>(Arrays.asList(headers));
            }
            else {
                this.headers.addAll(Arrays.asList(headers));
            }
            return this;
        }

        /**
         * Builder with parameters array
         * @param parameters parameters
         * @return this builder instance
         */
        public final Builder withParameters(String... parameters) {
            if(parameters.length % 2 != 0) {
                throw new IllegalArgumentException("Parameters array must be a pair of keys and values");
            }
            if(parameters.length == 0) {
                return this;
            }

            if(this.parameters == null || this.parameters.isEmpty()) {
                this.parameters = new ArrayList<>(Arrays.asList(parameters));
            }
            else {
                this.parameters.addAll(Arrays.asList(parameters));
            }
            return this;
        }

        /**
         * Builder with username
         * @param username user name
         * @return this builder instance
         */
        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        /**
         * Builder with password
         * @param password password
         * @return this builder instance
         */
        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Build a new fake request
         * @return fake request
         */
        public FakeRequest buildRequest() {
            // Mandatory
            if(this.method == null) {
                throw new IllegalStateException("Request method is required");
            }
            if(this.path == null) {
                throw new IllegalStateException("Request path is required");
            }

            return new FakeRequest(this.method,
                                    this.path,
                                    this.contentType,
                                    this.inputStream,
                                    this.headers == null ? null : this.headers.toArray(EMPTY_PARAMS),
                                    this.parameters == null ? null : this.parameters.toArray(EMPTY_PARAMS),
                                    this.username,
                                    this.password);
        }
    }
}
