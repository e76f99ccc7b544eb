/*
 * Fills a new form's picture and tabimg fields from the lefttoplogoimg and tabimg entries in the
 * tenant's login configuration JSON, read through LoginMCService. Any exception while reading or
 * parsing is logged as a warning and the form still opens.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ExceptionUtil;

/**
 * 平台企业logo编辑自定义插件
 */
public class PmmLogoEdit extends AbstractBasePlugIn {

    private final Log log = LogFactory.getLog(PmmLogoEdit.class.getName());

    @Override
    public void afterCreateNewData(EventObject e) {
        LoginMCService mcService = LoginMCService.create();
        String urlFromMC = null;
        String  enterpriceLogo = "";
        String tabImg = "";
        try {
            urlFromMC = mcService.getMCData(RequestContext.get().getTenantId(), "_tenant_login_config_values_");
            // An empty or null config leaves both fields as empty strings; a key absent from the
            // JSON gives null.
            if (StringUtils.isNotEmpty(urlFromMC)){
                Map<String,String> dataMap =  SerializationUtils.fromJsonString(urlFromMC, Map.class);
                enterpriceLogo = dataMap.get("lefttoplogoimg");
                tabImg = dataMap.get("tabimg");
            }
        } catch (Exception exception) {
            // The failure is only logged, so the form still opens with the values read so far.
            log.warn(ExceptionUtil.getStackTrace(exception));
        }

        this.getModel().setValue("picture",enterpriceLogo);
        this.getModel().setValue("tabimg",tabImg);
    }
}
