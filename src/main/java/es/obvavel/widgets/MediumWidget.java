/*
 * Medium weather widget; every behaviour comes from WeatherWidget.
 */
package es.obvavel.widgets;

public class MediumWidget extends WeatherWidget {}
