/*
 * Empty marker interface grouping the web API contracts; declares no methods.
 */
package kd.bos.mc.core.api;

public interface CosmicWebApi {

}
