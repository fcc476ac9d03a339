package be.zalbera.ilabt.jfed.fedmon.webapi.service.util;

import io.dropwizard.jersey.errors.LoggingExceptionMapper;

/**
 * Dropwizard's logging exception mapper that also mails each logged error to the admin. Only
 * server errors are logged (and so mailed), under the ID that the client is shown.
 */
public abstract class JFedLoggingExceptionMapper<E extends Throwable> extends LoggingExceptionMapper<E> {
    private final EmailSender emailSender;

    public JFedLoggingExceptionMapper(EmailSender emailSender) {
        this.emailSender = emailSender;
    }

    @Override
    protected void logException(long id, E exception) {
        super.logException(id, exception);
        // The same form as the ID in the client's error message ("It has been logged (ID %016x)").
        emailSender.sendExceptionToAdmin(String.format("%016x", id), exception);
    }
}
