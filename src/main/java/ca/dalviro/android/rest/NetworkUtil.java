/*
 * Holds the shared base URL constant for the REST API.
 */
package ca.dalviro.android.rest;

public final class  NetworkUtil {

    public static final String baseUrl = "https://ereaderapi.example/api/";

}
