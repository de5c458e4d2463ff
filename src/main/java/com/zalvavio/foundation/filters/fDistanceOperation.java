/*
 * Produces, as a Double, the distance from a fixed point to the event's "latitude" and "longitude"
 * fields, in the unit given by myUnit. The field values are turned into doubles by
 * fEventNumericFilters.convertToDouble, and the distance comes from fEventNumericFilters.distance.
 * It returns null when there is no dictionary or either field is missing. fArithmeticRule then
 * treats that as a failed comparison.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fDistanceOperation implements fOperation
{
        private double myLat;
        private double myLong;
        private char myUnit;
        /**
         * Field names are fixed and shared by all instances. fEventDistanceRule reads the same two
         * names.
         */
        private static String myLatKey = "latitude";
        private static String myLongKey = "longitude";

        public fDistanceOperation(double lat, double lng, char unit)
        {
                myLat = lat;
                myLong = lng;
                myUnit = unit;
        }

        public Object getValue(String key, fEventDictionary dict, byte[] data)
        {
                if (dict == null)
                        return null;
                Object latV = fEventRule.getObject(dict, myLatKey);
                Object lngV = fEventRule.getObject(dict, myLongKey);

                if (latV == null || lngV == null)
                        return null;

                double foundLat =  fEventNumericFilters.convertToDouble(latV);
                double foundLong = fEventNumericFilters.convertToDouble(lngV);

                return new Double(fEventNumericFilters.distance(
                                                myLat,
                                                myLong,
                                                foundLat,
                                                foundLong,
                                                myUnit));
        }
}
