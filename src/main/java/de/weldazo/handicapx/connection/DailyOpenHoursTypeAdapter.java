/*
 * Makes Gson write a DailyOpenHours as one JSON string taken from its toString() value instead of
 * an object of its fields. Only serialization is handled here.
 */
package de.weldazo.handicapx.connection;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.weldazo.handicapx.objects.DailyOpenHours;

import java.lang.reflect.Type;

public class DailyOpenHoursTypeAdapter implements JsonSerializer<DailyOpenHours> {

  @Override
  public JsonElement serialize(DailyOpenHours src, Type typeOfSrc, JsonSerializationContext context) {
    return new JsonPrimitive(src.toString());
  }

}
