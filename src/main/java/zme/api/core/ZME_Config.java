/*
 * Carries the application name, keys, environment and HTTP pool preference that ZME_Base copies on
 * construction.
 */
package zme.api.core;

public class ZME_Config {

    public String appname = "";
    public String apikey = "";
    public String secretkey = "";
    public ZME_Environment env = ZME_Environment.DEVELOPMENT;
    public boolean useHttpPool = true;

    /**
     * useHttpPool keeps its default of true here; use the five-argument form to turn pooling off.
     */
    public ZME_Config(String appname, String apikey, String secretkey, ZME_Environment env) {
        this.appname = appname;
        this.apikey = apikey;
        this.secretkey = secretkey;
        this.env = env;
    }
    
    public ZME_Config(String appname, String apikey, String secretkey, ZME_Environment env, boolean useHttpPool) {
        this.appname = appname;
        this.apikey = apikey;
        this.secretkey = secretkey;
        this.env = env;
        this.useHttpPool = useHttpPool;
    }
}
