/*
 * Renders an email by applying one XSL stylesheet to a DOM document three times, once each for the
 * subject, the HTML body and the text body. The stylesheet is the supplied text, or, when that is
 * null or empty, the classpath resource at the type's default text path. setData must be called
 * before render. Error listeners created by render write their messages into the renderer's
 * renderError and renderFatalError fields, and render returns those messages in an error-only
 * RenderContent instead of throwing.
 */
package com.landetra.testmanagement.model.objects.emailtemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Renders templates for email.
 */
public class EmailTemplateRenderer {

    private EmailTemplateType templateType;
    private Document data;
    private String text;

    /**
     * Names of the stylesheet parameters. In each pass exactly one of the three is "yes", and the
     * stylesheet uses them to decide which part to emit.
     */
    private static final String FORSUBJECT  = "forSubject";
    private static final String FORBODYHTML = "forBodyHtml";
    private static final String FORBODYTEST = "forBodyText";

    /**
     * Written by the error listeners and read back by render's catch block; both are cleared at
     * the start of each render.
     */
    private String renderError;
    private String renderFatalError;

    /**
     * Creates a new email template renderer.
     * @param templateType
     * @param text          The XSL template text; if empty, the default template of the type is used.
     */
    public EmailTemplateRenderer(EmailTemplateType templateType, String text)
    {
        this.templateType = templateType;
        data = null;
        this.text = text;
    }

    /**
     * Renders subject, HTML body and text body.
     */
    public RenderContent render()
    {
        InputStream input = null;
        // Clearing first keeps a message left over from an earlier failed render from being
        // reported for this one.
        renderError = null;
        renderFatalError = null;
        try
        {
            StreamResult output;

            TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
            tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            // The factory listener catches errors raised while the stylesheet is compiled; the
            // transformer gets its own listener below for errors raised while it runs.
            tf.setErrorListener(createErrorListener());

            DOMSource source = new DOMSource(data);

            StreamSource xslStream;
            // Example: with null or "" text and type ASSIGNMENT_NOTIFICATION, the stylesheet is
            // read from /emailtemplates/assignment_notification/text.xsl.
            if(text != null && text.length() != 0) {
                xslStream = new StreamSource(new StringReader(text));
            }
            else {
                // The stream is held in the outer variable so the finally block can close it.
                input = this.getClass().getResourceAsStream(templateType.getDefaultTextPath());
                xslStream = new StreamSource(input);
            }

            // The stylesheet is compiled once and reused; only the parameters change between the
            // three passes.
            Transformer t = tf.newTransformer(xslStream);
            t.setErrorListener(createErrorListener());

            t.setParameter(FORSUBJECT, "yes");
            t.setParameter(FORBODYHTML, "no");
            t.setParameter(FORBODYTEST, "no");
            // Each pass gets a new StringWriter so its output does not include text from the
            // earlier passes.
            output = new StreamResult(new StringWriter());
            t.transform(source, output);
            String renderedSubject = output.getWriter().toString();

            t.setParameter(FORSUBJECT, "no");
            t.setParameter(FORBODYHTML, "yes");
            t.setParameter(FORBODYTEST, "no");
            output = new StreamResult(new StringWriter());
            t.transform(source, output);
            String renderedHtml = output.getWriter().toString();

            t.setParameter(FORSUBJECT, "no");
            t.setParameter(FORBODYHTML, "no");
            t.setParameter(FORBODYTEST, "yes");
            output = new StreamResult(new StringWriter());
            t.transform(source, output);
            String renderedText = output.getWriter().toString();

            return new RenderContent(renderedSubject, renderedHtml, renderedText);
        }
        catch (TransformerException ex)
        {
            // Just return the error.
            String message = renderError != null ? renderError : renderFatalError;
            // The message is picked in order: the listener's error message, then its fatal-error
            // message, then the exception's own message and location. For example, if error()
            // recorded a message, that text is returned in place of the exception's.
            return new RenderContent(message != null ? message : ex.getMessageAndLocation());
        }
        finally
        {
            // A stream is open only when the default resource was used; a failure to close it does
            // not change the result.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Nothing more can be done if the stream cannot be closed.
                }
            }
        }
    }

    public void setData(Document data)
    {
        this.data = data;
    }

    /**
     * Warnings are ignored. Errors and fatal errors store the message followed by its location
     * string, then rethrow, so the transform stops and render's catch block reads the stored text.
     */
    private ErrorListener createErrorListener()
    {
        return new ErrorListener()
        {
            @Override
            public void warning(TransformerException exception)
                    throws TransformerException
            {}

            @Override
            public void error(TransformerException exception)
                    throws TransformerException
            {
                renderError = exception.getMessage() + exception.getLocationAsString();
                throw exception;
            }

            @Override
            public void fatalError(TransformerException exception)
                    throws TransformerException
            {
                renderFatalError = exception.getMessage() + exception.getLocationAsString();
                throw exception;
            }
        };
    }

    /**
     * RenderContent
     */
    public class RenderContent
    {
        private String subject;
        private String messageHtml;
        private String messageText;
        /**
         * Null after a successful render; after a failed one it holds the message, and subject and
         * both bodies are empty strings.
         */
        private String error;

        /**
         * Constructor.
         */
        public RenderContent(String subject, String messageHtml, String messageText)
        {
            this.subject = subject;
            this.messageHtml = messageHtml;
            this.messageText = messageText;
            error = null;
        }

        /**
         * Constructor.
         */
        public RenderContent(String error)
        {
            subject = "";
            messageHtml = "";
            messageText = "";
            this.error = error;
        }

        /**
         * @return the subject
         */
        public String getSubject() {
            return subject;
        }

        /**
         * @param subject the subject to set
         */
        public void setSubject(String subject) {
            this.subject = subject;
        }

        /**
         * @return the messageHtml
         */
        public String getMessageHtml() {
            return messageHtml;
        }

        /**
         * @param messageHtml the messageHtml to set
         */
        public void setMessageHtml(String messageHtml) {
            this.messageHtml = messageHtml;
        }

        /**
         * @return the messageText
         */
        public String getMessageText() {
            return messageText;
        }

        /**
         * @param messageText the messageText to set
         */
        public void setMessageText(String messageText) {
            this.messageText = messageText;
        }

        /**
         * @return the error
         */
        public String getError() {
            return error;
        }

        /**
         * @param error the error to set
         */
        public void setError(String error) {
            this.error = error;
        }
    }

    /**
     * @return the renderError
     */
    public String getRenderError() {
        return renderError;
    }

    /**
     * @param renderError the renderError to set
     */
    public void setRenderError(String renderError) {
        this.renderError = renderError;
    }

    /**
     * @return the renderFatalError
     */
    public String getRenderFatalError() {
        return renderFatalError;
    }

    /**
     * @param renderFatalError the renderFatalError to set
     */
    public void setRenderFatalError(String renderFatalError) {
        this.renderFatalError = renderFatalError;
    }
}
