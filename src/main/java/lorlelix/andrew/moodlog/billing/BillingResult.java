package lorlelix.andrew.moodlog.billing;

/**
 * Represents the result of an in-app billing operation.
 * A BillingResult is not necessarily an error -- check {@link #isFailure()}.
 */
public class BillingResult {
	int responseCode;
    String message;
    /**
     * A null, empty or whitespace-only message is replaced by the code's description alone;
     * otherwise the description is appended, as "msg (response: desc)".
     */
    public BillingResult(int response, String message) {
        responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    
    /** Returns the message describing this result. */
    public String getMessage() { return message; }
    
    /** Returns the response code. */
    public int getResponseCode() { return responseCode; }
    
    /** Returns whether this result represents a failure. */
    public boolean isFailure() { return !isSuccess(); }
    
    /** Returns whether the result represents success. */
    public boolean isSuccess() { return responseCode == 0; }
    
    /**
     * The "IabResult: " prefix is kept as is, even though the class is BillingResult.
     */
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
