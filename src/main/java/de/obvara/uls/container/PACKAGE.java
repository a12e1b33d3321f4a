package de.obvara.uls.container;

/**
 * Implementation of a simple servlet container.
 */
class PACKAGE {

}
