package de.obvara.document.model;

/**
 * A type of document that an instrument declares; the claptz container hands each to
 * {@link DocumentOutlet}.
 */
public interface IDocumentType {
}
