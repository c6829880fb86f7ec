/*
 * Carries an error count and message text read from JSON. Gson's SerializedName maps the keys
 * "ErrorsNumber" and "MessagesString" onto two immutable fields.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

public class ErrorsObject {

    /**
     * Boxed Integer, so a missing count stays null rather than 0.
     */
    @SerializedName("ErrorsNumber")
    private final Integer errorsNumber;
    @SerializedName("MessagesString")
    private final String messagesString;



    public ErrorsObject(Integer errorsNumber, String messagesString) {
        this.errorsNumber = errorsNumber;
        this.messagesString = messagesString;
    }

    public Integer getErrorsNumber() {
        return errorsNumber;
    }

    public String getMessagesString() {
        return messagesString;
    }

}
