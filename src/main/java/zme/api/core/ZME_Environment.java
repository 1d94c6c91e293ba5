/*
 * Chooses ZME_Base's endpoints; any value other than DEVELOPMENT yields production URLs.
 */
package zme.api.core;

public enum ZME_Environment {

    DEVELOPMENT, PRODUCTION;
}
