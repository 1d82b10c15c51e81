/*
 * Outcome listener for a file download: it receives either the resulting File or the exception,
 * each paired with the request object.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.updateshandlers;

import java.io.File;

public interface DownloadFileCallback<T> {

    void onResult(T method, File response);

    void onException(T method, Exception exception);
}
