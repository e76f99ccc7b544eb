// Stand-in for the host platform: a form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int delay);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrMessage(String msg, String detail);

    void showOperationResult(OperationResult result);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void openUrl(String url);

    void addClientCallBack(String name, int delay);

    void addClientCallBack(String name);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();
}
