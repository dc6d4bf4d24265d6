package com.gallaza.idenfysdk.core.networking.models.responseBodies;

import java.util.List;

/**
 * What the partner behind the token has switched on for the identification.
 */
public class PartnerInfo {
    public List<String> countriesBlacklist;
    public String country;
    /**
     * These are boxed, so an explicit JSON null leaves null; callers compare with == true.
     */
    public Boolean smartEnginesMobile = false;
    public Boolean zoomLiveliness = false;
    public Boolean recordIdentification = false;
    public Boolean canUpload = false;
}
