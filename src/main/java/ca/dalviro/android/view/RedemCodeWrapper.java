/*
 * Carries the outcome of a redemption from the IO thread to the main thread: start and end date
 * strings on success, or an error message with both dates null.
 */
package ca.dalviro.android.view;

class RedemCodeWrapper {

    private final String startDateString;
    private final String endDateString;
    private final String errorMessage;

    RedemCodeWrapper(String startDateString, String endDateString, String errorMessage) {
        this.startDateString = startDateString;
        this.endDateString = endDateString;
        this.errorMessage=errorMessage;
    }

    String getStartDateString() {
        return startDateString;
    }

    String getEndDateString() {
        return endDateString;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
