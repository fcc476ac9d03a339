package be.zalbera.ilabt.jfed.fedmon.webapi.service.util;

import com.icegreen.greenmail.smtp.auth.AuthenticationState;
import com.icegreen.greenmail.smtp.auth.UsernameAuthentication;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.dropwizard.jersey.errors.ErrorMessage;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.MimeMessage;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class JFedLoggingExceptionMapperTest {
    private GreenMail smtpServer;

    @Before
    public void startSmtpServer() {
        smtpServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtpServer.start();
        // EmailSender takes the SMTP settings from the system properties.
        System.setProperty("mail.smtp.port", "" + smtpServer.getSmtp().getPort());
    }

    @After
    public void stopSmtpServer() {
        System.clearProperty("mail.smtp.port");
        smtpServer.stop();
    }

    @Test
    public void mailsTheAdminForServerErrorsOnly() throws Exception {
        EmailSender emailSender = new EmailSender(new EmailSender.EmailSenderConfig(
                "fedmon@example.org", Collections.singletonList("admin@example.org"), "127.0.0.1", null, null, false));
        JFedLoggingExceptionMapper<Throwable> mapper = new JFedLoggingExceptionMapper<Throwable>(emailSender) {};

        // The 4xx goes first: had it been mailed, its mail would be the first to arrive.
        assertEquals(404, mapper.toResponse(new NotFoundException()).getStatus());
        Response serverError = mapper.toResponse(new IllegalStateException("boom"));
        assertEquals(500, serverError.getStatus());

        assertTrue(smtpServer.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtpServer.getReceivedMessages()[0];
        assertEquals("admin@example.org", mail.getAllRecipients()[0].toString());
        assertTrue(((String) mail.getContent()).contains("java.lang.IllegalStateException: boom"));
        // The mail carries the ID that the client is shown.
        String id = mail.getSubject().replaceFirst(".*Unexpected error ", "");
        String shownMessage = ((ErrorMessage) serverError.getEntity()).getMessage();
        assertTrue(shownMessage, shownMessage.contains("(ID " + id + ")"));
    }

    @Test
    public void logsInWithTheConfiguredSmtpAccount() throws Exception {
        smtpServer.setUser("fedmon@example.org", "fedmon", "secret");
        UserManager users = smtpServer.getUserManager();
        MessageDeliveryHandler deliver = users.getMessageDeliveryHandler();
        AtomicReference<AuthenticationState> login = new AtomicReference<>();
        users.setMessageDeliveryHandler((message, to) -> {
            login.set(message.getAuthenticationState());
            return deliver.handle(message, to);
        });
        new EmailSender(new EmailSender.EmailSenderConfig("fedmon@example.org", Collections.singletonList("admin@example.org"),
                "127.0.0.1", "fedmon", "secret", false)).sendToAdmin("subject", "body");

        assertTrue(smtpServer.waitForIncomingEmail(5000, 1));
        assertNotNull("sent without logging in", login.get());
        assertEquals("fedmon", ((UsernameAuthentication) login.get()).getUsername());
    }
}
