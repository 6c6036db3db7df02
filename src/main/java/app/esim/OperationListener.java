package app.esim;

/**
 * Receives progress, success and failure reports for an eSIM operation.
 */
public interface OperationListener {
    void onFailure(String message, int errorCode, String detail);

    void onProgress(int progress);

    void onSuccess();
}
