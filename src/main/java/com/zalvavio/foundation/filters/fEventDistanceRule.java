/*
 * A rule that measures the distance from a fixed point to the event's "latitude" and "longitude"
 * fields. That distance is compared with myDistance under the operator code, and doNegate inverts
 * the outcome. The conversion, the distance and the comparison all go through
 * fEventNumericFilters. Unlike fDistanceOperation, missing coordinates do not yield null: they
 * make the rule pass unless negated.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fEventDistanceRule extends fEventRule
{
        private double myDistance;
        private double myLat;
        private double myLong;
        private char myUnit;
        private int myOperation;

        /**
         * Same field names as fDistanceOperation, shared by all instances.
         */
        private static String myLatKey = "latitude";
        private static String myLongKey = "longitude";

        private final boolean doNegate;

        public fEventDistanceRule(
                        double lat,
                        double lng,
                        char unit,
                        double distance,
                        int operation,
                        boolean negate)
        {
                super();
                myDistance = distance;
                myLat = lat;
                myLong = lng;
                myUnit = unit;
                myOperation = operation;
                doNegate = negate;
        }

        public boolean compareTo(fRule rule)
        {
                return false;
        }

        public boolean isMatch(String key, fEventDictionary dict, byte[] data)
        {
                // Returns true before negation is considered.
                if (dict == null)
                        return true;
                Object latObj = fEventRule.getObject(dict, myLatKey);
                Object longObj = fEventRule.getObject(dict, myLongKey);

                // Missing coordinates count as a match, and as a non-match when negated.
                if (latObj == null || longObj == null)
                        return !doNegate;

                double lat =  fEventNumericFilters.convertToDouble(latObj);
                double longitude = fEventNumericFilters.convertToDouble(longObj);

                double dist = fEventNumericFilters.distance(myLat, myLong, lat, longitude, myUnit);
                // For example, a computed distance of 12 against myDistance 10 under a
                // greater-than operator gives true, and false when negated.
                boolean ret = fEventNumericFilters.compare(dist, myDistance, myOperation);
                if (doNegate)
                        return !ret;
                else return ret;
        }

        /**
         * Shows only the operator and threshold. The center point and unit are not printed, and an
         * unlisted code adds no operator text.
         */
        public String toString(int tab)
        {
                String ret = "";
                switch (myOperation)
                {
                        case ( 13):
                                ret += " > ";
                                break;
                        case ( 11):
                                ret += " < ";
                                break;
                        case ( 14):
                                ret += " >= ";
                                break;
                        case ( 12):
                                ret += " <= ";
                                break;
                        case ( 10):
                                ret += " == ";
                                break;
                        case ( 15):
                                ret += " != ";
                                break;
                }
                ret += myDistance + "";
                ret += "\n";
                return ret;
        }
}
