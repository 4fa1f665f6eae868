/*
 * Sends the text as a plain-text mail over SMTP on a new thread, then waits for that thread, so
 * the call returns only after delivery has finished or failed. Errors are printed, never thrown to
 * the caller.
 */
package com.braletor.bmc.bmc_mini.parser;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a text as a plain mail over SMTP. Host, port, sender and recipient are the system
 * properties mail.smtp.host, mail.smtp.port, mail.from and mail.to.
 */
public class MailSender {

    public static void send(String text) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Properties properties = new Properties();
                    properties.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
                    // The default port 3025 is where GreenMail's ServerSetupTest.SMTP listens,
                    // which the mail test in AppJobsTest depends on.
                    properties.put("mail.smtp.port", System.getProperty("mail.smtp.port", "3025"));
                    MimeMessage message = new MimeMessage(Session.getInstance(properties));
                    message.setFrom(new InternetAddress(System.getProperty("mail.from", "bmc_mini@localhost")));
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(System.getProperty("mail.to", "support@localhost")));
                    message.setText(text);
                    Transport.send(message);
                } catch (Exception e) {
                    // Any failure, such as no server on the port, ends here, so the caller cannot
                    // tell a sent mail from a lost one.
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        try {
            // This join makes send synchronous, so a caller on the main thread blocks for the
            // whole SMTP exchange.
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the sending thread runs on by itself.
            e.printStackTrace();
        }
    }
}
