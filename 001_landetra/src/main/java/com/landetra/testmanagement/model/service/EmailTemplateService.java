package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.landetra.testmanagement.model.ao.EmailTemplate;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateType;

/**
 * Interface for localized template management
 *
 */
@Transactional
public interface EmailTemplateService
{
	/**
	 * get email template
	 * @param templateType
	 * @return
	 */
	EmailTemplate getTemplate(EmailTemplateType templateType);
	/**
	 * save email template
	 * @param templateType
	 * @param text
	 * @return
	 */
	EmailTemplate saveTemplate(EmailTemplateType templateType, String text);

	/**
	 * reset email template to default value
	 * @param templateType
	 * @return
	 */
	EmailTemplate resetTemplate(EmailTemplateType templateType);
}
