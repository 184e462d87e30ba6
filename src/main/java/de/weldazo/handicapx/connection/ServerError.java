package de.weldazo.handicapx.connection;

/**
 * Instances of this class represent server errors. The parser passes on errors in form of this exception class.
 */
public class ServerError extends Exception {

	/**
	 * The serialVersionUID is kept fixed at 1 so that serialized errors stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new server error.
	 * 
	 * @param message
	 *            the message delivered by the server
	 */
	public ServerError(String message) {
		// The server's message becomes the exception message unchanged.
		super(message);
	}

}
