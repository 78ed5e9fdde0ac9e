package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.landetra.testmanagement.model.ao.EmailTemplate;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateType;
import com.landetra.testmanagement.util.AoSanitizer;

import java.security.InvalidParameterException;

import net.java.ao.Query;

/**
 * service for localized template management
 *
 */
public class EmailTemplateServiceImpl implements EmailTemplateService
{
	//properties
	private final ActiveObjects _ao;

	/**
	 * constructor
	 * @param ao
	 */
	public EmailTemplateServiceImpl(ActiveObjects ao) {
		_ao=ao;
	}

	/**
 	 * get email template
	 * @param templateType
	 * @return
	 */
	@Override
	public EmailTemplate getTemplate(EmailTemplateType templateType) {
		// A read can write: the first request for a type creates and saves a row with empty text.
		EmailTemplate template = loadTemplate(templateType);
		if(template==null) {
			template = createEmptyTemplate(templateType);
			template.save();
			return AoSanitizer.sanitize(template);
		}
		return AoSanitizer.sanitize(template);
	}

	/**
	 * load the template from the database
	 * @param templateType
	 * @return
	 */
	private EmailTemplate loadTemplate(EmailTemplateType templateType) {
		// Only the first matching row is used. If there are several rows for the same type, the
		// others are ignored.
		EmailTemplate[] templates = _ao.find(EmailTemplate.class, Query.select()
			.where("TEMPLATE_TYPE = ?", templateType.getValue())); //$NON-NLS-1$
		if(templates.length==0) {
			return null;
		}
		return AoSanitizer.sanitize(templates[0]);
	}

	/**
	 * save email template
	 * @param templateType
	 * @param text
	 * @return
	 */
	@Override
	public EmailTemplate saveTemplate(EmailTemplateType templateType, String text) {
		// Both arguments are checked before any lookup, so invalid input never creates a row.
		if(templateType==null) {
			throw new InvalidParameterException("templateType"); //$NON-NLS-1$
		}
		if(text==null) {
			throw new InvalidParameterException("text"); //$NON-NLS-1$
		}

		//load the template from database
		EmailTemplate template = loadTemplate(templateType);
		// Saving a type that has no row creates it here. The save below stores the row and its
		// text together.
		if(template==null) {
			template = createEmptyTemplate(templateType);
		}

		//update it
		template.setText(text);
		template.save();

		//return doctored template object
		return AoSanitizer.sanitize(template);
	}

	/**
	 * reset email template to default value
	 * @param templateType
	 * @return
	 */
	@Override
	public EmailTemplate resetTemplate(EmailTemplateType templateType) {
		if(templateType==null) {
			throw new InvalidParameterException("templateType"); //$NON-NLS-1$
		}

		//load the template from database
		EmailTemplate template = loadTemplate(templateType);
		if(template==null) {
			template = createEmptyTemplate(templateType);
		}

		//store no template
		template.setText("");
		// Reset stores empty text instead of deleting the row, so getTemplate still finds it and
		// does not create another.
		template.save();

		//return doctored template object
		return AoSanitizer.sanitize(template);
	}

	/**
	 * create empty object
	 * @param templateType
	 * @return
	 */
	private EmailTemplate createEmptyTemplate(EmailTemplateType templateType) {
		// The new row is not saved here; every caller sets its values and then calls save().
		EmailTemplate template = _ao.create(EmailTemplate.class);
		template.setTemplateType(templateType.getValue());
		template.setText(""); //$NON-NLS-1$
		return template;
	}
}
