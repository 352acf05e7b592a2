package qiku.xtime.logic.location;

import qiku.xtime.logic.c.WeatherProviderFactory;

/**
 * The name the elder-mode screen uses for the weather provider factory; the same factory.
 */
public class LocationProviderFactory extends WeatherProviderFactory {
}
