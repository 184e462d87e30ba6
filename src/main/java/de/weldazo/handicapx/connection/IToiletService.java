package de.weldazo.handicapx.connection;

import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.objects.Comment;
import de.weldazo.handicapx.objects.Country;
import de.weldazo.handicapx.objects.SendableToilet;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletRating;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This interface defines the required elements of a toilet finder service in order to work properly.
 */
public interface IToiletService {

    /**
     * Gets all the countries in which are HandicapX toilets located.
     *
     * @return A list of all countries wherein a HandicapX toilet is located in.
     */
    public List<Country> getCountries() throws ConnectionFailedException, XmlPullParserException, IOException;

    /**
     * Gets a list of ALL cities in the given country that have HandicapX toilets.
     *
     * @param country the country the user is currently located in
     * @return A list of all cities accessible from the device, that have HandicapX toilets in them, in the given country.
     */
    public List<City> getCitiesByCountry(String country) throws ConnectionFailedException, XmlPullParserException, IOException;

    /**
     * Get a list of all toilets in a certain city in a certain country.
     *
     * @param city    city the user is currently located in.
     * @param country country the user is currently located in.
     * @return A list of all toilets in the given city.
     */
    public List<Toilet> getToiletsByCity(String city, String country) throws ConnectionFailedException, XmlPullParserException, IOException;

    /**
     * Gets a list of all toilets nearby the current location.
     *
     * @param latitude  the latitude of the current location
     * @param longitude the longitude of the current location
     * @return A list of all toilets near the current location.
     */
    public List<Toilet> getToiletsNearBy(double latitude, double longitude) throws ConnectionFailedException, XmlPullParserException, IOException;

    /**
     * This method gets a Rectangular Box of toilets nearby the current location.
     *
     * @return A list of all toilets near the current location that are contained in the rectangle.
     */
    public List<Toilet> getToiletsNearByRectangle(double minlatitude, double minlongitude, double maxlatitude, double maxlongitude) throws ConnectionFailedException, XmlPullParserException, IOException;

    /**
     * This method gets the details of a given toilet.
     *
     * @param id the id of the toilet requested
     * @return the toilet objects with the given id
     */
    public Toilet getToiletDetails(String id) throws ConnectionFailedException, XmlPullParserException, IOException;

    /**
     * This method determines the total count of toilets.
     *
     * @return the total count of toilets from the server
     */
    public Long getAllToiletsCount() throws ConnectionFailedException, XmlPullParserException, IOException;


    /**
     * This method changes the given toilets properties, which have to be determined when creating the toilet, over the form.
     *
     * @param toilet the new properties
     * @return true on success, false otherwise
     */
    public boolean changeToiletData(Toilet toilet) throws ConnectionFailedException, XmlPullParserException;

    /**
     * This method reports a toilet, that is deleted/did not work over the www.
     *
     * @param toilet the toilet we want to report
     * @return true on success, false otherwise
     */
    public boolean reportToilet(SendableToilet toilet) throws ConnectionFailedException;

    /**
     * This method deletes a toilet from the www.
     *
     * @param toilet the toilet we want to delete
     * @return true on success, false otherwise
     */
    public Boolean deleteToilet(SendableToilet toilet) throws ConnectionFailedException;

    /**
     * This method makes it possible to rate a toilet.
     *
     * @param rating the given rating
     * @return true on success, false otherwise
     */
    public boolean rateToilet(Toilet toilet, ToiletRating rating) throws ConnectionFailedException;

    /**
     * This features retrieves all comments for a given toilet.
     *
     * @param toilet     the toilet for which we want to get the comments
     * @param pageNumber the number of the page we want to retrieve from the server
     * @return the comments for the toilet
     */
    public List<Comment> getCommentsByToilet(Toilet toilet, final int pageNumber) throws ConnectionFailedException;

    /**
     * This method lets the user enter a comment for a given toilet.
     *
     * @param comment the comment to send
     * @param toilet  the toilet we want to comment
     * @return the new list of comments.
     */
    public List<Comment> createComment(Comment comment, Toilet toilet) throws ConnectionFailedException;


    /**
     * This method sends a feedback message to the server.
     *
     * @param message the message to send
     * @return true if successfully sent, false otherwise
     */
    public boolean sendFeedback(String message) throws ConnectionFailedException;

    /**
     * Sets the locale this service uses.
     */
    public void setLocale(Locale locale);

    /**
     * Returns the locale last set on this service.
     */
    public Locale getLocale();
}
