/*
 * Adds nothing to ForecastMediumWidget; all its behaviour comes from that superclass.
 */
package es.obvavel.widgets;

public class ForecastLargeWidget extends ForecastMediumWidget {}
