/*
 * Decides whether a Toilet passes a user's filter choices, with each nested data class fixing its
 * FilterType through the base constructor and checking one toilet property in matches. The public
 * and open-hours filters narrow results only when a restricting option is set. The three-flag
 * filters pass a toilet only when the flag for its ExtBoolean value is set. Being Serializable
 * lets filter objects be written out as serialized data.
 */
package de.weldazo.handicapx.objects

import java.io.Serializable

abstract class ToiletFilter(val filterType: FilterType) : Serializable {


    /**
     * Each value belongs to one nested filter class, so filterType tells which kind of filter an
     * instance is.
     */
    enum class FilterType {
        PUBLIC,
        EURO_KEY,
        AUTOMATIC_DOOR,
        EMERGENCY_CALL,
        ELECTRIC_WHEELCHAIR,
        OPEN_HOURS
    }

    /**
     * Returns true when the toilet should be kept under this filter's settings.
     */
    abstract fun matches(toilet: Toilet): Boolean

    data class PublicToiletFilter(val public: Boolean, val nonPublic: Boolean) : ToiletFilter(FilterType.PUBLIC) {
        override fun matches(toilet: Toilet): Boolean {
            // Only one of the two options selected restricts the result; otherwise every toilet passes
            if (public && !nonPublic) {
                return toilet.isPublic
            }
            // Reached when both options, neither option or only nonPublic is set; for example,
            // public=false and nonPublic=true reduces to !toilet.isPublic, so only non-public
            // toilets pass.
            return public || !nonPublic || !toilet.isPublic
        }
    }

    data class OpenHoursFilter(val isOpenNow: Boolean) : ToiletFilter(FilterType.OPEN_HOURS) {
        override fun matches(toilet: Toilet): Boolean {
            // With isOpenNow false every toilet passes, and only when it is true is the toilet's
            // current opening state checked.
            return !isOpenNow || toilet.isOpenNow()
        }

    }

    data class EuroKeyRequiredFilter(
            val isEuroKeyRequiredTrue: Boolean,
            val isEuroKeyRequiredFalse: Boolean,
            val isEuroKeyRequiredUnknown: Boolean) : ToiletFilter(FilterType.EURO_KEY) {
        override fun matches(toilet: Toilet): Boolean {
            // Pairs each flag with the ExtBoolean value it admits, and a toilet passes if its
            // isEuroKeyRequired equals a value whose flag is set, so with all three flags false no
            // toilet passes.
            return listOf(
                    Pair(isEuroKeyRequiredTrue, ExtBoolean.TRUE),
                    Pair(isEuroKeyRequiredFalse, ExtBoolean.FALSE),
                    Pair(isEuroKeyRequiredUnknown, ExtBoolean.UNKNOWN)
            ).any { pair ->
                pair.first && toilet.isEuroKeyRequired == pair.second
            }
        }

    }


    data class AutomaticDoorFilter(
            val isAutomaticDoorTrue: Boolean,
            val isAutomaticDoorFalse: Boolean,
            val isAutomaticDoorUnknown: Boolean
    ) : ToiletFilter(FilterType.AUTOMATIC_DOOR) {
        override fun matches(toilet: Toilet): Boolean {
            // Uses the same flag-to-value matching as the Euro key filter, applied to
            // automaticDoor.
            return listOf(
                    Pair(isAutomaticDoorTrue, ExtBoolean.TRUE),
                    Pair(isAutomaticDoorFalse, ExtBoolean.FALSE),
                    Pair(isAutomaticDoorUnknown, ExtBoolean.UNKNOWN)
            ).any { pair ->
                pair.first && toilet.automaticDoor == pair.second
            }
        }
    }

    data class ElectricWheelChairFilter(
            val isElectricWheelChairTrue: Boolean,
            val isElectricWheelChairFalse: Boolean,
            val isElectricWheelChairUnknown: Boolean) : ToiletFilter(FilterType.ELECTRIC_WHEELCHAIR) {
        override fun matches(toilet: Toilet): Boolean {
            // Uses the same flag-to-value matching, applied to electricWheelChair.
            return listOf(
                    Pair(isElectricWheelChairTrue, ExtBoolean.TRUE),
                    Pair(isElectricWheelChairFalse, ExtBoolean.FALSE),
                    Pair(isElectricWheelChairUnknown, ExtBoolean.UNKNOWN)
            ).any { pair ->
                pair.first && toilet.electricWheelChair == pair.second
            }
        }
    }

    data class EmergencyCallFilter(
            val isEmergencyCallTrue: Boolean,
            val isEmergencyCallFalse: Boolean,
            val isEmergencyCallUnknown: Boolean
    ) : ToiletFilter(FilterType.EMERGENCY_CALL) {
        override fun matches(toilet: Toilet): Boolean {
            // Uses the same flag-to-value matching, applied to emergencyCallAvailable.
            return listOf(
                    Pair(isEmergencyCallTrue, ExtBoolean.TRUE),
                    Pair(isEmergencyCallFalse, ExtBoolean.FALSE),
                    Pair(isEmergencyCallUnknown, ExtBoolean.UNKNOWN)
            ).any { pair ->
                pair.first && toilet.emergencyCallAvailable == pair.second
            }
        }
    }
}
