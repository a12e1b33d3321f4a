package de.obvara.tools.webhook.api;

/**
 * The registry of the webhooks of an application.
 */
public interface IWebhookRegistry {
}
