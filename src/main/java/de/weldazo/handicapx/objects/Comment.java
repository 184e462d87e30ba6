/*
 * Plain data holder for one comment with its id, text, language and date.
 */
package de.weldazo.handicapx.objects;

public class Comment {
    public String id;
    public String comment;
    public String language;
    public String date;
}
