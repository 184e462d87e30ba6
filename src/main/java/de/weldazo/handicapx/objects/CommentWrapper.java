/*
 * Wraps a list of Comment objects in the single field array.
 */
package de.weldazo.handicapx.objects;

import java.util.List;

public class CommentWrapper {
    public List<Comment> array;
}
