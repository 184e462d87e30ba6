/*
 * Lets Gson read and write ToiletFilter values polymorphically. On reading, the "filterType"
 * string in each JSON object picks the concrete filter class that the context builds. On writing,
 * the value's runtime class is serialized, so the subclass's own fields reach the output.
 */
package de.weldazo.handicapx.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import de.weldazo.handicapx.objects.ToiletFilter
import de.weldazo.handicapx.objects.ToiletFilter.AutomaticDoorFilter
import de.weldazo.handicapx.objects.ToiletFilter.ElectricWheelChairFilter
import de.weldazo.handicapx.objects.ToiletFilter.EmergencyCallFilter
import de.weldazo.handicapx.objects.ToiletFilter.EuroKeyRequiredFilter
import de.weldazo.handicapx.objects.ToiletFilter.FilterType
import de.weldazo.handicapx.objects.ToiletFilter.OpenHoursFilter
import de.weldazo.handicapx.objects.ToiletFilter.PublicToiletFilter
import java.lang.reflect.Type

class ToiletFilterTypeAdapter : JsonDeserializer<ToiletFilter>, JsonSerializer<ToiletFilter> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ToiletFilter {
        // valueOf throws IllegalArgumentException for an unknown name, and a missing "filterType"
        // field makes get return null, so getAsString fails.
        val type = FilterType.valueOf(json.getAsJsonObject().get("filterType").getAsString())
        // Used as an expression without else, this when must cover every FilterType constant; a
        // new constant will not compile until it gets a branch here.
        return when (type) {
            FilterType.PUBLIC -> context.deserialize(json, PublicToiletFilter::class.java)
            FilterType.EURO_KEY -> context.deserialize(json, EuroKeyRequiredFilter::class.java)
            FilterType.AUTOMATIC_DOOR -> context.deserialize(json, AutomaticDoorFilter::class.java)
            FilterType.EMERGENCY_CALL -> context.deserialize(json, EmergencyCallFilter::class.java)
            FilterType.ELECTRIC_WHEELCHAIR -> context.deserialize(json, ElectricWheelChairFilter::class.java)
            FilterType.OPEN_HOURS -> context.deserialize(json, OpenHoursFilter::class.java)
        }
    }

    override fun serialize(src: ToiletFilter, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Passing src.javaClass instead of typeOfSrc makes Gson write the concrete subclass's
        // fields.
        return context.serialize(src, src.javaClass)
    }

}
