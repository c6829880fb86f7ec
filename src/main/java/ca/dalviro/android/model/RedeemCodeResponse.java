/*
 * Gson maps a redeem-code JSON reply into this immutable pair: an errors object and a result
 * object.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

public class RedeemCodeResponse {
    /**
     * SerializedName binds the capitalized JSON key "Errors" to this lowercase field.
     */
    @SerializedName("Errors")
    private final ErrorsObject errors;
    @SerializedName("Result")
    private final RedeemResponseResult result;

    public RedeemCodeResponse(ErrorsObject errors, RedeemResponseResult result) {
        this.errors = errors;
        this.result = result;
    }

    public ErrorsObject getErrors() {
        return errors;
    }

    public RedeemResponseResult getResult() {
        return result;
    }
}
