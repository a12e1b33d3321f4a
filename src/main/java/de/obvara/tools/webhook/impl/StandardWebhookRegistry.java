package de.obvara.tools.webhook.impl;

import de.obvara.tools.webhook.api.IWebhookRegistry;

/**
 * The standard {@link IWebhookRegistry}.
 */
public class StandardWebhookRegistry implements IWebhookRegistry {
}
