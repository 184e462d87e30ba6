/*
 * Builds request URLs for server scripts and runs HTTP requests against them. prepareQuery joins
 * base, the script name, ".php?" and URL-encoded key=value pairs made with createEntry. The URL
 * then goes to getParserForConnection, which returns an XmlPullParser over the response, or to
 * doRequest, which returns the body as one string. Both accept only status 200 or 201 and
 * otherwise throw ConnectionFailedException with the URL, status code and message.
 */
package de.weldazo.handicapx.util;

import android.util.Xml;

import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionUtil {

	private final static class UrlSyntax{
		private final static String ENCODING = "UTF-8";
		private final static String AND = "&";
		private final static String EQUAL = "=";
	}

	/**
	 * A set hx.baseUrl system property overrides the build-time BASE_URL; scriptName is appended
	 * with no separator.
	 */
	public static final String base = System.getProperty("hx.baseUrl", de.weldazo.handicapx.BuildConfig.BASE_URL);
	public static final String PHP = ".php?";
	private static final String RESULT_ENCODING = "UTF-8";


	/**
	 * Erstellt aus den uebergebenen Parametern eine komplette URL fuer einen Request.<br>
	 * Alle Werte werden mit der definierten Kodierung in der Klasse
	 * {@link ConnectionUtil.UrlSyntax UrlSyntax} kodiert.
	 * 
	 * @param scriptName
	 *            der Dateiname des Skripts, das aufgerufen werden soll
	 * @param params
	 *            eine beliebige Anzahl von Paaren mit Key-Value
	 * @return die komplette URL mit Parametern sowie Dateiname
	 */
	@SafeVarargs
    public static String prepareQuery(String scriptName, AbstractMap.SimpleEntry<String, String>... params) {
		// first keeps "&" off the first pair. Example: prepareQuery("toilets", createEntry("city",
		// "Köln"), createEntry("id", "7")) gives base + "toilets.php?city=K%C3%B6ln&id=7"; with no
		// pairs the URL ends in "?".
		boolean first = true;
		StringBuilder sb = new StringBuilder(base);
		sb.append(scriptName);
		sb.append(PHP);
		for (AbstractMap.SimpleEntry<String, String> s : params)
		{
			if (first) {
				first = false;
			} else {
				sb.append(UrlSyntax.AND);
			}

			try {
				sb.append(URLEncoder.encode(s.getKey(), UrlSyntax.ENCODING));
				sb.append(UrlSyntax.EQUAL);
				// A null value is replaced on the caller's entry object itself and sent as an
				// empty value.
				if (s.getValue() == null) {
					s.setValue("");
					Log.l(Log.L.DEBUG, "Value is null for Key:" + s.getKey() + " in request: " + scriptName, null);
				}
				sb.append(URLEncoder.encode(s.getValue(), UrlSyntax.ENCODING));
			} catch (UnsupportedEncodingException | NullPointerException e) {
				// The failure is logged and the loop continues with the next pair, so a URL is
				// still returned.
				Log.l(Log.L.ERROR, R.string.logging_error, e, "pair:<" + s.getKey() + "," + s.getValue()
						+ ">");
			}
		}

		return sb.toString();
	}
	
	public static AbstractMap.SimpleEntry<String, String> createEntry(String key, String value){
		return new AbstractMap.SimpleEntry<>(key, value);
	}

	/**
	 * Ruft die uebergebene URL auf und erstellt aus der Antwort ein XmlPullParser-Objekt.
	 * 
	 * @param queryString
	 *            die URL, die aufgerufen werden soll
	 * @return das Objekt zum parsen
	 * @throws ConnectionFailedException
	 */
	public static XmlPullParser getParserForConnection(String queryString)
            throws ConnectionFailedException, XmlPullParserException {
		HttpURLConnection connection = null;
		// These stay -1 and "" in the exception when the failure comes before a response.
		int statusCode = -1;
		String statusMessage = "";
		try {
			connection = (HttpURLConnection) new URL(queryString).openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("connection", "close");
			connection.setDoOutput(false);
			connection.connect();

			StringBuilder builder = new StringBuilder();

			statusMessage = connection.getResponseMessage();
			statusCode = connection.getResponseCode();
			// Any other status, other 2xx codes included, is thrown as ConnectionFailedException
			// without reading the body.
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
						RESULT_ENCODING));
				String line;
				int indexClose;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					indexClose = line.lastIndexOf(">");
					// if there is at most one closing tag and it isn't at the
					// end of the line, add new line character
					if (line.indexOf(">") != indexClose || indexClose == line.length() - 1) {
						// nothing
					} else {
						// readLine drops line ends, so a newline is restored only here: "<a>text"
						// and "plain" get one, while "<a>x</a>" and "<a>" join the next line
						// directly, and an empty line adds nothing.
						builder.append("\n");
					}
				}
				connection.disconnect();
			} else {
				throw new ConnectionFailedException(queryString, statusCode, statusMessage);
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// Every space-then-tab pair is removed before parsing. The parser reads an in-memory
			// copy, so the disconnect in finally does not affect it.
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(builder.toString().replace(" \t", "")
					.getBytes())));

			return parser;
		} catch (IOException e) {
			// IO failures are wrapped with whatever status was read so far.
			throw new ConnectionFailedException(queryString, statusCode, statusMessage, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static String doRequest(String queryString) throws ConnectionFailedException {
		return doRequest(queryString, null);
	}

	public static String doRequest(String queryString, String postData) throws ConnectionFailedException {
		HttpURLConnection connection = null;
		int statusCode = -1;
		String statusMessage = "";
		try {
			connection = (HttpURLConnection) new URL(queryString).openConnection();

			// Any non-null postData, even "", switches to POST with output enabled.
			if (postData == null) {
				connection.setRequestMethod("GET");
			} else {
				connection.setRequestMethod("POST");
			}
			connection.setRequestProperty("connection", "close");
			connection.setDoOutput(false);
			if (postData != null) {
				connection.setDoInput(true);
				connection.setDoOutput(true);
			}

			connection.connect();

			// The body must be written before getResponseCode, which sends the request; getBytes
			// uses the platform default charset.
			if (postData != null) {
				OutputStream out = new BufferedOutputStream(connection.getOutputStream());
				out.write(postData.getBytes());
				out.close();
			}

			StringBuilder builder = new StringBuilder();

			statusMessage = connection.getResponseMessage();
			statusCode = connection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
						RESULT_ENCODING));
				String line;
				// Lines are joined with no separator, so a multi-line body comes back as one line.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				connection.disconnect();
			} else {
				throw new ConnectionFailedException(queryString, statusCode, statusMessage);
			}
			return builder.toString();

		} catch (IOException e) {
			throw new ConnectionFailedException(queryString, statusCode, statusMessage, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
