/*
 * Mutable record of one WebSocket session: its URI, path, chosen subprotocol, extensions, headers,
 * attributes, connect time, state, and a session ID and request ID. A Builder sets the initial
 * values, the constructor copies the collections, and the with and update methods then change this
 * same instance in place and return it for chaining. Getters for collections hand out copies,
 * while equality and hashing look at the session ID only.
 */
package com.aliyun.core.ws;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Session information container.
 *
 * <p>
 * Holds metadata about a WebSocket connection session including URI,
 * protocols, extensions, and connection-specific attributes.
 * </p>
 */
public class SessionInfo {

    /**
     * sessionId and requestId are not final because withSessionId and withRequestId set them after
     * construction; requestId has no builder setter and starts null.
     */
    private String sessionId;
    private String requestId;

    private final URI uri;
    private final String path;
    private final String selectedProtocol;
    private final List<String> extensions;
    /**
     * Not final, since withHeaders swaps in a new map.
     */
    private Map<String, String> headers;
    private Instant connectedAt;
    private final Map<String, Object> attributes;
    private SessionState state;
    private final String version;

    /**
     * Session state enumeration.
     */
    public enum SessionState {
        /**
         * isConnected is true only in CONNECTED, and isDisconnected only in DISCONNECTED or ERROR,
         * so CONNECTING and DISCONNECTING count as neither.
         */
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR
    }

    private SessionInfo(String sessionId, URI uri, String path, String selectedProtocol, List<String> extensions,
            Map<String, String> headers, Instant connectedAt, Map<String, Object> attributes, SessionState state,
            String version) {
        this.sessionId = sessionId;
        this.uri = uri;
        this.path = path;
        this.selectedProtocol = selectedProtocol;
        // Copies each collection so later changes to the builder or caller maps do not show here;
        // a null collection becomes an empty one.
        this.extensions = extensions != null ? new ArrayList<>(extensions) : new ArrayList<>();
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
        this.connectedAt = connectedAt;
        this.attributes = attributes != null ? new HashMap<>(attributes) : new HashMap<>();
        this.state = state;
        this.version = version;
    }

    /**
     * Creates a new builder for session info.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for session info.
     */
    public static class Builder {
        private String sessionId;
        private URI uri;
        private String path;
        private String selectedProtocol;
        private List<String> extensions = new ArrayList<>();
        private Map<String, String> headers = new HashMap<>();
        /**
         * connectedAt is taken when the builder is created, state starts as CONNECTING and version
         * as "13", unless they are set.
         */
        private Instant connectedAt = Instant.now();
        private Map<String, Object> attributes = new HashMap<>();
        private SessionState state = SessionState.CONNECTING;
        private String version = "13";

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder selectedProtocol(String selectedProtocol) {
            this.selectedProtocol = selectedProtocol;
            return this;
        }

        /**
         * Adds to the current list, while extensions replaces it, so calling extensions after
         * extension discards what extension added; a null list just clears it.
         */
        public Builder extension(String extension) {
            this.extensions.add(extension);
            return this;
        }

        public Builder extensions(List<String> extensions) {
            this.extensions.clear();
            if (extensions != null) {
                this.extensions.addAll(extensions);
            }
            return this;
        }

        /**
         * header and attribute add one entry, replacing an existing key; headers and attributes
         * first clear, then copy the given map, and null leaves them empty.
         */
        public Builder header(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers.clear();
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder connectedAt(Instant connectedAt) {
            this.connectedAt = connectedAt;
            return this;
        }

        public Builder attribute(String key, Object value) {
            this.attributes.put(key, value);
            return this;
        }

        public Builder attributes(Map<String, Object> attributes) {
            this.attributes.clear();
            if (attributes != null) {
                this.attributes.putAll(attributes);
            }
            return this;
        }

        public Builder state(SessionState state) {
            this.state = state;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public SessionInfo build() {
            return new SessionInfo(sessionId, uri, path, selectedProtocol, extensions, headers, connectedAt, attributes,
                    state, version);
        }
    }

    /**
     * Updates session state.
     */
    public SessionInfo withState(SessionState newState) {
        // Changes this instance rather than returning a copy, so every holder of the reference
        // sees the new state.
        this.state = newState;
        return this;
    }

    /**
     * Updates session ID.
     */
    public SessionInfo withSessionId(String sessionId) {
        // Changing the ID changes equals and hashCode, so an instance used as a HashMap key or
        // HashSet element must be removed before the change and added back after it.
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Updates connection request ID.
     */
    public SessionInfo withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * Updates connected time.
     */
    public SessionInfo updateConnectedTime() {
        // Resets the start point used by getSessionDurationMillis to the current time.
        this.connectedAt = Instant.now();
        return this;
    }

    /**
     * Replaces the session headers.
     */
    public SessionInfo withHeaders(Map<String, String> headers) {
        // Stores the given map itself, not a copy, so later changes the caller makes to it show
        // through getHeader and getHeaders.
        this.headers = headers;
        return this;
    }

    /**
     * Returns the connection request ID.
     *
     * @return the connection request ID
     */
    public String getConnectionRequestId() {
        return requestId;
    }

    // Getters
    public String getSessionId() {
        return sessionId;
    }

    public URI getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public String getSelectedProtocol() {
        return selectedProtocol;
    }

    /**
     * This and the other collection getters return new copies on each call; edits to them do not
     * change the session.
     */
    public List<String> getExtensions() {
        return new ArrayList<>(extensions);
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    public Instant getConnectedAt() {
        return connectedAt;
    }

    public Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }

    public SessionState getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Checks if session is connected.
     */
    public boolean isConnected() {
        return state == SessionState.CONNECTED;
    }

    /**
     * Checks if session is disconnected.
     */
    public boolean isDisconnected() {
        return state == SessionState.DISCONNECTED || state == SessionState.ERROR;
    }

    /**
     * Checks if a specific extension is negotiated.
     */
    public boolean hasExtension(String extension) {
        return extensions.contains(extension);
    }

    /**
     * Gets a specific header value.
     */
    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * Gets a specific attribute value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        // Unchecked cast: a stored value of another type fails with ClassCastException where the
        // caller uses it as T, not here.
        return (T) attributes.get(key);
    }

    /**
     * Gets a specific attribute value with default.
     */
    public <T> T getAttribute(String key, T defaultValue) {
        // An absent key and a key mapped to null both give defaultValue.
        T value = getAttribute(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Gets session duration.
     */
    public long getSessionDurationMillis() {
        // Whole milliseconds from connectedAt to now; for example, connected at epoch 10,000 ms
        // and called at 12,500 ms, it returns 2,500. It can be negative if connectedAt was set in
        // the future.
        return Instant.now().toEpochMilli() - connectedAt.toEpochMilli();
    }

    @Override
    public String toString() {
        return String.format("SessionInfo{sessionId='%s', uri=%s, protocol='%s', state=%s, connectedAt=%s}", sessionId,
                uri, selectedProtocol, state, connectedAt);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SessionInfo that = (SessionInfo) obj;
        // Two sessions are equal when their IDs are equal, including when both IDs are null,
        // whatever their other fields hold.
        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        // A null ID hashes to 0, which matches equals treating two null IDs as equal.
        return sessionId != null ? sessionId.hashCode() : 0;
    }
}
