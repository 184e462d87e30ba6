/*
 * Turns app-level requests about accessible toilets into HTTP calls built with
 * ConnectionUtil.prepareQuery and maps the replies onto the app's model objects. Most queries send
 * a named server script plus key/value entries, always including the current language code where
 * the script takes one. List and detail replies come back as XML made of a dictionary of keys,
 * each followed by an array; these are read into parallel string lists and then zipped into Toilet
 * or City objects by index. Countries and comments come back as JSON and are read with a Gson
 * instance that has custom adapters for opening hours and tri-state flags. Toilets, comments and
 * ratings are sent as JSON bodies built with that same Gson instance.
 */
package de.weldazo.handicapx.connection;

import static de.weldazo.handicapx.util.ConnectionUtil.createEntry;

import android.content.Context;
import android.util.Base64;

import com.google.android.vending.licensing.MyLicenseChecker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.objects.Comment;
import de.weldazo.handicapx.objects.CommentWrapper;
import de.weldazo.handicapx.objects.Country;
import de.weldazo.handicapx.objects.DailyOpenHours;
import de.weldazo.handicapx.objects.ExtBoolean;
import de.weldazo.handicapx.objects.SendableToilet;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletRating;
import de.weldazo.handicapx.objects.WeeklyOpenHours;
import de.weldazo.handicapx.util.ConnectionUtil;
import de.weldazo.handicapx.util.DateUtil;
import de.weldazo.handicapx.util.XmlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the shared Gson instance and the current locale; every request method reads languageCode,
 * so setLocale changes the language of all later calls.
 */
public class ToiletServiceImpl implements IToiletService {
	
	public static final String XML_DICT = "dict";
	/**
	 * Element name that marks a dictionary key in the XML replies; the parse loops read its text
	 * to decide which array follows.
	 */
	public static final String XML_KEY = "key";
	/**
	 * Built once in the constructor with the DailyOpenHours and ExtBoolean adapters, and used both
	 * to read JSON replies and to write JSON request bodies.
	 */
	private final Gson gson;
	private final MyLicenseChecker checker;
	/**
	 * Used only to open the shared preferences that supply the data and signature for detail
	 * requests.
	 */
	private Context mContext;
	
	/**
	 * Server script names, passed as the first argument of prepareQuery to pick the endpoint.
	 */
	private static final class PhpScriptNames {
		private static final String TOILETS_NEAR_BY = "pins_near_by_filter_options";
		private static final String TOILETS_NEAR_BY_RECTANGLE = "pins_near_by_rectangle_filter_options";
		private static final String TOILETS_COUNT = "get_number_all_toilets_100";
		private static final String LIST_OF_COUNTRIES = "list_of_countries";
		private static final String LIST_OF_CITIES = "list_of_cities";
		private static final String PINS_OF_CITY = "pins_of_city";
		private static final String EDIT_TOILET = "toiletten_edit";
		private static final String FEEDBACK = "submit_feedback";
		private static final String ADD_COMMENT = "toiletten_comment";
		private final static String RATING = "toiletten_rating";
		private static final String GET_COMMENTS = "toiletten_comments_output";
		private static final String TOILET_DETAILS = "toiletten_details";
	}

	/**
	 * Two-letter language of currentLocale, sent as the "language" entry; kept in step with
	 * currentLocale by setLocale.
	 */
	private String languageCode;
	private Locale currentLocale;
	
	public ToiletServiceImpl(Locale defaultLocale, MyLicenseChecker checker, Context mContext) {
		super();
		// Runs before the Gson setup so languageCode is set from the start; the locale must not be
		// null, since setLocale calls getLanguage on it.
		setLocale(defaultLocale);
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(DailyOpenHours.class, new DailyOpenHoursTypeAdapter());
		gsonBuilder.registerTypeAdapter(ExtBoolean.class, new ExtBooleanTypeAdapter());
		this.gson = gsonBuilder.create();
		this.checker = checker;
		this.mContext = mContext;
	}
	
	@Override
	public List<Toilet> getToiletsNearBy(double latitude, double longitude)
			throws ConnectionFailedException, XmlPullParserException, IOException {
		List<Toilet> result = new ArrayList<Toilet>();
		// Coordinates are sent as Double.toString text, so 52.5 becomes "52.5".
		final XmlPullParser parser = ConnectionUtil.getParserForConnection(ConnectionUtil
				.prepareQuery(PhpScriptNames.TOILETS_NEAR_BY,
						createEntry("language", languageCode),
						createEntry("lat", Double.toString(latitude)),
						createEntry("long", Double.toString(longitude))));
		
		return getToilets(parser, result);
	}

	@Override
	public List<Toilet> getToiletsNearByRectangle(double latitude1,
			double longitude1, double latitude2, double longitude2)
			throws ConnectionFailedException, XmlPullParserException, IOException {
		List<Toilet> result = new ArrayList<Toilet>();
		final XmlPullParser parser = ConnectionUtil.getParserForConnection(ConnectionUtil
				.prepareQuery(PhpScriptNames.TOILETS_NEAR_BY_RECTANGLE,
						createEntry("lat1", Double.toString(latitude1)),
						createEntry("long1", Double.toString(longitude1)),
						createEntry("lat2", Double.toString(latitude2)),
						createEntry("long2", Double.toString(longitude2))));
		
		// Uses the same XML parsing as the point search, so both corners only change which toilets
		// come back, not how they are read.
		return getToilets(parser, result);
	}
	
	@Override
	public Long getAllToiletsCount() throws ConnectionFailedException,
			XmlPullParserException, IOException {
		// The whole reply body is taken as the count, so a reply that is not a plain integer
		// throws NumberFormatException.
		return Long.parseLong(ConnectionUtil.doRequest(ConnectionUtil.prepareQuery(PhpScriptNames.TOILETS_COUNT)));
	}

	/**
	 * Reads a dictionary of parallel arrays, one per key, where position i of every array
	 * describes toilet i, then builds one Toilet per entry of the name array. Arrays that are
	 * missing or shorter than the name array give defaults for that toilet instead of failing, and
	 * each Toilet is appended to the caller's list, which is returned.
	 */
	private List<Toilet> getToilets(XmlPullParser parser, List<Toilet> result)
			throws XmlPullParserException, IOException {
		List<String> toiletsLatitude = null;
		List<String> toiletsLongitude = null;
		List<String> toiletsName = null;
		List<String> toiletsId = null;
		List<String> toiletsPublic = null;
		List<String> toiletsRatingsAverage = null;
		List<String> toiletsRatingsCount = null;
		List<String> toiletsFilterFeatures = null;
		List<String> toiletsFilterOpenhours = null;
		
		parser.nextTag();
		parser.next(); //go to first child
		parser.next(); //skip strik tag
		// The loop stops at the first END_TAG that next() returns, so every branch below must
		// leave the parser past the whole child element it handled.
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
			// Each key is read first and decides how the value element after it is consumed;
			// unknown keys have their value skipped so they cannot end the loop early.
			if (parser.getName().equals(XML_KEY)) {
				String keyContent = XmlUtils.readTag(parser, XML_KEY);
				if("koord_lat".equals(keyContent)){
					toiletsLatitude = XmlUtils.readArray(parser);
				} else if("koord_long".equals(keyContent)){
					toiletsLongitude = XmlUtils.readArray(parser);
				} else if("name".equals(keyContent)){
					toiletsName = XmlUtils.readArray(parser);
				} else if("id".equals(keyContent)){
					toiletsId = XmlUtils.readArray(parser);
				} else if("ratings_average".equals(keyContent)){
					toiletsRatingsAverage = XmlUtils.readArray(parser);
				} else if("ratings_count".equals(keyContent)){
					toiletsRatingsCount = XmlUtils.readArray(parser);
				} else if("public".equals(keyContent)){
					toiletsPublic = XmlUtils.readArray(parser);
				} else if("filter_features".equals(keyContent)){
					toiletsFilterFeatures = XmlUtils.readArray(parser);
				} else if("filter_openhours".equals(keyContent)){
					toiletsFilterOpenhours = XmlUtils.readArray(parser);
				} else {
					XmlUtils.skip(parser);
				}
			} else {
				XmlUtils.skip(parser);
			}
		}
		
		int i=0;
		// The name array alone sets how many toilets are built; with no "name" key the result
		// stays empty even when other arrays are present.
		while (toiletsName != null && i < toiletsName.size()) {
			Toilet toilet = new Toilet();
			toilet.name = toiletsName.get(i);
			// Coordinates are set only as a pair, so a toilet whose latitude exists but whose
			// longitude is missing keeps both fields at their defaults.
			if(toiletsLatitude != null && toiletsLatitude.size() > i && toiletsLongitude != null && toiletsLongitude.size() > i){
				toilet.latitude = toiletsLatitude.get(i);
				toilet.longitude = toiletsLongitude.get(i);
			}
			// Example: three names and two ids give the third toilet an id of "".
			toilet.id = (toiletsId != null && toiletsId.size() > i ? toiletsId.get(i) : "");
			toilet.isPublic = toiletsPublic != null && toiletsPublic.size() > i ? "1".equals(toiletsPublic.get(i)) : false;
			// A present but non-numeric average throws NumberFormatException and aborts the whole
			// list.
			toilet.avgRating = toiletsRatingsAverage != null && toiletsRatingsAverage.size() > i ? Float.parseFloat(toiletsRatingsAverage.get(i)) : 0;
			toilet.ratingCount = toiletsRatingsCount != null && toiletsRatingsCount.size() > i ? toiletsRatingsCount.get(i) : "0";
			if(toiletsFilterFeatures != null && toiletsFilterFeatures.size() > i){
				// Features come as one pipe-separated string per toilet in the order euro key,
				// emergency call, automatic door, electric wheelchair; with "1|0" only the first
				// two are parsed and the last two become UNKNOWN.
				String[]  filterFeaturesArray = toiletsFilterFeatures.get(i).split("\\|");
				toilet.isEuroKeyRequired = filterFeaturesArray.length > 0 ? ExtBoolean.fromString(filterFeaturesArray[0]) : ExtBoolean.UNKNOWN; 
				toilet.emergencyCallAvailable = filterFeaturesArray.length > 1 ?ExtBoolean.fromString(filterFeaturesArray[1]) : ExtBoolean.UNKNOWN;
				toilet.automaticDoor = filterFeaturesArray.length > 2 ? ExtBoolean.fromString(filterFeaturesArray[2]) : ExtBoolean.UNKNOWN;
				toilet.electricWheelChair = filterFeaturesArray.length > 3 ? ExtBoolean.fromString(filterFeaturesArray[3]) : ExtBoolean.UNKNOWN;
			}
			else{
				toilet.isEuroKeyRequired = ExtBoolean.UNKNOWN;
				toilet.emergencyCallAvailable = ExtBoolean.UNKNOWN;
				toilet.automaticDoor = ExtBoolean.UNKNOWN;
				toilet.electricWheelChair = ExtBoolean.UNKNOWN;
			}
			if(toiletsFilterOpenhours != null && toiletsFilterOpenhours.size() > i){
				// Opening hours are seven pipe-separated day strings from Monday to Sunday; days
				// missing at the end get "" passed to prepareFromString.
				String[] filterOpenhoursArray = toiletsFilterOpenhours.get(i).split("\\|");
				toilet.openHours.monday.prepareFromString(filterOpenhoursArray.length > 0 ? filterOpenhoursArray[0] : "");
				toilet.openHours.tuesday.prepareFromString(filterOpenhoursArray.length > 1 ? filterOpenhoursArray[1] : "");
				toilet.openHours.wednesday.prepareFromString(filterOpenhoursArray.length > 2 ? filterOpenhoursArray[2] : "");
				toilet.openHours.thursday.prepareFromString(filterOpenhoursArray.length > 3 ? filterOpenhoursArray[3] : "");
				toilet.openHours.friday.prepareFromString(filterOpenhoursArray.length > 4 ? filterOpenhoursArray[4] : "");
				toilet.openHours.saturday.prepareFromString(filterOpenhoursArray.length > 5 ? filterOpenhoursArray[5] : "");
				toilet.openHours.sunday.prepareFromString(filterOpenhoursArray.length > 6 ? filterOpenhoursArray[6] : "");
			}
			else{
				// Without an opening-hours entry the toilet gets a fresh WeeklyOpenHours rather
				// than any per-day parsing.
				toilet.openHours = new WeeklyOpenHours();
			}
			
			result.add(toilet);
			i++;
		}
		return result;
	}

	@Override
	public List<Country> getCountries() throws ConnectionFailedException,
			XmlPullParserException, IOException {
		String result = ConnectionUtil.doRequest(ConnectionUtil
				.prepareQuery(PhpScriptNames.LIST_OF_COUNTRIES,
						createEntry("language", languageCode)));
		// The countries reply is JSON, not XML, and the list is taken from the wrapper's array
		// field.
		return gson.fromJson(result, ListOfCountryWrapper.class).array;
	}

	@Override
	public List<City> getCitiesByCountry(String country)
			throws ConnectionFailedException, XmlPullParserException, IOException {
		List<City> result = new ArrayList<City>();
		final XmlPullParser parser = ConnectionUtil.getParserForConnection(ConnectionUtil
				.prepareQuery(PhpScriptNames.LIST_OF_CITIES,
						createEntry("language", languageCode),
						createEntry("country", country)));
		// City names and toilet counts arrive as two parallel arrays and are paired by index, the
		// same way as in getToilets.
		List<String> citiesName = null;
		List<String> citiesToiletsCount = null;
		parser.nextTag();
		parser.next(); //go to first child
		parser.next(); //skip strik tag
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
			if (parser.getName().equals(XML_KEY)) {
				String keyContent = XmlUtils.readTag(parser, XML_KEY);
				if("cities".equals(keyContent)){
					citiesName = XmlUtils.readArray(parser);
				} else if("count".equals(keyContent)){
					citiesToiletsCount = XmlUtils.readArray(parser);
				} else {
					XmlUtils.skip(parser);
				}
			} else {
				XmlUtils.skip(parser);
			}
		}
		
		int i=0;
		while (citiesName != null && i < citiesName.size()) {
			City city = new City();
			city.name = citiesName.get(i);
			// A city with no matching count entry gets "0".
			city.toiletCount = citiesToiletsCount != null && citiesToiletsCount.size() > i ? citiesToiletsCount.get(i) : "0";
			result.add(city);
			i++;
		}
		return result;
	}

	@Override
	public List<Toilet> getToiletsByCity(String city, String country)
			throws ConnectionFailedException, XmlPullParserException, IOException {
		List<Toilet> result = new ArrayList<Toilet>();
		final XmlPullParser parser = ConnectionUtil.getParserForConnection(ConnectionUtil
				.prepareQuery(PhpScriptNames.PINS_OF_CITY,
						createEntry("language", languageCode),
						createEntry("country", country),
						createEntry("city", city)));
		
		return getToilets(parser, result);
	}
	
	@Override
	public boolean reportToilet(SendableToilet toilet)
			throws ConnectionFailedException {
		// The toilet is sent as a JSON body while the language goes in the query; the reply body
		// is not read, so true comes back whenever the request does not throw.
		ConnectionUtil
				.doRequest(ConnectionUtil.prepareQuery(PhpScriptNames.EDIT_TOILET,
						createEntry("language", languageCode)), gson.toJson(toilet));
		return true;
	}

	@Override
	public boolean sendFeedback(String feedback)
			throws ConnectionFailedException {
		// The feedback text is sent Base64-encoded as the request body; Base64.DEFAULT inserts
		// line breaks in long output.
		ConnectionUtil.doRequest(ConnectionUtil.prepareQuery(PhpScriptNames.FEEDBACK), Base64.encodeToString(feedback.getBytes(), Base64.DEFAULT));
		return true;
	}

	@Override
	public List<Comment> createComment(Comment comment, Toilet toilet)
			throws ConnectionFailedException {
		String queryString = ConnectionUtil.prepareQuery(PhpScriptNames.ADD_COMMENT);
		// Changes the caller's comment object: its language and id are overwritten before it is
		// serialised.
		comment.language = languageCode;
		comment.id = toilet.id;
		// The server replies with the toilet's comment list, which is decoded the same way as in
		// getCommentsByToilet.
		return getComments(ConnectionUtil.doRequest(queryString, gson.toJson(comment)));
	}

	@Override
	public boolean changeToiletData(Toilet toilet)
			throws ConnectionFailedException, XmlPullParserException {
			
			// Every field goes as a query entry; flags are sent as the number from toInteger and
			// opening hours as each day's toString form.
			final XmlPullParser parser = ConnectionUtil.getParserForConnection(ConnectionUtil
					.prepareQuery(PhpScriptNames.EDIT_TOILET,
							createEntry("id", toilet.id),
							createEntry("name", toilet.name),
							createEntry("public", toilet.isPublic ? "1" : "0"),
							createEntry("strasse", toilet.street),
							createEntry("plz", toilet.postcode),
							createEntry("ort", toilet.city),
							createEntry("land", toilet.country),
							createEntry("language", languageCode),
							createEntry("koord_lat", toilet.latitude),
							createEntry("koord_long", toilet.longitude),
							createEntry("time_mo", toilet.openHours.monday.toString()),
							createEntry("time_di", toilet.openHours.tuesday.toString()),
							createEntry("time_mi", toilet.openHours.wednesday.toString()),
							createEntry("time_do", toilet.openHours.thursday.toString()),
							createEntry("time_fr", toilet.openHours.friday.toString()),
							createEntry("time_sa", toilet.openHours.saturday.toString()),
							createEntry("time_so", toilet.openHours.sunday.toString()),
							createEntry("eurokey", "" + toilet.isEuroKeyRequired.toInteger()),
							createEntry("emergency", "" + toilet.emergencyCallAvailable.toInteger()),
							createEntry("autom_door", "" + toilet.automaticDoor.toInteger()),
							createEntry("erolli", "" + toilet.electricWheelChair.toInteger())));
		
		// The returned parser is not read, so true means only that opening the connection did not
		// throw.
		return true;
	}

	@Override
	public boolean rateToilet(Toilet toilet, ToiletRating rating)
			throws ConnectionFailedException {
		String queryString = ConnectionUtil.prepareQuery(PhpScriptNames.RATING);
		// Sets the rating's id to the toilet's id on the caller's object before it is sent as
		// JSON.
		rating.id = toilet.id;
		ConnectionUtil.doRequest(queryString, gson.toJson(rating));
		return true;
	}

	@Override
	public List<Comment> getCommentsByToilet(Toilet toilet, int page) throws ConnectionFailedException {
		String queryString = ConnectionUtil.prepareQuery(PhpScriptNames.GET_COMMENTS,
				createEntry("language", languageCode),
				createEntry("id", toilet.id),
				createEntry("index", "" + page));
		// The page number is sent as "index" and the reply is decoded through getComments.
		return getComments(ConnectionUtil.doRequest(queryString));
		
	}

	/**
	 * Parses the JSON reply into a CommentWrapper, then rewrites each comment in place: the text
	 * is decoded from Base64 into a UTF-8 string and the date is reformatted by DateUtil.
	 */
	private List<Comment> getComments(String json) {
		CommentWrapper commentWrapper = gson.fromJson(json, CommentWrapper.class);
		for (Comment comment : commentWrapper.array) {
			try {
				// Decoding happens before the date is changed, so if the UTF-8 conversion throws,
				// that comment keeps both its raw text and its raw date.
				comment.comment = new String(Base64.decode(comment.comment,
						Base64.DEFAULT), "UTF-8");
				comment.date = DateUtil.creationDateToString(comment.date);
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return commentWrapper.array;
	}
	
	@Override
	public Toilet getToiletDetails(String idDetails) throws ConnectionFailedException,
			XmlPullParserException, IOException {
        
		// Both values come from the private preferences file, opened with mode 0, and default to
		// "" when the key is absent; they are forwarded unchanged as the data and signature
		// entries.
		String data = mContext.getSharedPreferences("SHARED_PREF_NAME", 0).getString("DATA", "");
		String signature = mContext.getSharedPreferences("SHARED_PREF_NAME", 0).getString("SIG", "");
        return getToiletDetails(idDetails, data, signature);
	}
	
	/**
	 * Only the "details" key is used; its array is mapped onto a new Toilet by position in
	 * prepareToiletDetails.
	 */
	private Toilet getToiletDetails(String idDetails, String data, String signature)
			throws ConnectionFailedException, XmlPullParserException, IOException {
		Toilet toilet = new Toilet();
		final XmlPullParser parser = ConnectionUtil
				.getParserForConnection(ConnectionUtil.prepareQuery(
						PhpScriptNames.TOILET_DETAILS,
						createEntry("language", languageCode),
						createEntry("id_details", idDetails),
						createEntry("data", data),
						createEntry("signature", signature)));
		List<String> toiletDetails = null;
		parser.nextTag();
		parser.next(); // go to first child
		parser.next(); // skip strik tag
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals(XML_KEY)) {
				String keyContent = XmlUtils.readTag(parser, XML_KEY);
				if ("details".equals(keyContent)) {
					toiletDetails = XmlUtils.readArray(parser);
				} else {
					XmlUtils.skip(parser);
				}
			} else {
				XmlUtils.skip(parser);
			}
		}
		// A reply with no details array ends in an exception instead of a Toilet left at its
		// defaults.
		if (toiletDetails == null) {
			throw new XmlPullParserException("no details for " + idDetails, parser, null);
		}

		prepareToiletDetails(toilet, toiletDetails);

		return toilet;
	}

	@Override
	public void setLocale(Locale locale) {
		this.currentLocale = locale;
		// Example: a German locale gives "de", which is then sent as the language in later
		// requests.
		languageCode = locale.getLanguage();
	}

	@Override
	public Boolean deleteToilet(SendableToilet toilet)
			throws ConnectionFailedException {
		// Sends the same edit request as reportToilet; the content of the SendableToilet alone is
		// what tells the two apart.
		return reportToilet(toilet);
	}
	
	/**
	 * Maps entry i of the details array to the ToiletDetails constant with ordinal i, so changing
	 * the order of that enum changes which field each value fills. More entries than constants
	 * throws ArrayIndexOutOfBoundsException; fewer leaves the remaining fields as Toilet set them.
	 */
	private void prepareToiletDetails(Toilet toilet,
			List<String> toiletDetails) {
		/*
		 * Note: the order is very important!  Do not change!
		 */
		for (int i = 0; i < toiletDetails.size(); i++) {
			final String value = toiletDetails.get(i);
			switch (Toilet.ToiletDetails.values()[i]) {
			case ID:
				toilet.id = value;
				break;
			case NAME:
				toilet.name = value;
				break;
			case PUBLIC:
				toilet.isPublic = "1".equals(value);
				break;
			case LATITUDE:
				toilet.latitude = value;
				break;
			case LONGITUDE:
				toilet.longitude = value;
				break;
			case TIME_MON:
				toilet.openHours.monday.prepareFromString(value);
				break;
			case TIME_TUE:
				toilet.openHours.tuesday.prepareFromString(value);
				break;
			case TIME_WED:
				toilet.openHours.wednesday.prepareFromString(value);
				break;
			case TIME_THU:
				toilet.openHours.thursday.prepareFromString(value);
				break;
			case TIME_FRI:
				toilet.openHours.friday.prepareFromString(value);
				break;
			case TIME_SAT:
				toilet.openHours.saturday.prepareFromString(value);
				break;
			case TIME_SUN:
				toilet.openHours.sunday.prepareFromString(value);
				break;
			case EUROKEY:
				toilet.isEuroKeyRequired = ExtBoolean.fromString(value);
				break;
			case EMERGENCY:
				toilet.emergencyCallAvailable = ExtBoolean.fromString(value);
				break;
			case AUTODOOR:
				toilet.automaticDoor = ExtBoolean.fromString(value);
				break;
			case E_WHEEL_CHAIR:
				toilet.electricWheelChair = ExtBoolean.fromString(value);
				break;
			case DESCRIPTION:
				toilet.description = value;
				break;
			case DATE_CREATED:
				toilet.dateCreated = value;
				break;
			case REDACTION_CHECK:
				toilet.redactionCheck = "1".equals(value);
				break;
			case RATING_ACCESSIBILITY:
				// The rating values are parsed as numbers, so an empty or non-numeric entry here
				// throws NumberFormatException and no Toilet is returned.
				toilet.rating.accessibility = Float.parseFloat(value);
				break;
			case RATING_CLEANLINESS:
				toilet.rating.clean = Float.parseFloat(value);
				break;
			case RATING_EQUIPMENT:
				toilet.rating.equipment = Float.parseFloat(value);
				break;
			case RATING_FINDABILITY:
				toilet.rating.findability = Float.parseFloat(value);
				break;
			case RATING_COUNT:
				toilet.rating.count = Long.parseLong(value);
				break;
			case RATING_AVG:
				toilet.rating.avg = Float.parseFloat(value);
				break;
			case DATE_EDITED:
				toilet.dateEdited = value;
				break;
			case ADDRESS_LINES:
				toilet.addressLines = value;
				break;
			}
		}
	}

	@Override
	public Locale getLocale() {
		// Returns the locale last passed to setLocale, whose language is the one sent with
		// requests.
		return currentLocale;
	}

}
