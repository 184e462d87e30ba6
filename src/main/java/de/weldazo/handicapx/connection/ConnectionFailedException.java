package de.weldazo.handicapx.connection;

/**
 * Carries the failing request's response code, message and URL alongside the exception text.
 */
public class ConnectionFailedException extends Exception {
    private static final long serialVersionUID = 1L;
    private String url;
    private int responseCode;
    private String responseMessage;

    /**
     * Constructs a connection exception from the given data.
     * @param urlExtension the url that caused the exception
     * @param code the server error code that caused the exception
     * @param message the server response message that caused the exception
     */
    public ConnectionFailedException(String urlExtension, int code, String message) {
        // The message is built once here, as in "404: Not Found @ toilets", and is not rebuilt by
        // the setters below.
        super("" + code + ": " + message + " @ " + urlExtension);
        this.url = urlExtension;
        this.responseCode = code;
        this.responseMessage = message;
    }

    /**
     * Constructs a connection exception from the given data.
     * @param urlExtension the url that caused the exception
     * @param code the server error code that caused the exception
     * @param message the server response message that caused the exception
     * @param t the origin exception
     */
    public ConnectionFailedException(String urlExtension, int code, String message, Exception t) {
        // Same message format as the other constructor, keeping the original exception as the
        // cause.
        super("" + code + ": " + message + " @ " + urlExtension, t);
        this.url = urlExtension;
        this.responseCode = code;
        this.responseMessage = message;
    }

    /** @return the server error code that caused the exception */
    public int getResponseCode() {
        return responseCode;
    }

    /** @return the server response message that caused the exception */
    public String getResponseMessage() {
        return responseMessage;
    }

    /** @return the url that caused the exception */
    public String getUrlExtension() {
        return url;
    }

    /**
     * Sets the server error code that caused the exception.
     * @param responseCode server error code that caused the exception
     */
    public void setResponseCode(int responseCode) {
        // Changes only the stored field; getMessage still reports the code given to the
        // constructor.
        this.responseCode = responseCode;
    }

    /**
     * Sets the server response message that caused the exception.
     * @param responseMessage the server response message that caused the exception.
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Sets the url that caused the exception.
     * @param urlExtension the url that caused the exception
     */
    public void setUrlExtension(String urlExtension) {
        // Only getUrlExtension reflects the new value, not the exception message.
        this.url = urlExtension;
    }
}
