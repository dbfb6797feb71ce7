package lorlelix.andrew.moodlog.billing;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * BillingResult (an error). To get the result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
public class IabException extends Exception {
	/**
	 * Never null once constructed, because a null result fails at r.getMessage() before this field
	 * is set.
	 */
	BillingResult result;

    public IabException(BillingResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }
    /**
     * The exception message is the result's message, so getMessage() and getResult().getMessage()
     * return the same text; cause may be null.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the result (error) that this exception signals. */
    public BillingResult getResult() { return result; }
}
