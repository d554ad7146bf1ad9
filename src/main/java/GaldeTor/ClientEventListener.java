package GaldeTor;

/**
 * This interface declares the callbacks a client component raises.
 */
public interface ClientEventListener {

    void onConnectionStatus(String connectionEvent, int statusCode, String description);

    void onStatusCode(int statusCode);

    void onNotice(int noticeCode, String noticeText);

    void onNamedValue(String name, String value);

    /**
     * Arrays passed by reference, like flags and certAccept, let the listener write values back
     * that the caller can then read.
     */
    void onFlags(String errorMessage, boolean[] flags);

    void onHeader(String fileName, String contentType, String byteNumber);

    void onFooter(String title, String imagePath, String className);

    /**
     * videoArrayLength is a long, unlike the int status codes elsewhere.
     */
    void onRecord(String postTitle, String categories, String date, String category, String postThumb, long videoArrayLength);

    void onDetailedRecord(String videoTitle, long videoLength, String videoThumb, String videoDimension, String videoLink, String embedCode, String category, String date, String description);

    void onAlert(int statusCode, String message);

    void onCertificate(byte[] certEncoded, String certSubject, String certIssuer, String certStatus, boolean[] certAccept);

    void onText(String transferText);

    void onCode(int code);

    void onProgress(int totalBytes, long totalTime, int percentDone, String currentFileName);
}
