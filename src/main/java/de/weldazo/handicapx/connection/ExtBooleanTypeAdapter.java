/*
 * Makes Gson write an ExtBoolean as a JSON number taken from its toInteger() value instead of a
 * nested object. Reading it back is not handled here.
 */
package de.weldazo.handicapx.connection;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.weldazo.handicapx.objects.ExtBoolean;

import java.lang.reflect.Type;

public class ExtBooleanTypeAdapter implements JsonSerializer<ExtBoolean> {

  @Override
  public JsonElement serialize(final ExtBoolean src, final Type typeOfSrc, final JsonSerializationContext context) {
    return new JsonPrimitive(src.toInteger());
  }
}
