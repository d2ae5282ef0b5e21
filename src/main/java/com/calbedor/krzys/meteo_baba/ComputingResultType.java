/*
 * Labels for the readings and the predicted classes; LocationService uses the first three names as
 * broadcast extra keys.
 */
package com.calbedor.krzys.meteo_baba;

public enum ComputingResultType {
    TEMPERATURE, HUMIDITY, PRESSURE, PROBABILITY_RESULT, SNOW, RAIN, FOG, DRY
}
