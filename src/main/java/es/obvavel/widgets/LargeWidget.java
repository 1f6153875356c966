/*
 * Large weather widget; every behaviour comes from WeatherWidget.
 */
package es.obvavel.widgets;

public class LargeWidget extends WeatherWidget {}
