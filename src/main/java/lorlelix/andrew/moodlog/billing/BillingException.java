/*
 * Checked exception for billing failures, carrying an optional message but no response code.
 */
package lorlelix.andrew.moodlog.billing;

public class BillingException extends Exception {
	private static final long serialVersionUID = 1L;

    public BillingException() {
    }

    public BillingException(String message) {
        super(message);
    }
}
