/*
 * Sends plain-text mail over SMTP from one background thread, with settings loaded from JSON into
 * EmailSenderConfig. The public send methods check hasValidConfig and then queue a task on a
 * single-thread executor. That task sends the mail and then sleeps INTER_MAIL_DELAY_MS, so mails
 * go out one at a time, spaced apart. The String-based sendTo parses the addresses, drops those it
 * cannot parse, and hands off to the InternetAddress overload. Admin mail goes through
 * performSendToAdmin to the configured addresses. When the config is null or incomplete, every
 * path returns without sending. Send failures are logged and never thrown to callers.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.util;

import be.zalbera.ilabt.jfed.util.common.IOUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {
	private final static Logger LOG = LoggerFactory.getLogger(EmailSender.class);

	/**
	 * 10 * 1000 = 10000 ms. Because there is only one worker, three mails queued together start at
	 * about 0 s, 10 s and 20 s, plus the time each send takes.
	 */
	public static final long INTER_MAIL_DELAY_MS = 10L * 1000L; //pause after each mail sent by the executor

	private final EmailSenderConfig config;

	/**
	 * Built by Jackson from fromAddress, adminAddresses, smtpServer, smtpUsername, smtpPassword
	 * and notifyOnStartup. The raw strings are what gets serialized back, while the parsed
	 * InternetAddress forms are JsonIgnore'd.
	 */
	public static class EmailSenderConfig {
		private final InternetAddress from;
		private final List<InternetAddress> tos;

		private final String rawFrom;
		private final List<String> rawTos;

		private final String smtpServer;
		private final String smtpUsername;
		private final String smtpPassword;

		private final Boolean notifyOnStartup;

		/**
		 * Parses every address up front, so the first unparsable one throws AddressException and
		 * config loading fails instead of a later send. adminAddresses is iterated and so must not
		 * be null. An empty list is accepted but makes hasValidConfig false.
		 */
		public EmailSenderConfig(/* jackson constructor */
				@JsonProperty("fromAddress") @Nonnull        String fromAddress,
				@JsonProperty("adminAddresses") @Nonnull     List<String> adminAddresses,
				@JsonProperty("smtpServer") @Nonnull         String smtpServer,
				@JsonProperty("smtpUsername") @Nullable      String smtpUsername,
				@JsonProperty("smtpPassword") @Nullable      String smtpPassword,
				@JsonProperty("notifyOnStartup") @Nullable   Boolean notifyOnStartup
		) throws AddressException {
			this.rawFrom = fromAddress;
			this.rawTos = adminAddresses;

			from = new InternetAddress(fromAddress);
			tos = new ArrayList<>();
			for (String adminAddress:adminAddresses) {
				tos.add(new InternetAddress(adminAddress));
			}
			this.smtpServer = smtpServer;
			this.smtpUsername = smtpUsername;
			this.smtpPassword = smtpPassword;

			// Maps null and false to false, so this field is never null after construction.
			this.notifyOnStartup = Objects.equals(notifyOnStartup, Boolean.TRUE);
		}

		@JsonProperty("notifyOnStartup")
		public Boolean getNotifyOnStartup() {
			return notifyOnStartup;
		}

		@JsonProperty("fromAddress")
		public String getRawFrom () {
			return rawFrom;
		}

		@JsonProperty("adminAddresses")
		public List<String> getRawTos () {
			return rawTos;
		}

		@JsonIgnore
		public InternetAddress getFrom() {
			return from;
		}

		@JsonIgnore
		public List<InternetAddress> getTos() {
			return tos;
		}

		@JsonProperty
		public String getSmtpServer() {
			return smtpServer;
		}

		@JsonProperty
		public String getSmtpUsername() {
			return smtpUsername;
		}

		@JsonProperty
		public String getSmtpPassword() {
			return smtpPassword;
		}
	}

	/**
	 * Has one worker thread, so queued mails run strictly in submission order and each delay holds
	 * back the next mail.
	 */
	private final Executor executor;

	/**
	 * A null config is allowed, and then every send becomes a no-op.
	 */
	public EmailSender(@Nullable EmailSenderConfig config) {
		this.config = config;
		executor = Executors.newSingleThreadExecutor();
	}

	public EmailSenderConfig getConfig() {
		return config;
	}

	public static final String mailSubjectPrefix = "Fedmon API:";

	/**
	 * For id "abc" the subject is "Fedmon API: Unexpected error abc". The body holds the id and
	 * the full stack trace.
	 */
	public void sendExceptionToAdmin(String id, Throwable e) {
		String message = "There was an exception in Fedmon.\n" +
		                 "ID: " + id + "\n" +
		                 "\n" +
		                 "Stacktrace:\n" +
		                 IOUtils.exceptionToStacktraceString(e) + "\n";
		sendToAdmin(mailSubjectPrefix + " Unexpected error "+id, message);
	}

	/**
	 * Returns as soon as the task is queued. The actual send and any error happen later on the
	 * worker thread.
	 */
	public void sendToAdmin(@Nonnull String subject, @Nonnull String body) {
		if (!hasValidConfig()) {
			LOG.debug("Email not configured: will not try to send");
			return;
		}

		executor.execute(()->{
			performSendToAdmin(subject, body);
			try {
				Thread.sleep(INTER_MAIL_DELAY_MS);
			} catch (InterruptedException e) {
				LOG.warn("In between mail sleep was interrupted. Will skip rest of sleep.", e);
			}
		});
	}

	/**
	 * Each list is parsed separately, and any entry that fails to parse is logged and left out.
	 * Sending still goes ahead even if every TO entry was dropped. An unparsable from falls back
	 * to the configured sender, and config is known to be non-null there because hasValidConfig
	 * passed.
	 */
	public void sendTo(
			@Nonnull String from,
			@Nonnull List<String> replyTos,
			@Nonnull List<String> tos,
			@Nonnull List<String> ccs,
			@Nonnull String subject,
			@Nonnull String body) {

		if (!hasValidConfig()) {
			LOG.debug("Email not configured: will not try to send");
			return;
		}

		List<InternetAddress> toAddresses = tos.stream()
		                                       .map((a)-> {
			                                       try {
				                                       return new InternetAddress(a);
			                                       } catch (AddressException e) {
				                                       LOG.error("Invalid InternetAddress in TO, will skip it: \"" +
				                                                 a + "\"", e);
				                                       return null;
			                                       }
		                                       })
		                                       .filter(Objects::nonNull)
		                                       .collect(Collectors.toList());
		List<InternetAddress> replyToAddresses = replyTos.stream()
		                                       .map((a)-> {
			                                       try {
				                                       return new InternetAddress(a);
			                                       } catch (AddressException e) {
				                                       LOG.error("Invalid InternetAddress in Reply-To, will skip" +
				                                                 " it: \"" + a + "\"", e);
				                                       return null;
			                                       }
		                                       })
		                                       .filter(Objects::nonNull)
		                                       .collect(Collectors.toList());
		List<InternetAddress> ccAddresses = ccs.stream()
		                                       .map((a)-> {
			                                       try {
				                                       return new InternetAddress(a);
			                                       } catch (AddressException e) {
				                                       LOG.error("Invalid InternetAddress in CC, will skip " +
				                                                 "it: \"" + a + "\"", e);
				                                       return null;
			                                       }
		                                       })
		                                       .filter(Objects::nonNull)
		                                       .collect(Collectors.toList());

		InternetAddress fromAddress;
		try {
			fromAddress = new InternetAddress(from);
		} catch (AddressException e) {
			LOG.error("Invalid InternetAddress in FROM, will fall back to default. Default=\"" + config.getRawFrom() +
			          "\" Bad address: \"" + from + "\"", e);
			fromAddress = config.getFrom();
		}

		sendTo(fromAddress, replyToAddresses, toAddresses, ccAddresses, subject, body);
	}

	/**
	 * The lists are copied before queueing so that changes the caller makes to its own lists
	 * afterwards do not alter the queued mail.
	 */
	public void sendTo(
			@Nonnull InternetAddress from,
			@Nonnull List<InternetAddress> replyTos,
			@Nonnull List<InternetAddress> tos,
			@Nonnull List<InternetAddress> ccs,
			@Nonnull String subject,
			@Nonnull String body) {

		List<InternetAddress> replyTosCopy = new ArrayList<>(replyTos);
		List<InternetAddress> tosCopy = new ArrayList<>(tos);
		List<InternetAddress> ccsCopy = new ArrayList<>(ccs);

		if (!hasValidConfig()) {
			LOG.debug("Email not configured: will not try to send");
			return;
		}

		executor.execute(()->{

			performSendTo(from, replyTosCopy, tosCopy, ccsCopy, subject, body);

			try {
				Thread.sleep(INTER_MAIL_DELAY_MS);
			} catch (InterruptedException e) {
				LOG.warn("In between mail sleep was interrupted. Will skip rest of sleep.", e);
			}
		});
	}

	/**
	 * Sends from the configured address to every admin address, with no Reply-To and no CC. It
	 * runs on the worker thread.
	 */
	protected void performSendToAdmin(@Nonnull String subject, @Nonnull String body) {
		if (!hasValidConfig()) {
			return;
		}

		performSendTo(config.getFrom(),
		              Collections.emptyList(),
		              config.getTos(),
		              Collections.emptyList(),
		              subject,
		              body);
	}

	/**
	 * Runs on the worker thread and builds a mail session for every message.
	 */
	protected void performSendTo(@Nonnull InternetAddress from,
	                             @Nonnull List<InternetAddress> replyTos,
	                             @Nonnull List<InternetAddress> tos,
	                             @Nonnull List<InternetAddress> ccs,
	                             @Nonnull String subject,
	                             @Nonnull String body) {
		if (!hasValidConfig()) {
			return;
		}

		// Get system properties
		Properties sysProperties = System.getProperties();

		// Setup mail server
		sysProperties.setProperty("mail.smtp.host", config.getSmtpServer());
		// Without this the SMTP transport never asks the authenticator below.
		sysProperties.setProperty("mail.smtp.auth", Boolean.toString(config.getSmtpPassword() != null));

		// The SMTP host and auth switch were just written into the JVM-wide system properties, so
		// the whole process sees them. Authentication is used only when a password is set, and the
		// username is then passed as given, even if null.
		Session session;
		// Without a password the session has no authenticator. With one, a new session is created
		// whose authenticator reads the username and password from config when the server asks for
		// them.
		if (config.getSmtpPassword() == null) {
			session = Session.getDefaultInstance(sysProperties);
		}
		else {
			session = Session.getInstance(sysProperties, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(config.getSmtpUsername(),
					                                  config.getSmtpPassword());
				}
			});
		}

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(from);
			// Reply-To is set only when addresses were given. Otherwise the header is left unset.
			if (!replyTos.isEmpty())
				message.setReplyTo(replyTos.toArray(new InternetAddress[replyTos.size()]));
			for (InternetAddress to:tos) {
				message.addRecipient(Message.RecipientType.TO, to);
			}
			for (InternetAddress cc:ccs) {
				message.addRecipient(Message.RecipientType.CC, cc);
			}
			message.setSubject(subject);
			message.setText(body);
			// A MessagingException is caught and logged, so a failed mail is not retried and the
			// worker goes on to the next queued task after its delay.
			Transport.send(message);

			LOG.info("Mail successfully sent to " + tos + (ccs.isEmpty() ? "" : " and " + ccs));
		}catch (MessagingException e) {
			LOG.error("Error sending mail to " + tos +
			          (ccs.isEmpty() ? "" : " and " + ccs) +
			          " using SMTP server " + config.getSmtpServer(), e);
		}
	}

	/**
	 * True only when a config exists with at least one admin address, a from address and an SMTP
	 * server. sendTo to other recipients therefore also does nothing when no admin address is
	 * configured.
	 */
	public boolean hasValidConfig() {
		return config != null
		       && config.getTos() != null && !config.getTos().isEmpty()
		       && config.getFrom() != null
		       && config.getSmtpServer() != null;
	}

}
