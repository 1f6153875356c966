/*
 * Small forecast widget; render detects this class and draws SMALL artwork.
 */
package es.obvavel.widgets;

public class ForecastSmallWidget extends ForecastMediumWidget {}
