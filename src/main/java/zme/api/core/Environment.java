package zme.api.core;

/**
 * Declaration of available ZME environments.
 * 
 *
 */
public enum Environment {
	  /** The <code>DEVELOPMENT</code> environment is used when client is using software in development phase. */
	  DEVELOPMENT, 
	  /** The <code>PRODUCTION</code> environment is used when client is using actual (production) ZME API. */
	  PRODUCTION
}
