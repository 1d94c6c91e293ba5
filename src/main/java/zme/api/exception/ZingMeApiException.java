/*
 * Carries an API error's code, type and message, and toString formats them as code: type: message.
 */
package zme.api.exception;

public class ZingMeApiException extends Exception {

    private static final long serialVersionUID = 1L;
    private String code;
    private String type;
    private String message;

    public ZingMeApiException(String code, String type, String message, Throwable ex) {
        super(message, ex);
        this.code = code;
        this.type = type;
        this.message = message;
    }

    public ZingMeApiException(String code, String message, Throwable ex) {
        super(message, ex);
        this.code = code;
        this.message = message;
        this.type = "";
    }

    public ZingMeApiException(String code, String type, String message) {
        super(message);
        this.code = code;
        this.message = message;
        this.type = type;
    }
    
    /**
     * Leaves code and type null, so toString renders them as null and N/A.
     */
    public ZingMeApiException(String message) {
        super(message);
        this.message = message;
    }

    public String getErrorType() {
        return this.type;
    }

    public String getErrorMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // A null or empty type prints as N/A; for example code -1, type parse and message bad give
        // -1: parse: bad, while an empty type gives -1: N/A: bad.
        String errorType = (this.type != null && !this.type.equals("")) ? this.type : "N/A";
        return this.code + ": " + errorType + ": " + this.message;
    }
}
