/*
 * Immutable reply object whose three fields Gson maps from the JSON keys Errors, Result and
 * IsSuccess through @SerializedName, or that the constructor fills directly. The fields are boxed
 * types, so each getter can return null.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

public class ConfirmDownloadResponse {

    @SerializedName("Errors")
    private final ErrorsObject errors;

    @SerializedName("Result")
    private final Integer result;

    @SerializedName("IsSuccess")
    private final Boolean isSuccess;

    public ConfirmDownloadResponse(ErrorsObject errors, Integer result, Boolean isSuccess) {
        this.errors = errors;
        this.result = result;
        this.isSuccess = isSuccess;
    }

    public ErrorsObject getErrors() {
        return errors;
    }

    public Integer getResult() {
        return result;
    }

    public Boolean getSuccess() {
        return isSuccess;
    }
}
